/*
 * Base RecyclerView adapter that stores a header view set from outside and supplies a plain
 * ViewHolder type for wrapping it.
 */
package im.kuaipai.ui.views.superrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class GcRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    
    protected View mHeadView;
    
    
    
    public GcRecyclerViewAdapter() {
        super();
        // Turned on for every subclass, which must then give each item an id that does not change.
        setHasStableIds(true);
    }
    
    
    public void setMyHeadView(View headView){
        mHeadView = headView;
    }
    
    public View getMyHeadView(){
        return mHeadView;
    }
    
    public static class HeadViewHolder extends RecyclerView.ViewHolder{

        public HeadViewHolder(View itemView) {
            super(itemView);
        }
        
    }
    
}
