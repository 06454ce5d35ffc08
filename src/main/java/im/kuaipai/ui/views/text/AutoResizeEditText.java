/*
 * Keeps an EditText's text size at the largest whole-pixel value that lets the current text fit.
 * Text edits, view size changes and the three setters all end in adjustTextSize. That method
 * measures the free space, takes a size from the cache or from findFittingSize, and applies it
 * through super.setTextSize, so the overridden setTextSize does not treat the result as a new
 * maximum. The cache is keyed by text length alone.
 */
package im.kuaipai.ui.views.text;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText that shrinks its text, down to the minimum text size, until the text (or the hint when
 * empty) fits its width, its height (capped by the max height) and its max lines. The size set by
 * setTextSize is the largest one used. With the size cache on, the size found for a text length is
 * reused until the view's size changes.
 */
public class AutoResizeEditText extends EditText {
    /**
     * Upper bound in pixels: the size the style set during construction, later replaced by each
     * setTextSize call.
     */
    private float mMaxTextSize;
    /**
     * Lower bound in pixels, 12 sp by default; setMinTextSize stores its value as pixels,
     * unconverted.
     */
    private float mMinTextSize;
    private boolean mEnableSizeCache = true;
    /**
     * Maps text length to a size in pixels; a lookup that returns -1 is a miss.
     */
    private final SparseIntArray mSizeCache = new SparseIntArray();
    /**
     * Stays false while super(...) runs, because field initializers, mSizeCache among them, have
     * not run yet; this flag guards setTextSize and adjustTextSize during that time.
     */
    private boolean mInitialized;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mInitialized = true;
    }

    public void setEnableSizeCache(boolean enable) {
        mEnableSizeCache = enable;
        mSizeCache.clear();
        adjustTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mSizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        if (!mInitialized) {
            super.setTextSize(unit, size);
            return;
        }
        // Converted to pixels: 20 sp at a scaled density of 2 gives a 40 px maximum.
        mMaxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        mSizeCache.clear();
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeCache.clear();
        adjustTextSize();
    }

    private void adjustTextSize() {
        if (!mInitialized) {
            return;
        }
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // A positive max height caps the usable height below the view's own height.
        int height = (getMaxHeight() > 0 ? Math.min(getHeight(), getMaxHeight()) : getHeight())
                - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout, with no room measured, the text is shown at the maximum size.
        if (width <= 0 || height <= 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
            return;
        }
        // An empty field is sized by its hint instead.
        CharSequence text = getText().length() > 0 ? getText() : getHint();
        if (text == null) {
            text = "";
        }
        // Because only the length is the key, texts such as "iii" and "WWW" share one cached size.
        int key = text.length();
        int size = mEnableSizeCache ? mSizeCache.get(key, -1) : -1;
        if (size < 0) {
            size = findFittingSize(text, width, height);
            if (mEnableSizeCache) {
                mSizeCache.put(key, size);
            }
        }
        // (int) truncates the current size so it matches the whole-pixel sizes found, which avoids
        // a needless re-set.
        if (size != (int) getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Binary search for the largest whole-pixel size between min and max that fits.
     */
    private int findFittingSize(CharSequence text, int width, int height) {
        int low = (int) mMinTextSize;
        int high = (int) mMaxTextSize;
        // If no size fits, the minimum is returned anyway. With min 12 and max 40, the search
        // tries 26, then 33 or 19, and narrows to the largest size that fits.
        int best = low;
        // The view's paint is copied so that trying sizes never changes the text on screen.
        TextPaint paint = new TextPaint(getPaint());
        while (low <= high) {
            int mid = (low + high) / 2;
            paint.setTextSize(mid);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            boolean fits = layout.getHeight() <= height
                    && (getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines());
            if (fits) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return best;
    }
}
