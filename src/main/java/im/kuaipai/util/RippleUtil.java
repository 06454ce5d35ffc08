/*
 * The varargs overload resolves the theme attribute from each non-null view's own context. The
 * Context overload resolves it once and gives every non-null view the same drawable resource.
 */
package im.kuaipai.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Gives buttons the theme's borderless touch ripple as background.
 */
public class RippleUtil {

    public static void setRippleBackground(View... views) {
        for (View view : views) {
            if (view != null) {
                setRippleBackground(view.getContext(), view);
            }
        }
    }

    public static void setRippleBackground(Context context, View... views) {
        TypedValue value = new TypedValue();
        // If the theme lacks the attribute or it does not resolve to a resource, every view keeps
        // its current background.
        if (!context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
                || value.resourceId == 0) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setBackgroundResource(value.resourceId);
            }
        }
    }
}
