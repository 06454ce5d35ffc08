/*
 * Shows thumbnails of raw GIF drafts, each identified by a long start time, and loads every image
 * off the UI thread from the draft file path FileUtil builds for that time. Two row indexes are
 * tracked: selPos, the row showing its mask, and deleteSelPos, the row showing its delete button
 * after a long press, or -1 when none does. Tapping another row selects it and reports it through
 * OnDraftItemClickListener. Tapping the delete button reports that row along with the current
 * selection. removeIndex drops a row and clears the delete mark, and every list change triggers a
 * full refresh.
 */
package im.kuaipai.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;

import im.kuaipai.R;
import im.kuaipai.util.FileUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RawGifDraftAdapter extends RecyclerView.Adapter{
    /**
     * addThumbnail puts new start times at the front; addData appends them at the end.
     */
    private List<Long> thumbnailList;
    private OnDraftItemClickListener draftItemClickListener;
    /**
     * Starts at 0, so the first row shows its mask from the beginning.
     */
    private int selPos;
    private int deleteSelPos;

    public RawGifDraftAdapter(){
        thumbnailList = new ArrayList<Long>();
        selPos = 0;
        deleteSelPos = -1;
    }

    public void clearData(){
        selPos = 0;
        deleteSelPos = -1;
        thumbnailList.clear();
        notifyDataSetChanged();
    }

    public void addThumbnail(long startTime){
        // Inserting at index 0 moves every row down by one, so the delete mark is moved with it to
        // stay on the same thumbnail, e.g. from 2 to 3.
        if(deleteSelPos != -1){
            deleteSelPos++;
        }
        thumbnailList.add(0,startTime);
        notifyDataSetChanged();
    }

    public void addData(List<Long> thumbnails){
        thumbnailList.addAll(thumbnails);
        notifyDataSetChanged();
    }

    public void removeIndex(int pos){
        // The delete mark is cleared whichever row is removed; pos must be within the list, or
        // List.remove throws IndexOutOfBoundsException.
        deleteSelPos = -1;
        thumbnailList.remove(pos);
        notifyDataSetChanged();
    }

    public void setSelectPos(int pos){
        this.selPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_raw_draft_layout, parent, false);
        return new RawDraftHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof RawDraftHolder && position < thumbnailList.size()){
            long startTime = thumbnailList.get(position);

            // Cancelling the previous load on a recycled holder keeps its result from landing,
            // because a cancelled AsyncTask does not call onPostExecute. Clearing the drawable
            // hides the old thumbnail while the new one loads.
            if(((RawDraftHolder)holder).loadTask != null){
                ((RawDraftHolder)holder).loadTask.cancel(false);
            }
            ((RawDraftHolder)holder).thumbnail.setImageDrawable(null);
            GalleryDraftTask galleryDraftTask = new GalleryDraftTask(((RawDraftHolder)holder).thumbnail);
            ((RawDraftHolder)holder).loadTask = galleryDraftTask;
            galleryDraftTask.execute(startTime);

            if(position == selPos){
                ((RawDraftHolder)holder).mask.setVisibility(View.VISIBLE);
            }else {
                ((RawDraftHolder)holder).mask.setVisibility(View.GONE);
            }
            if(deleteSelPos == position){
                ((RawDraftHolder)holder).delete.setVisibility(View.VISIBLE);
            } else {
                ((RawDraftHolder)holder).delete.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row that is already selected does nothing. Otherwise the
                    // listener is told, this view's mask is shown and its delete button hidden at
                    // once, and the previously selected row is rebound so its mask goes away.
                    if(selPos != position) {
                        if (draftItemClickListener != null) {
                            draftItemClickListener.OnDraftItemClick(position);
                        }
                        ((RawDraftHolder)holder).mask.setVisibility(View.VISIBLE);
                        ((RawDraftHolder)holder).delete.setVisibility(View.GONE);
                        if(deleteSelPos == position){
                            deleteSelPos = -1;
                        }
                        int lastSelPos = selPos;
                        selPos = position;
                        if(lastSelPos != position){
                            notifyItemChanged(lastSelPos);
                        }
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((RawDraftHolder)holder).delete.setVisibility(View.VISIBLE);
                    // The long press marks this row and rebinds the previously marked row so that
                    // its delete button disappears; returning true consumes the event.
                    int lastSelPos = deleteSelPos;
                    deleteSelPos = position;
                    if(lastSelPos != -1 && lastSelPos != position ) {
                        notifyItemChanged(lastSelPos);
                    }
                    return true;
                }
            });

            ((RawDraftHolder)holder).delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(draftItemClickListener != null){
                        // Passes both the tapped row and the current selection, so the listener
                        // can tell whether the selected draft is being deleted.
                        draftItemClickListener.OnDeleteClick(position, selPos);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return thumbnailList.size();
    }

    public void setOnDraftItemClickListener(OnDraftItemClickListener onDraftItemClickListener){
        this.draftItemClickListener = onDraftItemClickListener;
    }

    public interface OnDraftItemClickListener{
        void OnDraftItemClick(int pos);
        void OnDeleteClick(int pos, int selPos);
    }

    private static class RawDraftHolder extends RecyclerView.ViewHolder{

        ImageView thumbnail;
        View mask;
        TextView delete;
        GalleryDraftTask loadTask;

        public RawDraftHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
            mask = itemView.findViewById(R.id.thumbnail_mask);
            delete = (TextView)itemView.findViewById(R.id.delete_draft);
        }
    }

    private static class GalleryDraftTask extends AsyncTask<Long, Void, Bitmap>{

        /**
         * A weak reference keeps a pending task from holding on to the ImageView after it leaves
         * the screen.
         */
        private WeakReference<ImageView> weakReference;

        private long startTime;

        public GalleryDraftTask(ImageView loadImageView){
            weakReference = new WeakReference<ImageView>(loadImageView);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            startTime = params[0];
            Bitmap bitmap = null;
            try {
                // Any failure to read or decode is swallowed and yields null, which leaves the
                // thumbnail empty.
                byte[] thumbnail = FileUtil.readRelativePath(FileUtil.getDraftFilePath(true, startTime));
                if(thumbnail != null && thumbnail.length > 0) {
                    bitmap = BitmapTool.bytes2Bitmap(thumbnail);
                }
            } catch (Exception e){
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Nothing is drawn for a null or recycled bitmap, or when the ImageView has already
            // been collected.
            if(bitmap != null && !bitmap.isRecycled()){
                if(weakReference != null && weakReference.get() != null) {
                    ImageView imageView = weakReference.get();
                    imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
                }
            }
        }
    }
}
