/*
 * Title label that centers 15sp text and shows its selection state by switching the text color
 * between white when selected and the base text color otherwise.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;

public class SelectedTitleTextView extends TextView {
	@SuppressWarnings("unused")
	private Logger logger = Logger.getInstance(SelectedTitleTextView.class
			.getSimpleName());
	private boolean mSelected = false;
	private int mUnSelectedColor;

	public SelectedTitleTextView(Context context) {
		this(context, null);
	}

	public SelectedTitleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public SelectedTitleTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Read once at construction and reapplied whenever the title is deselected.
		mUnSelectedColor = getResources().getColor(R.color.base_text);
	}

	/**
	 * Only the text color changes here; the view's selection flag is left untouched, so color
	 * alone reflects the state.
	 */
	public void setTitleSelected(boolean selected) {
		if (selected) {
			setTextColor(Color.WHITE);
			invalidate();
		} else {
			setTextColor(mUnSelectedColor);
			invalidate();
		}
	}
}
