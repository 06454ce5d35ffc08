/*
 * Shows topic names as clickable rows in a RecyclerView. Callers fill the list with addAll or
 * empty it with clearList, and both redraw the whole list. onBindViewHolder writes each topic's
 * name into its row and wires a tap that passes that name to the registered listener. The listener
 * can be set or replaced at any time, because each tap reads the field only when it fires.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.topic.Topic;

import im.kuaipai.R;

import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Topics in display order. addAll appends, so a second call adds rows after the first batch
     * rather than replacing it.
     */
    private List<Topic> topicList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private Context context;

    public TagListAdapter(Context pContext) {
        context = pContext;
        // Each id is its position, and clearList then addAll gives it to another topic, so ids
        // are not stable.
        setHasStableIds(false);
    }

    public void addAll(List<Topic> list) {
        topicList.addAll(list);
        notifyDataSetChanged();
    }

    public void clearList() {
        topicList.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_list, parent, false);
        return new TagHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the row index, so row 3 has id 3 whatever topic it holds.
        return position;
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates a TagHolder, so this check passes for every holder
        // this adapter made.
        if (holder instanceof TagHolder) {
            final Topic topic = topicList.get(position);
            TagHolder tagHolder = (TagHolder) holder;
            tagHolder.tag.setText(topic.getTopic());
            // The listener is replaced on every bind, so a recycled row reports the topic it shows
            // now, not one from an earlier position.
            tagHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, topic.getTopic());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String item);
    }

    private class TagHolder extends RecyclerView.ViewHolder {

        TextView tag;
        View view;

        public TagHolder(View itemView) {
            super(itemView);
            tag = (TextView) itemView.findViewById(R.id.tag);
            view = itemView;
        }
    }
}
