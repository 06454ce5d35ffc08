/*
 * Shows frame bitmaps, each in a FrameOptionView with a checked state, keeping selectedIndex
 * parallel to bitmaps along with a running selectCount. A check change from a row goes through
 * OnSliceItemClick. It reverts the view with a toast when unchecking at exactly three selected or
 * checking at exactly five. Otherwise it records the state, adjusts the count and reports to
 * OnSliceClickListener. addData replaces all contents and recounts the selected entries.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.views.FrameOptionView;

import java.util.ArrayList;
import java.util.List;

public class SliceGifAdapter extends RecyclerView.Adapter<SliceGifAdapter.SliceHolder>{
    private List<Bitmap> bitmaps;
    private Context context;
    /**
     * Must be as long as bitmaps, since onBindViewHolder reads both at the same position.
     */
    private List<Boolean> selectedIndex;
    private OnSliceClickListener sliceClickListener;
    private int selectCount;

    public SliceGifAdapter(Context context, OnSliceClickListener onSliceClickListener){
        bitmaps = new ArrayList<Bitmap>();
        selectedIndex = new ArrayList<Boolean>();

        this.context = context;
        this.sliceClickListener = onSliceClickListener;

    }

    public void addData(List<Bitmap> bitmaps, List<Boolean> isSelected){
        // clearList resets selectCount to 0 and notifies removal first, so the count below starts
        // fresh.
        clearList();
        this.bitmaps.addAll(bitmaps);
        selectedIndex.addAll(isSelected);
        // Example: flags [true, false, true] give selectCount 2.
        for(int i = 0; i < isSelected.size(); i++){
            if(isSelected.get(i)){
                selectCount += 1;
            }
        }
        notifyItemRangeInserted(0, bitmaps.size());
    }

    public void clearList(){
        int count = bitmaps.size();
        bitmaps.clear();
        selectedIndex.clear();
        selectCount = 0;
        notifyItemRangeRemoved(0, count);
    }

    /**
     * Replaces the flags only; selectCount is not recounted and nothing is notified, so rows show
     * the new flags only when they are next bound.
     */
    public void resetList(List<Boolean> restList){
        selectedIndex.clear();
        selectedIndex.addAll(restList);
    }

    @Override
    public SliceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gif_slice, parent, false);
        return new SliceHolder(view);
    }

    @Override
    public void onBindViewHolder(SliceHolder holder, int position) {
        holder.frameOptionView.setFrameBitmap(bitmaps.get(position));
        holder.frameOptionView.setIsChecked(selectedIndex.get(position));
        // Each bind sets a fresh listener that carries this row's index.
        holder.frameOptionView.setOnOptionListener(new OnSliceItemClick(position));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    private class OnSliceItemClick implements FrameOptionView.OnOptionListener{

        private int pos;

        public OnSliceItemClick(int position){
            this.pos = position;
        }

        @Override
        public void onChanged(FrameOptionView frameOptionView, boolean isChecked) {
            // Example: with exactly three selected an uncheck is undone, and with exactly five a
            // check is undone; in both cases nothing is recorded or reported.
            if(selectCount == 3 && !isChecked) {
                frameOptionView.setIsChecked(true);
                ToastUtil.showToast(R.string.frame_less_tips);
                return;
            }
            if(selectCount == 5 && isChecked) {
                frameOptionView.setIsChecked(false);
                ToastUtil.showToast(R.string.frame_more_tips);
                return;
            }
            selectedIndex.set(pos, isChecked);
            if(isChecked){
                selectCount ++;
            }else{
                selectCount --;
            }
            if(sliceClickListener != null){
                // The count passed on already includes this change.
                sliceClickListener.itemClick(pos, isChecked, selectCount);
            }
        }
    }

    public interface OnSliceClickListener{
        void itemClick(int pos, boolean isChecked, int selectCount);
    }

    static class SliceHolder extends RecyclerView.ViewHolder{

        private FrameOptionView frameOptionView;

        public SliceHolder(View itemView) {
            super(itemView);
            frameOptionView = (FrameOptionView)itemView.findViewById(R.id.frame_option_view);
        }
    }
}
