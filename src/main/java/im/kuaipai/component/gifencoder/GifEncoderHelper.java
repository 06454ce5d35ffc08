/*
 * Encodes a list of bitmaps into animated GIF bytes held in memory, looping forever, and offers a
 * variant that appends the inner frames in reverse so the animation plays forward and then back.
 */
package im.kuaipai.component.gifencoder;

import android.graphics.Bitmap;

import com.belvinor.flying.log.Logger;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GifEncoderHelper {
    private static final Logger logger = Logger.getInstance(GifEncoderHelper.class.getName());

    /**
     * Returns null when the list is null or when any encoder step throws; the failure is only
     * logged. The interval is the per-frame delay passed straight to the encoder.
     */
    public static byte[] encodeGif(List<Bitmap> bitmaps, int interval) {
        byte[] ret = null;
        if (bitmaps != null) {
            logger.d("[encodeGif]bitmaps size=" + bitmaps.size() + ",interval=" + interval);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                encoder.start(bos);
                encoder.setDelay(interval);
                encoder.setRepeat(0);

                for (Bitmap bitmap : bitmaps) {
                    encoder.addFrame(bitmap);
                }
                encoder.finish();
                ret = bos.toByteArray();
            } catch (Exception e) {
                logger.e("[encodeGif]", e);
            }
        }
        return ret;
    }

    /**
     * 将bitmaps正序串起来再反过来串到0之前,实现来回播放
     * 
     * @param bitmaps
     * @param interval
     * @return
     */
    public static byte[] encodeBiuGif(List<Bitmap> bitmaps, int interval) {
        byte[] ret = null;
        if (bitmaps == null) {
            ret = null;
        } else {
            List<Bitmap> bitmapList = new ArrayList<Bitmap>();
            bitmapList.addAll(bitmaps);
            // Example with frames 0,1,2,3: i runs 2 then 1, giving 0,1,2,3,2,1, so the end frames
            // are not doubled and looping back to 0 stays smooth. With fewer than three frames
            // nothing is appended, and the caller's list is never modified because a copy is
            // extended.
            if (bitmaps.size() >= 3) {
                for (int i = (bitmaps.size() - 2); i > 0; i--) {
                    bitmapList.add(bitmaps.get(i));
                }
            }
            ret = encodeGif(bitmapList, interval);
        }
        return ret;
    }
}
