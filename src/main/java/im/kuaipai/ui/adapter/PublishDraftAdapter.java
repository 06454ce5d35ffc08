/*
 * Holds a list of TimelineDraft entries, each shown by a PublishingView built in code, and sends
 * RecyclerView a position-specific notification wherever the index is known. Drafts are matched by
 * getId() in removeData and publishFail; removeDraft simply passes its id to removeData.
 * sendAllDrafts hands every non-null draft to the UploadCompact singleton and then rebinds all
 * rows.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import im.kuaipai.model.TimelineDraft;
import im.kuaipai.ui.views.PublishingView;
import im.kuaipai.util.UploadCompact;

import java.util.ArrayList;
import java.util.List;

public class PublishDraftAdapter extends RecyclerView.Adapter<PublishDraftAdapter.DraftHolder> {

    private Context mContext;

    private List<TimelineDraft> mTimelineDraftList;

    public PublishDraftAdapter(Context context){
        this.mTimelineDraftList = new ArrayList<>();
        this.mContext = context;
    }

    public void addData(@NonNull TimelineDraft timelineDraft){
        int size = mTimelineDraftList.size();
        mTimelineDraftList.add(timelineDraft);
        // The size taken before adding is the new draft's index, e.g. 4 drafts means the new one
        // is notified at 4.
        notifyItemInserted(size);
    }

    public void addList(List<TimelineDraft> list){
        int size = mTimelineDraftList.size();
        mTimelineDraftList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    /**
     * Removes only the first non-null draft whose id equals the given one; with no match, neither
     * the list nor the view is touched. Each checked draft's getId() must be non-null, since
     * equals is called on it.
     */
    public void removeData(@NonNull String id){
        int pos = -1;
        for(int i = 0; i < mTimelineDraftList.size(); i++){
            TimelineDraft timelineDraft = mTimelineDraftList.get(i);
            if(timelineDraft != null && timelineDraft.getId().equals(id)){
                mTimelineDraftList.remove(timelineDraft);
                pos = i;
                break;
            }
        }
        if(pos != -1){
            notifyItemRemoved(pos);
        }
    }

    public void removeDraft(String publishId){
        removeData(publishId);
    }

    public void clearList(){
        mTimelineDraftList.clear();
        notifyDataSetChanged();
    }

    public int getListLength(){
        return mTimelineDraftList.size();
    }

    /**
     * Rebinds the draft's row in place (the payload keeps its holder), so its PublishingView keeps
     * showing the failure of its own upload.
     */
    public void publishFail(String publishId){
        // Only the first matching draft is rebound; if none matches, no notification is sent.
        for(int i = 0; i < mTimelineDraftList.size(); i++){
            TimelineDraft timelineDraft = mTimelineDraftList.get(i);
            if(timelineDraft != null && timelineDraft.getId().equals(publishId)){
                notifyItemChanged(i, publishId);
                break;
            }
        }
    }

    /**
     * Flags every draft for immediate publishing; each PublishingView starts its upload when bound.
     */
    public void sendAllDrafts(){
        for(TimelineDraft timelineDraft : mTimelineDraftList){
            if(timelineDraft != null){
                UploadCompact.getInstance().putDraftIn(timelineDraft);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public DraftHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built directly from the adapter's context instead of being inflated from a
        // layout, so every holder wraps a PublishingView.
        PublishingView view = new PublishingView(mContext);
        return new DraftHolder(view);
    }

    @Override
    public void onBindViewHolder(DraftHolder holder, int position) {

        TimelineDraft timelineDraft = mTimelineDraftList.get(position);
        // Null entries are not bound, so the holder keeps whatever it showed before.
        if(timelineDraft != null){
            holder.publishingView.setTimelineDraft(timelineDraft);
        }

    }

    @Override
    public int getItemCount() {
        return mTimelineDraftList.size();
    }

    static class DraftHolder extends RecyclerView.ViewHolder{

        private PublishingView publishingView;

        public DraftHolder(View itemView) {
            super(itemView);
            // onCreateViewHolder always passes a PublishingView, so this branch is taken for every
            // holder this adapter creates.
            if(itemView instanceof PublishingView){
                publishingView = (PublishingView)itemView;
            }
        }
    }
}
