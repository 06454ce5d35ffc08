/*
 * Bottom-anchored dialog that lists items of any type and reports taps on them with the row
 * position and the item. Callers set the title, items and click listener, then call show;
 * onCreate, which runs when the dialog is first created, inflates the layout, applies the stored
 * title and attaches the adapter. Each row shows its item's toString text, and the cancel view
 * only dismisses. Subclasses may swap the dialog and row layouts, which must still contain the
 * same view ids.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.kuaipai.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDialog<T> extends Dialog {

    private TextView textViewTitle;

    private ListView listViewItems;
    private ItemsAdaptor itemsAdaptor = new ItemsAdaptor();
    private LayoutInflater mInflater;

    /**
     * Read only in onCreate, so a title set after the dialog has been created is not shown.
     */
    private CharSequence title;

    private Context context;

    private OnClickListener<T> onClickListener;

    public SelectDialog(Context context) {
        super(context, R.style.select_dialog);
        this.context = context;
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the views select_dialog_title, select_dialog_list_view and
        // cancel; a missing one makes findViewById return null and the calls below fail.
        setContentView(getLayoutId());

        textViewTitle = (TextView) findViewById(R.id.select_dialog_title);
        textViewTitle.setText(title);

        // An empty or null title hides the header rather than leaving a blank row.
        if (TextUtils.isEmpty(title)) {
            textViewTitle.setVisibility(View.GONE);
        }

        listViewItems = (ListView) findViewById(R.id.select_dialog_list_view);
        listViewItems.setAdapter(itemsAdaptor);

        TextView cancel_btn = (TextView) findViewById(R.id.cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Replaces Dialog.setTitle without calling it, so the text goes only to this dialog's own
     * header view.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitle(int res) {
        title = context.getResources().getString(res);
    }

    /**
     * Copies a string-array resource into a list, usable as input to setItems when T is String.
     */
    public List<String> getStrItems(int res) {
        String[] list =context.getResources().getStringArray(res);
        List<String> resultList = new ArrayList<String>();
        for(String item : list) {
            resultList.add(item);
        }
        return resultList;
    }

    /**
     * Items are appended, not replaced: calling with [a, b] and then with [c] lists a, b, c, and
     * duplicates are kept.
     */
    public void setItems(List<T> items) {
        if (itemsAdaptor != null) {
            itemsAdaptor.addItems(items);
        }
    }

    public void setOnClickListener(OnClickListener<T> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void show() {
        // Anchors the window to the bottom of the screen and lets a tap outside close it, each
        // time show is called.
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        super.show();
    }

    private class ItemsAdaptor extends BaseAdapter {

        private List<T> itemList = new ArrayList<T>();

        public void addItems(List<T> itemList) {
            if (itemList != null) {
                this.itemList.addAll(itemList);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public T getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only new ones are inflated; because the click listener
            // is set again on every bind, a reused row reports its new position and item.
            if (convertView == null) {
                convertView = mInflater.inflate(getLayoutItemId(), parent, false);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.select_item_text);
            final T item = getItem(position);
            textView.setText(item.toString());

            // The listener is attached only if one was set when the row was bound, and it is
            // checked again at tap time.
            if (onClickListener != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickListener != null) {
                            onClickListener.onClick(v, position, item);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Override to use another row layout; it must contain a TextView with id select_item_text.
     */
    @LayoutRes
    protected  int getLayoutItemId(){
        return R.layout.widget_select_item;
    }

    @LayoutRes
    protected  int getLayoutId(){
        return R.layout.widget_select_dialog;
    }

    public interface OnClickListener<T> {
        void onClick(View view, int position, T item);
    }
}
