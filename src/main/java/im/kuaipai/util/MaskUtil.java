/*
 * Builds a new bitmap that blends a mask or second image over a source bitmap, with an integer
 * type choosing the blend. getMaskedBitmap dispatches on it: types 1 and 2 draw through a Canvas
 * with a Porter-Duff mode, types 3 and 4 run a kernel from ScriptC_blend with RenderScript, and
 * any other value falls back to noneBlend. Each public method returns null unless both bitmaps are
 * live, non-empty ARGB_8888 images. The RenderScript paths scale the blend image to the source
 * size, copy the kernel output back before returning, and release the native objects later on a
 * pool thread.
 */
package im.kuaipai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;

import im.kuaipai.rs.ScriptC_blend;

public class MaskUtil {
    private static final Logger logger = Logger.getInstance(MaskUtil.class.getName());

    /**
     * Only types 3 and 4 use context, and only the fallback uses opa; for example, type 7 with opa
     * 128 becomes noneBlend(src, mask, 128).
     */
    public static Bitmap getMaskedBitmap(Context context, Bitmap src, Bitmap mask, int type, int opa) {
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0 || src.getConfig() != Bitmap.Config.ARGB_8888 || mask == null || mask.isRecycled() || mask.getWidth() <= 0 || mask.getHeight() <= 0 || mask.getConfig() != Bitmap.Config.ARGB_8888)
            return null;

        PorterDuffXfermode mode;
        switch (type) {
            case 1:
                mode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                break;

            case 2:
                mode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
                break;

            case 3:
                return rsOverlay(src, mask, context);

            case 4:
                return rsDifference(src, mask, context);

            default:
                return noneBlend(src, mask, opa);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The output takes the source's size and config, so it is ARGB_8888 too; both inputs are
        // only read.
        Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(bmp);

        // The mask is drawn from its full rectangle into the source-sized rectangle, so it is
        // stretched to fit: a 100x50 mask over a 400x400 source is scaled 4x horizontally and 8x
        // vertically.
        Rect dst = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect dst_mask = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        // The source goes down first with no paint, so the mode set on the second draw combines
        // the mask with these pixels.
        canvas.drawBitmap(src, dst, dst, null);

        paint.setXfermode(mode);
        canvas.drawBitmap(mask, dst_mask, dst, paint);

        canvas.save();
        canvas.restore();

        return bmp;
    }

    /**
     * Applies the same input checks as getMaskedBitmap, then passes both bitmaps to
     * BitmapUtils.layeredBitmap with offsets 0, 0, the flag true, 255 and opa, and returns
     * whatever that builds.
     */
    public static Bitmap noneBlend(Bitmap src, Bitmap dst, int opa){
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0 || src.getConfig() != Bitmap.Config.ARGB_8888 || dst == null || dst.isRecycled() || dst.getWidth() <= 0 || dst.getHeight() <= 0 || dst.getConfig() != Bitmap.Config.ARGB_8888)
            return null;

        return BitmapUtils.layeredBitmap(src, dst, 0, 0, true, 255, opa);
    }

    /**
     * Besides the bitmap checks this needs a non-null context, because a new RenderScript instance
     * is created from it on every call.
     */
    public static Bitmap rsOverlay(Bitmap src, Bitmap blend, Context con){
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0 || src.getConfig() != Bitmap.Config.ARGB_8888 || blend == null || blend.isRecycled() || blend.getWidth() <= 0 || blend.getHeight() <= 0 || blend.getConfig() != Bitmap.Config.ARGB_8888 || con == null)
            return null;

        Bitmap bitmapBlended = blend;
        // The blend image is resized to the source's exact dimensions, so the allocation bound as
        // gBlend matches in and out pixel for pixel.
        if (src.getWidth() != blend.getWidth() || src.getHeight() != blend.getHeight())
            bitmapBlended = Bitmap.createScaledBitmap(blend, src.getWidth(), src.getHeight(), true);

        long time = System.currentTimeMillis();
        RenderScript rs = RenderScript.create(con);

        Allocation in = Allocation.createFromBitmap(rs, src);
        Bitmap bitmapRtn = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        final Allocation out = Allocation.createFromBitmap(rs, bitmapRtn);
        final Allocation allocationBlending = Allocation.createFromBitmap(rs, bitmapBlended);
        final ScriptC_blend scriptC_blend = new ScriptC_blend(rs);
        scriptC_blend.set_gBlend(allocationBlending);
        scriptC_blend.forEach_overlay(in, out);
        // The kernel writes into the out allocation, and copying it into bitmapRtn here completes
        // the result before the method returns.
        out.copyTo(bitmapRtn);

        // Only the scaled copy is recycled, never the caller's blend bitmap; the same size test
        // that made the copy decides this.
        if (src.getWidth() != blend.getWidth() || src.getHeight() != blend.getHeight()) BitmapTool.recycle(bitmapBlended);

        time = System.currentTimeMillis() - time;
        logger.d("rsOverlay with time:" + time);

        // Destroying the script, the allocations and the context runs on a pool thread, where
        // rs.finish() first waits for any queued work.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                rs.finish();
                scriptC_blend.destroy();
                in.destroy();
                out.destroy();
                allocationBlending.destroy();
                rs.destroy();
                System.gc();

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return bitmapRtn;
    }

    /**
     * Follows the same steps as rsOverlay (checks, scaling, copy back, deferred cleanup) but runs
     * the kernel's difference pass.
     */
    public static Bitmap rsDifference(Bitmap src, Bitmap blend, Context con){
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0 || src.getConfig() != Bitmap.Config.ARGB_8888 || blend == null || blend.isRecycled() || blend.getWidth() <= 0 || blend.getHeight() <= 0 || blend.getConfig() != Bitmap.Config.ARGB_8888 || con == null)
            return null;

        Bitmap bitmapBlended = blend;
        if (src.getWidth() != blend.getWidth() || src.getHeight() != blend.getHeight())
            bitmapBlended = Bitmap.createScaledBitmap(blend, src.getWidth(), src.getHeight(), true);

        long time = System.currentTimeMillis();
        RenderScript rs = RenderScript.create(con);

        Allocation in = Allocation.createFromBitmap(rs, src);
        Bitmap bitmapRtn = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        final Allocation out = Allocation.createFromBitmap(rs, bitmapRtn);
        final Allocation allocationBlending = Allocation.createFromBitmap(rs, bitmapBlended);
        final ScriptC_blend scriptC_blend = new ScriptC_blend(rs);
        scriptC_blend.set_gBlend(allocationBlending);
        scriptC_blend.forEach_difference(in, out);
        out.copyTo(bitmapRtn);

        if (src.getWidth() != blend.getWidth() || src.getHeight() != blend.getHeight()) BitmapTool.recycle(bitmapBlended);

        time = System.currentTimeMillis() - time;
        logger.d("rsOverlay with time:" + time);

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                rs.finish();
                scriptC_blend.destroy();
                in.destroy();
                out.destroy();
                allocationBlending.destroy();
                rs.destroy();
                System.gc();

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return bitmapRtn;
    }
}
