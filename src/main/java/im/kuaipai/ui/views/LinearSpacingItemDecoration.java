/*
 * Sets per-item offsets so a RecyclerView shows gaps between items without drawing any divider.
 * Every item gets spacing after it along the orientation (right or bottom). The first item can
 * also get topSpacing before it, and includeEdge adds spacing on both cross-axis sides. All
 * shorter constructors default to vertical.
 */
package im.kuaipai.ui.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <p>
 * 线性（水平/垂直）布局的 LayoutManager 分隔器。
 * </p>
 * <p>
 * 该类主要的功能就是给 item view 设置相应的边距（偏移量），从而在视觉上形成 "Divider"
 * </p>
 */
public class LinearSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int orientation;
    private boolean includeEdge;

    /**
     * Applied only before the item at position 0.
     */
    private int topSpacing;

    public LinearSpacingItemDecoration(int spacing) {
        this(spacing, 0, RecyclerView.VERTICAL, true);
    }

    public LinearSpacingItemDecoration(int spacing, boolean includeEdge) {
        this(spacing, 0, RecyclerView.VERTICAL, includeEdge);
    }

    public LinearSpacingItemDecoration(int spacing, int topSpacing) {
        this(spacing, topSpacing, RecyclerView.VERTICAL, true);
    }

    public LinearSpacingItemDecoration(int spacing, int topSpacing, boolean includeEdge) {
        this(spacing, topSpacing, RecyclerView.VERTICAL, includeEdge);
    }

    /**
     * Only RecyclerView.HORIZONTAL is tested; any other orientation value is laid out as vertical.
     */
    public LinearSpacingItemDecoration(int spacing, int topSpacing, int orientation, boolean includeEdge) {
        this.spacing = spacing;
        this.topSpacing = topSpacing;
        this.orientation = orientation;
        this.includeEdge = includeEdge;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Removed views report NO_POSITION (-1), which falls through to the general branch.
        int position = parent.getChildAdapterPosition(view); // item position
        // For example, vertical with spacing 10, topSpacing 20 and includeEdge gives the first
        // item top 20, bottom 10 and left/right 10. Later items get top 0, so the gap between
        // items is 10.
        if (position == 0) {
            if (topSpacing != 0) {
                if (orientation == RecyclerView.HORIZONTAL) {
                    outRect.right = spacing;
                    outRect.left = topSpacing;
                    if (includeEdge) {
                        outRect.top = spacing;
                        outRect.bottom = spacing;
                    }
                } else {
                    outRect.top = topSpacing;
                    outRect.bottom = spacing;
                    if (includeEdge) {
                        outRect.left = spacing;
                        outRect.right = spacing;
                    }
                }
            } else {
                // With no topSpacing, the first item gets the same offsets as every other item.
                if (orientation == RecyclerView.HORIZONTAL) {
                    outRect.left = 0;
                    outRect.right = spacing;
                    if (includeEdge) {
                        outRect.top = spacing;
                        outRect.bottom = spacing;
                    }
                } else {
                    outRect.top = 0;
                    outRect.bottom = spacing;
                    if (includeEdge) {
                        outRect.left = spacing;
                        outRect.right = spacing;
                    }
                }
            }
        } else {
            // Each later item has no leading offset, so adjacent items are separated by exactly
            // one spacing.
            if (orientation == RecyclerView.HORIZONTAL) {
                outRect.left = 0;
                outRect.right = spacing;
                if (includeEdge) {
                    outRect.top = spacing;
                    outRect.bottom = spacing;
                }
            } else {
                outRect.top = 0;
                outRect.bottom = spacing;
                if (includeEdge) {
                    outRect.left = spacing;
                    outRect.right = spacing;
                }
            }
        }
    }

}
