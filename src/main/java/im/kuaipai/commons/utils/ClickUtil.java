/*
 * Wraps click listeners so a burst of clicks runs the real listener once: the first click disables
 * the wrapper and runs the listener, and a delayed Runnable on the given Handler re-enables it
 * after the interval and runs an optional callback. The shorter overloads fill in a 1000 ms
 * interval, a new Handler or a Runnable action.
 */
package im.kuaipai.commons.utils;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * 用于防止按钮连续点击的utils类
 */
public class ClickUtil {

    public static final View.OnClickListener onClickListenerWrap(@NonNull Handler handler,
                                                                  @NonNull View.OnClickListener onClickListener) {
        return onClickListenerWrap(handler, 1000, onClickListener);
    }

    public static final View.OnClickListener onClickListenerWrap(@NonNull Handler handler, int interval,
                                                                  @NonNull View.OnClickListener onClickListener) {
        return onClickListenerWrap(handler, interval, onClickListener, null);

    }

    public static final View.OnClickListener onClickListenerWrap(@NonNull final Handler handler, final int interval,
                                                                  @NonNull final View.OnClickListener onClickListener,
                                                                  final Runnable onReturnClickable) {
        return new View.OnClickListener() {

            private View.OnClickListener mOnClickListener = onClickListener;
            // Held per wrapper, so one wrapped listener shared by several views blocks clicks on
            // all of them together.
            private boolean clickable = true;

            @Override
            public void onClick(final View v) {
                if (clickable) {
                    clickable = false;
                    // Posted before the listener runs, so the wrapper re-enables even if the
                    // listener throws. With interval 1000: a click at 0 ms runs the listener,
                    // clicks at 300 and 900 ms are ignored, and a click at 1100 ms runs it again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickable = true;
                            if (onReturnClickable != null) {
                                onReturnClickable.run();
                            }
                        }
                    }, interval);
                    mOnClickListener.onClick(v);
                }
            }
        };
    }

    /**
     * The same guard for an action that does not need the clicked view.
     */
    public static final View.OnClickListener onClickListenerWrap(@NonNull Handler handler,
                                                                  @NonNull final Runnable action) {
        return onClickListenerWrap(handler, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    public static final View.OnClickListener onClickListenerWrap(@NonNull View.OnClickListener onClickListener) {
        // new Handler() binds to the calling thread's Looper, so this overload must be called on a
        // thread that has one, such as the main thread.
        return onClickListenerWrap(new Handler(), onClickListener);
    }
}
