/*
 * Turns colour strings and alpha values into Android ARGB ints, falling back to a fixed default
 * colour for anything it cannot parse.
 */
package im.kuaipai.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtil {

    private final static int DEFAULT_COLOR = Color.parseColor("#44eeee");

    /**
     * Accepts 6 or 8 hex digits without '#', or 7 or 9 characters starting with '#'; empty input,
     * other lengths or non-hex text return DEFAULT_COLOR.
     */
    public static int parseColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            color = color.trim();
            try {
                if (color.length() == 6 || color.length() == 8) {
                    color = "#" + color;
                    return Color.parseColor(color);
                }

                if ( (color.length() == 9 || color.length() == 7) && color.charAt(0) == '#') {
                    return Color.parseColor(color);
                }
            } catch (IllegalArgumentException e) {

            }
        }
        return DEFAULT_COLOR;
    }

    public static int getColorWithHexAlpha(int color, int alpha) {
        if (alpha < 0)
            alpha = 0;
        if (alpha > 255)
            alpha = 255;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Alpha here is a percentage clamped to 0..100 and scaled to 0..255 with integer division,
     * e.g. 50 gives 127.
     */
    public static int getColorWithAlpha(int color, int alpha) {
        if (alpha < 0)
            alpha = 0;
        if (alpha > 100)
            alpha = 100;
        alpha = alpha * 255 / 100;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }
}
