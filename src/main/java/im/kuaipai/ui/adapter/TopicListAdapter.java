/*
 * Shows a feed of topics, each row holding the topic name, a GIF count and up to three preview
 * cells taken from the topic's trends. The feed can sit under a head view kept in mHeadView by the
 * parent adapter. When that head is set it occupies position 0 with view type 2, and getItemCount,
 * onBindViewHolder and clearList all shift topic indexes by one. Tapping a preview fills the
 * shared TimelineSlider with all of that topic's trends and opens TimelineDetailActivity at the
 * tapped index, while tapping elsewhere on the row opens TagActivity for the topic name.
 * setTimelineSlider has to be called before any preview is tapped.
 */
package im.kuaipai.ui.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.topic.TopicBox;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.TagActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopicListAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {
    /**
     * Three cells and two 3dp margins fill the screen width, so 6dp is taken off before dividing,
     * and the height is 4/3 of the width. At 1080px wide and 3px per dp, (1080 - 18) / 3 gives 354
     * wide and 1062 * 4 / 9 gives 472 high.
     */
    private static final int CELL_HEIGHT = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(6)) * 4 / 9;
    private static final int CELL_WIDTH = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(6)) / 3;
    /**
     * Used as the left and right margin of the middle cell only, which matches the 6dp taken off
     * the width.
     */
    private static final int CELL_MARGIN = DisplayUtil.dip2px(3);
    /**
     * Shared with TimelineDetailActivity so it can page through a topic's trends, and refilled on
     * each preview tap.
     */
    private TimelineDetailActivity.TimelineSlider mTimelineSlider;
    private final Logger logger = Logger.getInstance(TopicListAdapter.class.getSimpleName());
    private List<TopicBox> mDataList = new ArrayList<TopicBox>();
    private BaseActivity baseActivity;

    public TopicListAdapter(BaseActivity activity) {
        this.baseActivity = activity;
        setHasStableIds(true);
    }

    public void addList(List<TopicBox> list) {
        // getItemCount includes the head view, so new rows start after it. With a head and 4
        // topics the size is 5, and a list of 2 is announced at positions 5 and 6.
        int size = getItemCount();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    public void clearList() {
        int len = mDataList.size();
        mDataList.clear();
        // The removed range starts after the head view. For example, with a head and 4 topics,
        // positions 1 to 4 are removed and the head stays.
        notifyItemRangeRemoved(mHeadView == null ? 0 : 1, len);
    }

    @Override
    public int getItemCount() {
        int count = mDataList.size();
        return (mHeadView == null ? 0 : 1) + count;
    }

    public RecyclerView.ViewHolder onCreateHeadViewHolder() {
        return new GcRecyclerViewAdapter.HeadViewHolder(mHeadView);
    }

    private String getNumString(long num) {
        // Appends a counting suffix, so 12 becomes "12张".
        return num + "张";
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Head rows use HeadViewHolder and are skipped, so only topic rows are filled here.
        if (viewHolder instanceof ViewHolder) {
            int pos;
            if (mHeadView == null) {
                pos = position;
            } else {
                pos = position - 1;
            }

            // A position that maps outside the topic list leaves the row untouched.
            if (pos < 0 || pos >= mDataList.size()) {
                return;
            }

            final TopicBox topicBox = mDataList.get(pos);
            if (topicBox != null) {
                ((ViewHolder) viewHolder).topicName.setText(topicBox.getTopic().getTopic());
                ((ViewHolder) viewHolder).gifNum.setText(getNumString(topicBox.getTopic().getGifs()));

                ((ViewHolder) viewHolder).gif0.clearStatus();
                ((ViewHolder) viewHolder).gif1.clearStatus();
                ((ViewHolder) viewHolder).gif2.clearStatus();
                ((ViewHolder) viewHolder).gif0.setOnClickListener(null);
                ((ViewHolder) viewHolder).gif1.setOnClickListener(null);
                ((ViewHolder) viewHolder).gif2.setOnClickListener(null);
                ((ViewHolder) viewHolder).gif0.setClickable(false);
                ((ViewHolder) viewHolder).gif1.setClickable(false);
                ((ViewHolder) viewHolder).gif2.setClickable(false);

                // Every cell was reset above (status, listener and clickability), so a recycled
                // row shows only this topic's trends. A cell with no matching trend stays blank
                // and unclickable, which lets a tap on it fall through to the row.
                if (topicBox.getTrends() != null && topicBox.getTrends().length > 0) {
                    Timeline timeline0 = topicBox.getTrends()[0];
                    // A trend is shown only when it exists and has a media URL. A missing one
                    // leaves its cell empty.
                    if (timeline0 != null && !TextUtils.isEmpty(timeline0.getMediaurl())) {
                        ((ViewHolder) viewHolder).gif0.setSize(timeline0.getFrames());
                        ((ViewHolder) viewHolder).gif0.setRatio(timeline0.getWidth(), timeline0.getHeight());
                        ((ViewHolder) viewHolder).gif0.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The slider gets the whole trends array, including null
                                        // or URL-less entries, and the detail screen opens at
                                        // index 0 of that array.
                                        mTimelineSlider.setTimelineList(Arrays.asList(topicBox.getTrends()));
                                        TimelineDetailActivity.startActivity(baseActivity, topicBox.getTrends()[0], mTimelineSlider, 0);
                                    }
                                }
                        );
                        // PhotoUtil.getSmallPic builds the load address from the media URL, size
                        // and frame count. Integer.MIN_VALUE for both dimensions is Glide's
                        // original-size value, so no resize to the cell is requested.
                        Glide.with(baseActivity).load(PhotoUtil.getSmallPic(
                                timeline0.getMediaurl(),
                                timeline0.getWidth(),
                                timeline0.getHeight(),
                                timeline0.getFrames()))
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .into(((ViewHolder) viewHolder).gif0);
                    }

                    // Cells 1 and 2 repeat the logic of cell 0 with their own index, which picks
                    // the trend and also sets the start index in the detail screen.
                    if (topicBox.getTrends().length > 1) {
                        Timeline timeline1 = topicBox.getTrends()[1];
                        if (timeline1 != null && !TextUtils.isEmpty(timeline1.getMediaurl())) {
                            ((ViewHolder) viewHolder).gif1.setSize(timeline1.getFrames());
                            ((ViewHolder) viewHolder).gif1.setRatio(timeline1.getWidth(), timeline1.getHeight());
                            ((ViewHolder) viewHolder).gif1.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mTimelineSlider.setTimelineList(Arrays.asList(topicBox.getTrends()));
                                            TimelineDetailActivity.startActivity(baseActivity, topicBox.getTrends()[1], mTimelineSlider, 1);
                                        }
                                    }
                            );
                            Glide.with(baseActivity).load(PhotoUtil.getSmallPic(
                                    timeline1.getMediaurl(),
                                    timeline1.getWidth(),
                                    timeline1.getHeight(),
                                    timeline1.getFrames()))
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .into(((ViewHolder) viewHolder).gif1);
                        }
                    }

                    if (topicBox.getTrends().length > 2) {
                        Timeline timeline2 = topicBox.getTrends()[2];
                        if (timeline2 != null && !TextUtils.isEmpty(timeline2.getMediaurl())) {
                            ((ViewHolder) viewHolder).gif2.setSize(timeline2.getFrames());
                            ((ViewHolder) viewHolder).gif2.setRatio(timeline2.getWidth(), timeline2.getHeight());
                            ((ViewHolder) viewHolder).gif2.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mTimelineSlider.setTimelineList(Arrays.asList(topicBox.getTrends()));
                                            TimelineDetailActivity.startActivity(baseActivity, topicBox.getTrends()[2], mTimelineSlider, 2);
                                        }
                                    }
                            );
                            Glide.with(baseActivity).load(PhotoUtil.getSmallPic(
                                    timeline2.getMediaurl(),
                                    timeline2.getWidth(),
                                    timeline2.getHeight(),
                                    timeline2.getFrames()))
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .into(((ViewHolder) viewHolder).gif2);
                        }
                    }
                }

                ((ViewHolder) viewHolder).itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Row taps open TagActivity. A tap on a clickable preview cell is
                                // handled by that cell's own listener instead.
                                Bundle param = new Bundle();
                                // The topic name is passed under the key "tag".
                                param.putString("tag", topicBox.getTopic().getTopic());
                                baseActivity.startActivity(TagActivity.class, param);
                            }
                        }
                );
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // 2 is the head view type given by getItemViewType, and that holder wraps mHeadView itself
        // rather than inflating a layout.
        if (viewType == 2) {
            holder = onCreateHeadViewHolder();
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_list, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while a head view is set, gets type 2. Every other position
        // uses the parent adapter's type.
        if (mHeadView != null && position == 0) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
        mTimelineSlider = timelineSlider;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        View bar;
        TextView topicName;
        TextView gifNum;
        GifBiuProView gif0;
        GifBiuProView gif1;
        GifBiuProView gif2;

        public ViewHolder(View convertView) {
            super(convertView);
            bar = convertView.findViewById(R.id.topic_title_bar);
            topicName = (TextView) convertView.findViewById(R.id.topic_name);
            gifNum = (TextView) convertView.findViewById(R.id.gif_num);

            gif0 = (GifBiuProView) convertView.findViewById(R.id.gif_biu_pro_0);
            gif1 = (GifBiuProView) convertView.findViewById(R.id.gif_biu_pro_1);
            gif2 = (GifBiuProView) convertView.findViewById(R.id.gif_biu_pro_2);

            // The item layout has to give these cells LinearLayout params or the cast fails. Sizes
            // are set here so the three cells fill the width of the row.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)gif0.getLayoutParams();
            lp.height = CELL_HEIGHT;
            lp.width = CELL_WIDTH;
            gif0.setLayoutParams(lp);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)gif1.getLayoutParams();
            lp1.height = CELL_HEIGHT;
            lp1.width = CELL_WIDTH;
            lp1.leftMargin = CELL_MARGIN;
            lp1.rightMargin = CELL_MARGIN;
            gif1.setLayoutParams(lp1);

            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)gif2.getLayoutParams();
            lp2.height = CELL_HEIGHT;
            lp2.width = CELL_WIDTH;
            gif2.setLayoutParams(lp2);

            gif0.setIsCutEdge(true);
            gif1.setIsCutEdge(true);
            gif2.setIsCutEdge(true);
        }
    }
}
