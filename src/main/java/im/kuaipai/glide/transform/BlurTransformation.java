/*
 * Blurs each bitmap Glide loads. The context is held weakly so a pending load does not keep it
 * alive; once that context has been collected, the input bitmap passes through unblurred.
 */
package im.kuaipai.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import im.kuaipai.util.BitmapUtils;

import java.lang.ref.WeakReference;

public class BlurTransformation extends BitmapTransformation {

    private WeakReference<Context> mWeakReferenceContext;

    public BlurTransformation(Context context) {
        super(context);
        mWeakReferenceContext = new WeakReference<>(context);
    }

    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (mWeakReferenceContext == null || mWeakReferenceContext.get() == null) {
            return toTransform;
        } else {
            // The blur runs on a mutable ARGB_8888 copy, so toTransform itself is never altered;
            // the pool argument is not used.
            Bitmap bitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);
            return BitmapUtils.fastblur(mWeakReferenceContext.get(), bitmap, 10);
        }
    }

    /**
     * Glide keys cached results by this id, so every instance shares the same cached output.
     */
    @Override public String getId() {
        return "blur";
    }
}
