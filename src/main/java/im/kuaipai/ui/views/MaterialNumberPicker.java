/*
 * Builder creates the picker up front and either applies each call at once or stores it. build()
 * then sets value, wrapping and text style, in that order, and returns the picker. applyTextStyle
 * colours the selector wheel itself only from API 29 on, and on every API colours the EditText
 * child that NumberPicker uses for typed input.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * NumberPicker styled in code through its Builder: range, start value, colours, text size (px),
 * focusability and wrapping.
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Colours the wheel and its input field; the wheel's own paint can be set from API 29 on.
     */
    private void applyTextStyle(int color, float sizePx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(color);
            setTextSize(sizePx);
        }
        // The input field is found by type among the picker's children; below API 29 it is the
        // only text styled.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
                ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            }
        }
        // Redraws so the new wheel colour and size show at once.
        invalidate();
    }

    public static class Builder {
        private final MaterialNumberPicker mPicker;
        /**
         * Opaque black is the text colour when textColor is not called.
         */
        private int mTextColor = 0xFF000000;
        private float mTextSize;
        /**
         * Kept until build so setValue runs after the range is set; stays 0 when defaultValue is
         * not called.
         */
        private int mDefaultValue;
        private boolean mWrap = true;

        public Builder(Context context) {
            mPicker = new MaterialNumberPicker(context);
            // The default 16sp is converted to pixels, e.g. 48 px on a display with a text scale
            // of 3.
            mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                    context.getResources().getDisplayMetrics());
        }

        public Builder minValue(int minValue) {
            mPicker.setMinValue(minValue);
            return this;
        }

        public Builder maxValue(int maxValue) {
            mPicker.setMaxValue(maxValue);
            return this;
        }

        public Builder defaultValue(int defaultValue) {
            mDefaultValue = defaultValue;
            return this;
        }

        public Builder backgroundColor(int color) {
            mPicker.setBackgroundColor(color);
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder textSize(float sizePx) {
            mTextSize = sizePx;
            return this;
        }

        public Builder enableFocusability(boolean focusable) {
            // FOCUS_BLOCK_DESCENDANTS keeps the inner input field from gaining focus.
            mPicker.setDescendantFocusability(focusable ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            mWrap = wrap;
            return this;
        }

        /**
         * Value and wrapping are set last, once the range is known (a range change resets the
         * wrapping).
         */
        public MaterialNumberPicker build() {
            mPicker.setValue(mDefaultValue);
            mPicker.setWrapSelectorWheel(mWrap);
            // Text style is applied last, once the picker's children exist and the size is final.
            mPicker.applyTextStyle(mTextColor, mTextSize);
            return mPicker;
        }
    }
}
