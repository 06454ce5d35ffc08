/*
 * Shows a list of Timeline items as GIF cells sized to a third of the screen width, with a badge
 * on the current user's own items. In edit mode each cell shows a checkbox overlay. Checking cells
 * fills mSelectedTimelines and reports the new count to the ItemSelectedListener. The selection
 * can then be read as timeline ids with getSelectedTimeline or removed from the list with
 * deleteSelectedTimeline. Tapping a cell opens TimelineDetailActivity, passing this adapter as its
 * TimelineSlider along with the cell's adapter position.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.jakewharton.rxbinding.view.RxView;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class PartyGifListAdapter extends RecyclerView.Adapter<PartyGifListAdapter.ItemViewHolder> implements
        TimelineDetailActivity.TimelineSlider {
    private Context mContext;
    private List<Timeline> mDataList = new ArrayList<>();
    private ItemSelectedListener mItemSelectedListener;
    /**
     * Selected items in the order they were checked. add, remove, contains and indexOf match them
     * with equals, and the list is cleared when edit mode changes or a delete finishes.
     */
    private List<Timeline> mSelectedTimelines = new ArrayList<>();
    /**
     * When true, onBindViewHolder shows the checkbox overlay on each cell.
     */
    private boolean editMode = false;

    public PartyGifListAdapter(Context context, ItemSelectedListener selectedListener) {
        this.mContext = context;
        mItemSelectedListener = selectedListener;
    }

    /**
     * Returns the adapter's own list object, so the detail screen works on the same items the grid
     * shows.
     */
    @Override
    public List<Timeline> getTimelineList() {
        return mDataList;
    }

    @Override
    public void setTimelineList(List<Timeline> timelineList) {

    }

    @Override
    public void loadMore() {

    }

    @Override
    public void scrollToPosition(int index) {

    }

    public interface ItemSelectedListener {
        void selected(int selectedCount);
    }

    /**
     * Appends and reports only the new range; for example, with 6 items and 3 added, the insert is
     * reported at positions 6 to 8.
     */
    public void addList(@NonNull List<Timeline> list) {
        int pre = mDataList.size();
        mDataList.addAll(list);
        notifyItemRangeInserted(pre, list.size());
    }

    @NonNull
    public List<Timeline> getList() {
        return mDataList;
    }

    public void clearList() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops any selection and rebinds every cell so each overlay is shown or hidden; the listener
     * is not called here.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        mSelectedTimelines.clear();
        notifyDataSetChanged();
    }

    /**
     * Ids come out in the order the items were selected.
     */
    public String[] getSelectedTimeline() {
        String[] result = new String[mSelectedTimelines.size()];
        for (int i = 0; i < mSelectedTimelines.size(); i++) {
            result[i] = mSelectedTimelines.get(i).getTimelineId();
        }

        return result;
    }

    /**
     * Each selected timeline is looked up by indexOf in the current list and removed one at a
     * time. Each notify therefore uses the position the item has at that moment. mSelectedTimelines
     * is cleared afterwards.
     */
    public void deleteSelectedTimeline() {
        for (int i = 0; i < mSelectedTimelines.size(); i++) {
            int position = mDataList.indexOf(mSelectedTimelines.get(i));
            mDataList.remove(position);
            notifyItemRemoved(position);
        }
        mSelectedTimelines.clear();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_party_gif_list, viewGroup, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int i) {
        final Timeline timeline = mDataList.get(i);
        if (timeline != null) {
            // The holder may have been recycled from another timeline, so the view's old state is
            // cleared before the new frame count and aspect ratio are set.
            holder.gifBiuProView.clearStatus();
            holder.gifBiuProView.setSize(timeline.getFrames());
            holder.gifBiuProView.setRatio(timeline.getWidth(), timeline.getHeight());
            // SIZE_ORIGINAL makes Glide load the image at its full size instead of the view's
            // size.
            Glide.with(mContext).load(
                    PhotoUtil.getNormalPic(timeline.getMediaurl(), timeline.getWidth(),
                            timeline.getHeight(), timeline.getFrames())).override(Target.SIZE_ORIGINAL,
                    Target.SIZE_ORIGINAL).
                    into(holder.gifBiuProView);
            // The badge shows only when the signed-in user's id equals the timeline owner's uid.
            holder.selfFlag.setVisibility(KuaipaiService.getInstance().getUserId()
                    .equals(timeline.getUser().getUid()) ? View.VISIBLE : View.GONE);
            // throttleFirst passes the first click and drops further clicks within 100 ms, so a
            // quick double tap toggles only once. The checkbox is toggled first, then the
            // selection list follows its new state, and the listener gets the new count.
            RxView.clicks(holder.editBtnLayout).throttleFirst(100, TimeUnit.MILLISECONDS).subscribe
                    (new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            holder.editBtn.toggle();
                            if (holder.editBtn.isChecked()) {
                                mSelectedTimelines.add(timeline);
                            } else {
                                mSelectedTimelines.remove(timeline);
                            }

                            if (mItemSelectedListener != null) {
                                mItemSelectedListener.selected(mSelectedTimelines.size());
                            }
                        }
                    });
            holder.editBtnLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Checked state is rebuilt from mSelectedTimelines on every bind, since a recycled holder
            // keeps the previous item's check.
            holder.editBtn.setChecked(mSelectedTimelines.contains(timeline));
            // The adapter position is read at click time, so it stays correct after rows above are
            // inserted or removed. mContext must be a BaseActivity for the cast to succeed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimelineDetailActivity.startActivity(((BaseActivity) mContext),
                            timeline, PartyGifListAdapter.this, true, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Computed once when the class loads. Width/3 by width*4/9 gives a 3:4 cell, for example
         * 360 by 480 on a 1080-pixel-wide display.
         */
        private static final int CELL_WIDTH = DisplayUtil.getDisplayWidth() / 3;
        private static final int CELL_HEIGHT = DisplayUtil.getDisplayWidth() * 4 / 9;

        private GifBiuProView gifBiuProView;
        private RoundTextView selfFlag;
        private CheckBox editBtn;
        private FrameLayout editBtnLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            gifBiuProView = (GifBiuProView) itemView.findViewById(R.id.gif_biu_pro);
            selfFlag = (RoundTextView) itemView.findViewById(R.id.self_flag);
            editBtn = (CheckBox) itemView.findViewById(R.id.edit_btn);
            editBtnLayout = (FrameLayout) itemView.findViewById(R.id.edit_btn_layout);

            // The image and the edit overlay get the same size, so the checkbox layer covers the
            // whole image.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gifBiuProView
                    .getLayoutParams();
            layoutParams.width = CELL_WIDTH;
            layoutParams.height = CELL_HEIGHT;
            gifBiuProView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams paramsEdit = (RelativeLayout.LayoutParams) editBtnLayout
                    .getLayoutParams();
            paramsEdit.width = CELL_WIDTH;
            paramsEdit.height = CELL_HEIGHT;
            editBtnLayout.setLayoutParams(paramsEdit);
        }
    }
}
