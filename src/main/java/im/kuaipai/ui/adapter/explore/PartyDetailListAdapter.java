/*
 * Lays out a grid of timeline previews, optionally preceded by a single header row from the
 * inherited mHeadView. Every position-based method shifts by one when that header exists, so
 * adapter positions and list indexes differ by the header count. Each cell gets a fixed size
 * computed once from the display width. Tapping a preview opens the timeline detail screen with
 * that timeline, the slider set through setTimelineSlider, and its list index.
 */
package im.kuaipai.ui.adapter.explore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.timeline.Timeline;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

public class PartyDetailListAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {
    /**
     * Cells sit three across with two 3 dp gaps, and the height is four thirds of the width. With
     * a 1080 px display and dip2px(3.0f) giving 9 px: width (1080-18)/3 = 354, height 1062*4/9 =
     * 472.
     */
    private static final int CELL_HEIGHT = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(3.0f) * 2) * 4 / 9;
    private static final int CELL_WIDTH = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(3.0f) * 2) / 3;
    private static final int CELL_MARGIN = DisplayUtil.dip2px(3.0f);

    private BaseActivity mBaseActivity;

    private TimelineDetailActivity.TimelineSlider mTimelineSlider;

    private List<Timeline> mDataList = new ArrayList<>();

    public PartyDetailListAdapter(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        setHasStableIds(false);
    }

    /**
     * Returns the backing list itself, so edits made through it send no change notifications.
     */
    public List<Timeline> getList() {
        return mDataList;
    }

    /**
     * The insert start is getItemCount(), which already counts the header. New rows therefore
     * begin right after the last row: with a header and 4 items, adding 2 reports positions 5 and
     * 6.
     */
    public void addList(List<Timeline> list) {
        int size = getItemCount();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    public void clearList() {
        int size = mDataList.size();
        mDataList.clear();
        // Removal starts at 1 when a header is present, so the header row stays.
        notifyItemRangeRemoved(mHeadView == null ? 0 : 1, size);
    }

    @Override
    public int getItemCount() {
        int count = (mHeadView == null ? 0 : 1);
        return mDataList != null ? (count + mDataList.size()) : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 becomes view type 2 only while a header is set, and onCreateViewHolder keys
        // on that same value.
        return (mHeadView != null && position == 0) ? 2 : super.getItemViewType(position);
    }

    public RecyclerView.ViewHolder onCreateHeadViewHolder() {
        return new HeadViewHolder(mHeadView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder pvh = null;

        if (viewType == 2) {
            pvh = onCreateHeadViewHolder();
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_party_detail, parent, false);
            pvh = new ViewHolder(view);
        }
        return pvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // Converts the adapter position to a list index. The range check skips any position
            // outside the data.
            final int pos = mHeadView == null ? position : position - 1;
            if(pos >= 0 && pos < mDataList.size()) {
                final Timeline timeline = mDataList.get(pos);
                // Each holder is reused across timelines, so the preview's earlier state is
                // cleared before this timeline's frame count and aspect ratio are applied.
                if (timeline != null) {
                    ((ViewHolder) holder).mPreview.clearStatus();
                    ((ViewHolder) holder).mPreview.setSize(timeline.getFrames());
                    ((ViewHolder) holder).mPreview.setRatio(timeline.getWidth(), timeline.getHeight());
                    // A reduced image URL is built from the media URL, dimensions and frame count,
                    // then loaded at its original size.
                    Glide.with(mBaseActivity).load(PhotoUtil.getSmallPic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(((ViewHolder) holder).mPreview);
                    // Captures the list index, not the adapter position, so the detail screen
                    // receives the item's place in mDataList.
                    final int index = pos;
                    ((ViewHolder) holder).mPreview.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimelineDetailActivity.startActivity(mBaseActivity, timeline, mTimelineSlider, index);
                        }
                    }));
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The slider is read when a tap happens, so setting it after binding still applies to later
     * taps.
     */
    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
        mTimelineSlider = timelineSlider;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private GifBiuProView mPreview;

        public ViewHolder(View v) {
            super(v);
            mPreview = (GifBiuProView) v.findViewById(R.id.explore_party_detail_list_item);
            // Same RelativeLayout cast as the other holders. The cell size is applied once per
            // holder.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
            params.width = CELL_WIDTH;
            params.height = CELL_HEIGHT;
            mPreview.setLayoutParams(params);
        }
    }
}
