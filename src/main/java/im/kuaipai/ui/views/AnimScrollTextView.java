/*
 * Rolls a parsed integer up from 0 with a ValueAnimator whose update listener rewrites the text on
 * every frame. Each new setText(text, animate) call cancels a roll still running, and detaching
 * the view ends it at the final number.
 */
package im.kuaipai.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose number can roll up to a new value: setText(text, true) counts from 0 to the
 * number in the text. Text that is not a number is shown at once.
 */
public class AnimScrollTextView extends TextView {
    /**
     * Length of one roll in milliseconds, the same for any target number.
     */
    private static final long DURATION = 800;
    private ValueAnimator mAnimator;

    public AnimScrollTextView(Context context) {
        this(context, null);
    }

    public AnimScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(String text, boolean animate) {
        // Cancelling first stops an older roll from overwriting the new text on a later frame.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        int target;
        try {
            // Anything Integer.parseInt rejects, such as "1.5", "12k" or a number beyond int
            // range, is shown as given with no roll.
            target = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            animate = false;
            target = 0;
        }
        // Zero and negative numbers are shown at once too, so "0" or "-3" never roll.
        if (!animate || target <= 0) {
            setText(text);
            return;
        }
        mAnimator = ValueAnimator.ofInt(0, target);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // end() jumps the animator to its final value, so the view keeps the full number when it
        // leaves the window.
        if (mAnimator != null) {
            mAnimator.end();
        }
    }
}
