/*
 * A horizontally scrolling row of filter thumbnails in which one item at a time is marked with a
 * border. setFilter builds one FilterDemoView per thumbnail and borders the first. Each item's tap
 * runs a FilterClickListener through ClickUtil, which moves the border to that item and passes its
 * position to the registered OnItemClickListener.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.ContextUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;

public class CameraFilterLayout extends FrameLayout {
    /**
     * This may stay null; taps still move the border, and only the report is skipped.
     */
    OnItemClickListener itemClickListener;
    // The Context the view is running in, through which it can access the current theme, resources, etc.
    private Context context;
    private LinearLayout filterContainer;

    public CameraFilterLayout(Context context) {
        this(context, null);
    }

    public CameraFilterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraFilterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        // A scrollable row of its own: widget_camera_filter_layout holds the list of GifEditFilterLayout.
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        filterContainer = new LinearLayout(context);
        scrollView.addView(filterContainer);
        addView(scrollView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * labels must have at least as many entries as thumbs, since each index i reads both lists;
     * items are appended after any already in the row.
     */
    public void setFilter(List<Bitmap> thumbs, List<String> labels) {
        int size = thumbs.size();
        for(int i=0; i<size; ++i) {
            FilterDemoView itemView = new FilterDemoView(ContextUtil.getAppContext());
            itemView.setImageBitmap(thumbs.get(i));
            itemView.setText(TuSdkContext.getString(labels.get(i)));
            // 注入点击监听
            itemView.setOnClickListener(ClickUtil.onClickListenerWrap(new Handler(), new FilterClickListener(this, i)));
            filterContainer.addView(itemView);
            
            // Index 0 starts selected, so the first filter carries a border before any tap.
            if(i == 0) {
                itemView.setBorderWidth(getResources().getDimensionPixelSize(R.dimen.border_width_normal));
            }
        }
    }

    public int getFilterCount() {
        return filterContainer.getChildCount();
    }

    public View getFilterAt(int position) {
        return filterContainer.getChildAt(position);
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Marks the tapped item with the border, clears it on the others, and reports the position.
     */
    private static class FilterClickListener implements Runnable {
        /**
         * The layout is held weakly so a pending tap does not keep a detached layout alive; run()
         * returns quietly once the layout is collected.
         */
        private final WeakReference<CameraFilterLayout> mRef;
        private final int mPosition;

        FilterClickListener(CameraFilterLayout layout, int position) {
            mRef = new WeakReference<>(layout);
            mPosition = position;
        }

        @Override
        public void run() {
            CameraFilterLayout layout = mRef.get();
            if (layout == null) {
                return;
            }
            int border = layout.getResources().getDimensionPixelSize(R.dimen.border_width_normal);
            // Every child gets a width: with three items and position 2 tapped, the widths become
            // 0, 0 and border_width_normal.
            for (int i = 0; i < layout.getFilterCount(); i++) {
                ((FilterDemoView) layout.getFilterAt(i)).setBorderWidth(i == mPosition ? border : 0);
            }
            if (layout.itemClickListener != null) {
                layout.itemClickListener.onItemClick(mPosition);
            }
        }
    }
}
