package im.kuaipai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;

import com.belvinor.flying.bitmap.tool.BitmapTool;

import im.kuaipai.commons.utils.DisplayUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's bitmap helpers. Every method that changes a picture returns a new bitmap and leaves
 * its input as it was.
 */
public class BitmapUtils {

    /**
     * Decodes a camera preview frame of the given size and ImageFormat into an ARGB_8888 bitmap.
     */
    public static Bitmap bytes2Bitmap(byte[] data, Context context, int width, int height, int format) {
        if (format != ImageFormat.NV21) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new YuvImage(data, format, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, out);
            byte[] jpeg = out.toByteArray();
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int yValue = Math.max((data[y * width + x] & 0xff) - 16, 0);
                int uvIndex = uvRow + (x & ~1);
                int v = (data[uvIndex] & 0xff) - 128;
                int u = (data[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * yValue;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /**
     * Cuts a vertical strip of square frames (as stickers are stored) into its frames.
     */
    public static List<Bitmap> cuteGifBitmap(Bitmap strip) {
        if (strip == null || strip.isRecycled() || strip.getWidth() <= 0) {
            return null;
        }
        return stripBitmap(strip, Math.max(1, strip.getHeight() / strip.getWidth()));
    }

    /**
     * Splits a vertical strip into frames of equal height; null when the strip cannot be split.
     */
    public static List<Bitmap> stripBitmap(Bitmap strip, int frames) {
        if (strip == null || strip.isRecycled() || frames <= 0 || strip.getHeight() < frames) {
            return null;
        }
        int frameHeight = strip.getHeight() / frames;
        List<Bitmap> result = new ArrayList<Bitmap>(frames);
        for (int i = 0; i < frames; i++) {
            result.add(Bitmap.createBitmap(strip, 0, i * frameHeight, strip.getWidth(), frameHeight));
        }
        return result;
    }

    /**
     * Decodes the file at a power-of-two sample size that keeps its longer side near the
     * display's longer side.
     */
    public static Bitmap decodeSampledForDisplay(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int target = Math.max(DisplayUtil.getDisplayWidth(), DisplayUtil.getDisplayHeight());
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (target > 0 && longer / (sample * 2) >= target) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the decoded picture upright by the file's EXIF orientation; the unrotated bitmap is
     * recycled when a rotated one replaces it.
     */
    public static Bitmap rotateBitmapInNeeded(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Bitmap rotated = rotate(bitmap, degrees);
        BitmapTool.recycle(bitmap);
        return rotated;
    }

    /**
     * A blurred copy (three box passes, close to a Gaussian of the given radius).
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(1, radius / 3);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, r, true);
            boxBlur(tmp, pixels, w, h, r, false);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int add = in[base + Math.min(i + r + 1, len - 1) * step];
                int sub = in[base + Math.max(i - r, 0) * step];
                sa += (add >>> 24) - (sub >>> 24);
                sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    /**
     * A left-right mirror image.
     */
    public static Bitmap flip(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1, source.getWidth() / 2f, 0);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The source turned by degrees (clockwise) on a canvas just large enough to hold it; always a
     * new bitmap, even for 0 degrees.
     */
    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * A copy of bottom with top drawn over it at (left, top).
     */
    public static Bitmap layeredBitmap(Bitmap bottom, Bitmap top, int left, int topOffset) {
        return layeredBitmap(bottom, top, left, topOffset, false, 255, 255);
    }

    /**
     * A copy of bottom, drawn at bottomAlpha, with top over it at topAlpha (0-255): at (left, top)
     * in its own size, or stretched from there to bottom's far corner when scale is set.
     */
    public static Bitmap layeredBitmap(Bitmap bottom, Bitmap top, int left, int topOffset, boolean scale,
                                       int bottomAlpha, int topAlpha) {
        Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(bottomAlpha);
        canvas.drawBitmap(bottom, 0, 0, paint);
        if (top != null && !top.isRecycled()) {
            paint.setAlpha(topAlpha);
            if (scale) {
                canvas.drawBitmap(top, null, new Rect(left, topOffset, bottom.getWidth(), bottom.getHeight()), paint);
            } else {
                canvas.drawBitmap(top, left, topOffset, paint);
            }
        }
        return result;
    }

    public static void recycle(List<Bitmap> bitmaps) {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                BitmapTool.recycle(bitmap);
            }
        }
    }

    /**
     * Writes the bitmap to path (JPEG for .jpg/.jpeg names, PNG otherwise), creating the folder;
     * recycles it afterwards when asked.
     */
    public static void saveBitmap(Bitmap bitmap, String path, boolean recycle) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String lower = path.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, 100, out);
        } finally {
            out.close();
        }
        if (recycle) {
            BitmapTool.recycle(bitmap);
        }
    }

    /**
     * The largest centred square of the source.
     */
    public static Bitmap squareBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
    }
}
