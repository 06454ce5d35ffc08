/*
 * Presets a rounded text view as a small centered tag button with dark text on a cyan background.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import im.kuaipai.R;

public class ClipButton extends RoundTextView {

	public ClipButton(Context context) {
		this(context, null);
	}

	public ClipButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Uses padding_mini for left and right and padding_mini_half for top and bottom, in
        // setPadding's left, top, right, bottom order.
        this.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_mini),
                context.getResources().getDimensionPixelSize(R.dimen.padding_mini_half),
                context.getResources().getDimensionPixelSize(R.dimen.padding_mini),
                context.getResources().getDimensionPixelSize(R.dimen.padding_mini_half));
        this.setGravity(Gravity.CENTER);
        this.setTextColor(context.getResources().getColor(R.color.base_dark));
        // setTextBg and setCornerRadius belong to RoundTextView; the radius is the pixel size of
        // corners_mini_half.
        this.setTextBg(context.getResources().getColor(R.color.base_cyan));
        this.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.corners_mini_half));
	}

}
