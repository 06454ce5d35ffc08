/*
 * Overrides all four layout-params hooks so each child carries this class's own LayoutParams,
 * built from XML attributes, from another params object, or from defaults. Placing and sizing are
 * left to AbsoluteLayout.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Places each child at its LayoutParams x, y with the size the params give, even when that is
 * larger than this layout (scaled GIFs and stickers); what lies outside is clipped.
 */
@SuppressWarnings("deprecation")
public class UnlimitedSizeLayout extends AbsoluteLayout {

    public UnlimitedSizeLayout(Context context) {
        this(context, null);
    }

    public UnlimitedSizeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlimitedSizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills the layout and sits at 0,0.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another type are copied through the width and height copy constructor, so x
        // and y start at 0.
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other types makes addView convert them through generateLayoutParams
        // first.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends AbsoluteLayout.LayoutParams {

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height, x, y);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
