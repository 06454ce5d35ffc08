// Stand-in for the support RenderScript Allocation (not served): a bitmap's pixels, for a plain-Java script.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A copy of a bitmap's pixels, as ARGB ints row by row, that a plain-Java script reads and writes and copyTo
 * puts back into a bitmap.
 */
public class Allocation {

    private final int width;
    private int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    /**
     * The pixels themselves (not a copy), width * height of them.
     */
    public int[] getPixels() {
        return pixels;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, pixels.length / width);
    }

    public void destroy() {
        pixels = null;
    }
}
