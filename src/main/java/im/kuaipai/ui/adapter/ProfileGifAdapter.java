/*
 * Shows a list of Timeline entries as a grid of fixed-size GIF preview cells, optionally preceded
 * by one header row taken from the base class's mHeadView. Whenever a header is present, data
 * index i sits at adapter position i + 1, and addList, clearList, deleteTimeline, onBindViewHolder
 * and the click handler all apply that one-row shift. Binding loads a reduced image built by
 * PhotoUtil.getLittlePic into the cell with Glide. It also sets a click that opens
 * TimelineDetailActivity with the tapped data index and the current TimelineSlider.
 * clearListWithoutNotify empties the data but sends no notification, leaving that to the caller.
 */
package im.kuaipai.ui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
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

public class ProfileGifAdapter extends GcRecyclerViewAdapter {

    /**
     * Three cells fit a row: each is a third of the display width, and its height is 4/9 of the
     * width, i.e. 4/3 of the cell width. For example, a 1080-pixel-wide display gives 360x480
     * cells. Both values are computed once, when the class loads.
     */
    private static final int  CELL_WIDTH = DisplayUtil.getDisplayWidth() / 3;
    private static final int  CELL_HEIGHT = DisplayUtil.getDisplayWidth() * 4 / 9;

    private BaseActivity mContext;

    private Logger logger = Logger.getInstance(ProfileGifAdapter.class.getSimpleName());

    private List<Timeline> mDataList;

    private TimelineDetailActivity.TimelineSlider mTimelineSlider;

    public ProfileGifAdapter(BaseActivity context){
        super();
        mDataList = new ArrayList<>();
        mContext = context;
    }

    public ProfileGifAdapter(BaseActivity context, TimelineDetailActivity.TimelineSlider timelineSlider){
        super();
        mDataList = new ArrayList<>();
        mContext = context;
        mTimelineSlider = timelineSlider;
    }

    public List<Timeline> getList(){
        return this.mDataList;
    }

    public int getCellHeight(){
        return CELL_HEIGHT;
    }

    public void clearListWithoutNotify(){
        mDataList.clear();
    }

    public void clearList(){
        // The count is read before clearing, since the size is 0 afterwards; removal starts after
        // the header row so the header itself stays.
        int count = mDataList.size();
        mDataList.clear();

        notifyItemRangeRemoved(mHeadView == null ? 0 : 1, count);
    }

    public void addList(List<Timeline> list){
        int originSize = mDataList.size();
        mDataList.addAll(list);
        // Example: with a header and 10 items, adding 5 notifies 5 inserted rows starting at
        // adapter position 11.
        notifyItemRangeInserted(originSize + (mHeadView == null ? 0 : 1), list.size());
    }

    private RecyclerView.ViewHolder onCreateMyHeadHolder() {
        return new GcRecyclerViewAdapter.HeadViewHolder(mHeadView);
    }

    @Override
    public int getItemCount() {
        // The header, when set, counts as one extra row ahead of the data.
        return mDataList.size() + (mHeadView == null ? 0 : 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof ViewHolder){
            final ViewHolder holder = (ViewHolder)viewHolder;
            // Subtracts the header row to turn the adapter position back into a data index.
            final Timeline timeline = mDataList.get(position - (mHeadView == null ? 0 : 1));
            if(timeline != null){
                // Holders are recycled, so the view state is reset before applying this timeline's
                // frame count and aspect ratio.
                holder.biuProView.clearStatus();
                holder.biuProView.setSize(timeline.getFrames());
                holder.biuProView.setRatio(timeline.getWidth(), timeline.getHeight());
                if(!TextUtils.isEmpty(timeline.getMediaurl())){
                    Glide.with(mContext)
                            .load(PhotoUtil.getLittlePic(
                                    timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(),
                                    timeline.getFrames()))
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .into(holder.biuProView);
                }

                holder.biuProView.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so it reflects rows inserted or removed since; the header is then
                        // subtracted to get the data index.
                        int pos = holder.getAdapterPosition();
                        if (mHeadView != null) {
                            pos--;
                        }
                        TimelineDetailActivity.startActivity(mContext, timeline, mTimelineSlider, pos, true);
                    }
                }));
            }
        }
    }

    /**
     * Removes only the first timeline whose id matches; an empty or null id, or no match, changes
     * nothing and sends no notification.
     */
    public void deleteTimeline(String timelineId){
        if(TextUtils.isEmpty(timelineId)){
            return;
        }
        for(int i = 0; i < mDataList.size(); i++){
            Timeline item = mDataList.get(i);
            if(timelineId.equals(item.getTimelineId())){
                mDataList.remove(i);
                // The data index i, found before removal, maps to adapter row i + 1 when a header
                // is present.
                notifyItemRemoved(getRealIndexFromList(i));
                break;
            }
        }
    }

    private int getRealIndexFromList(int pos){
        return mHeadView != null ? pos + 1 : pos;
    }

    @Override
    public int getItemViewType(int pos) {
        if (mHeadView != null && pos == 0) {
            // View type 2 marks the header row; onCreateViewHolder tests the same value, so the
            // two must stay in step.
            return 2;
        }
        return super.getItemViewType(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            holder = onCreateMyHeadHolder();
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_gif, parent, false);

            holder = new ProfileGifAdapter.ViewHolder(view);
        }
        return holder;
    }

    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider slider){
        this.mTimelineSlider = slider;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder{

        GifBiuProView biuProView;
        public ViewHolder(View convertView) {
            super(convertView);
            biuProView = (GifBiuProView) convertView;

            // The root view is cast to GifBiuProView and its params to
            // GridLayoutManager.LayoutParams, so the item layout's root must be that view and the
            // list must use a GridLayoutManager, otherwise a ClassCastException follows.
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams)biuProView.getLayoutParams();
            params.width = CELL_WIDTH;
            params.height = CELL_HEIGHT;
            biuProView.setLayoutParams(params);
            biuProView.setIsCutEdge(true);
        }
    }

}
