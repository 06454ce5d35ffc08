package im.kuaipai.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

/**
 * Display sizes and unit conversions. Works without a Context (static initialisers), falling back
 * to the system metrics until the application context is set.
 */
public class DisplayUtil {

    private static DisplayMetrics getMetrics() {
        Context context = ContextUtil.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

    public static int dip2px(float dp) {
        return (int) (dp * getMetrics().density + 0.5f);
    }

    public static int sp2px(float sp) {
        return (int) (sp * getMetrics().scaledDensity + 0.5f);
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    public static int getDisplayWidth() {
        return getMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return getMetrics().heightPixels;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * The real width of the screen, navigation bar included.
     */
    public static int getRawWidth(Activity activity) {
        return getRealSize(activity).x;
    }

    /**
     * The real height of the screen, navigation bar included.
     */
    public static int getRawHeight(Activity activity) {
        return getRealSize(activity).y;
    }

    /**
     * True when the real screen is larger than the part the app may draw on.
     */
    public static boolean hasNaviBar(Activity activity) {
        Point real = getRealSize(activity);
        Point usable = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(usable);
        return real.x > usable.x || real.y > usable.y;
    }

    private static Point getRealSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
