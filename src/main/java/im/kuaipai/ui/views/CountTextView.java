package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows its label with a count, e.g. "Delete(3)"; a count of 0 shows the bare label.
 */
public class CountTextView extends TextView {
    private CharSequence mLabel;

    public CountTextView(Context context) {
        this(context, null);
    }

    public CountTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLabel = getText();
    }

    public void setCount(int count) {
        setText(count > 0 ? mLabel + "(" + count + ")" : mLabel);
    }
}
