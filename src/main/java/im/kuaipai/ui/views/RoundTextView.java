/*
 * Replaces the background with one GradientDrawable whose fill colour and corner radius can be
 * changed later through setTextBg and setCornerRadius.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import im.kuaipai.R;

/**
 * TextView on a solid background with rounded corners. A plain colour background from XML
 * becomes the fill; the corners start at corners_mini_half.
 */
public class RoundTextView extends TextView {
    /**
     * The single drawable that holds both the fill colour and the corner radius.
     */
    private GradientDrawable mBackground;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackground = new GradientDrawable();
        // Corner radius starts from a dimension resource, converted to whole pixels.
        mBackground.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.corners_mini_half));
        Drawable background = getBackground();
        // Only a plain ColorDrawable becomes the fill; any other XML background stays as it is
        // until setTextBg installs the rounded one.
        if (background instanceof ColorDrawable) {
            mBackground.setColor(((ColorDrawable) background).getColor());
            setBackground(mBackground);
        }
    }

    public void setTextBg(int color) {
        mBackground.setColor(color);
        setBackground(mBackground);
    }

    public void setCornerRadius(int radius) {
        // The radius is in pixels and changes the same drawable that setTextBg installs.
        mBackground.setCornerRadius(radius);
        invalidate();
    }
}
