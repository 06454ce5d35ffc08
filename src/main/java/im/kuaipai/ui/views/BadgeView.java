/*
 * Builds a red oval badge in code, pinned to the top-right corner of a FrameLayout parent and
 * hidden until show is called. onMeasure makes the measured size square so the oval background
 * stays a circle whatever the text.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

/**
 * Red notification dot for the top right corner of a FrameLayout; starts hidden.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getResources().getColor(R.color.base_notice_red));
        setBackground(dot);
        setTextColor(getResources().getColor(R.color.white));
        setGravity(Gravity.CENTER);
        // The 8dp minimum keeps a badge with no text visible as a small dot.
        setMinWidth(DisplayUtil.dip2px(8));
        setMinHeight(DisplayUtil.dip2px(8));
        // The gravity in FrameLayout.LayoutParams is what places the badge in the parent's
        // top-right corner.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side is used for both, e.g. text measuring 30x20 px becomes 30x30, so the
        // oval draws as a circle.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
