/*
 * Reserves room for dividers in getItemOffsets and paints mDivider into that room in onDraw. Both
 * use the same position rules, so each divider lands in the gap opened for it. Positions come from
 * the adapter, and a child with no adapter position gets neither space nor divider.
 */
package im.kuaipai.ui.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable, at its intrinsic height, between the items of a vertical list;
 * showFirstDivider adds one above the first item and showLastDivider one below the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private boolean mShowFirstDivider;
    private boolean mShowLastDivider;

    public DividerItemDecoration(Drawable divider) {
        this(divider, false, false);
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height, such as a ColorDrawable, reports -1, so at least 1
        // px is used.
        return Math.max(mDivider.getIntrinsicHeight(), 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == 0 && mShowFirstDivider) {
            // Space above the first item is only reserved when showFirstDivider is set.
            outRect.top = dividerHeight();
        }
        // Every item but the last gets space below; with 5 items, positions 0 to 3 do, and
        // position 4 only with showLastDivider.
        if (position < state.getItemCount() - 1 || mShowLastDivider) {
            outRect.bottom = dividerHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = dividerHeight();
        // Only attached children are visited, so only dividers next to visible items are drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (position == 0 && mShowFirstDivider) {
                // The margins are counted so the divider sits outside the child's margin box,
                // inside the gap the offset opened.
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(c);
            }
            if (position < state.getItemCount() - 1 || mShowLastDivider) {
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(c);
            }
        }
    }
}
