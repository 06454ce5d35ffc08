/*
 * Builds ValueAnimators that change a view's scale or Y-axis rotation from a per-frame update
 * listener. Each method returns the animator without starting it, so the caller calls start(). The
 * two short scale overloads pass a 300 ms duration to the full scale variant.
 */
package im.kuaipai.util.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimationUtil {
	public static ValueAnimator getScaleAnimator(final View view) {
		return getScaleAnimator(view, 300, null);
	}

	public static ValueAnimator getScaleAnimator(final View view,
			Animator.AnimatorListener listener) {
		return getScaleAnimator(view, 300, listener);
	}

	public static ValueAnimator getScaleAnimator(final View view, int duration,
			Animator.AnimatorListener listener) {

		// The keyframes are evenly spaced in animation fraction: the view shrinks to 0.7,
		// overshoots to 1.2, then settles back at its normal size of 1.0.
		ValueAnimator valueAnimator = ValueAnimator
				.ofFloat(1.0f, 0.7f, 1.2f, 1.0f).setDuration(duration);

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float val = (Float) animation.getAnimatedValue();
				view.setScaleX(val);
				view.setScaleY(val);
			}
		});
		if (listener != null) {
			valueAnimator.addListener(listener);
		}

		return valueAnimator;
	}

	public static ValueAnimator getRotateYAnimator(final View view,
			float[] values, int duration, Animator.AnimatorListener listener) {
		ValueAnimator valueAnimator = null;
		// Unlike the scale variant, a listener is required here; if any argument is missing or the
		// duration is not positive, no animator is built and null is returned.
		if ((view != null) && (values != null) && (duration > 0) && (listener != null)) {
			valueAnimator = ValueAnimator.ofFloat(values).setDuration(duration);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (Float) animation.getAnimatedValue();
					view.setRotationY(val);
				}
			});
			valueAnimator.addListener(listener);
		}
		return valueAnimator;

	};
}
