/*
 * Wraps a list of Android bitmaps as an OpenCV stabilizer frame source: the constructor converts
 * every bitmap to a Mat up front, nextFrame hands them out in a padded order, reset rewinds, and
 * cleanUp releases the native Mats.
 */
package im.kuaipai.util.stabilize;

import android.graphics.Bitmap;

import com.belvinor.flying.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_videostab;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ImageFrameResource extends opencv_videostab.IFrameSource {

    private static final Logger logger = Logger.getInstance("ImageFrameResource");
    private final String id;

    /**
     * Counts nextFrame calls since construction or reset; a frame is returned while it is at most
     * size + 1, so n bitmaps yield n + 2 frames before null.
     */
    private int frameIndex;
    private final List<opencv_core.Mat> mFrames;
    private final int size;

    public ImageFrameResource(final List<Bitmap> data, String id) {
        this.id = id;
        this.frameIndex = 0;
        mFrames = new ArrayList<>();
        size = data.size();
        for (Bitmap bitmap : data) {
            final AndroidFrameConverter converter = new AndroidFrameConverter();
            final opencv_core.Mat mat = new OpenCVFrameConverter.ToMat().convert(converter.convert(bitmap));
            mFrames.add(mat);
        }
    }

    public void cleanUp() {
        for (opencv_core.Mat mat : mFrames) {
            mat.release();
        }
        mFrames.clear();
    }

    // Yields the last frame first and the first frame last, wrapping the sequence by one frame on each side.
    @Override
    public opencv_core.Mat nextFrame() {
        opencv_core.Mat rst = null;
        // For size 3 the calls return frames 2, 0, 1, 2, 0, then null; an empty list throws on the
        // first call because index -1 is requested.
        if ((frameIndex) > size + 1) {
            rst = null;
        } else {
            rst =  (frameIndex) == 0 ? mFrames.get(size-1) : ((frameIndex)==(size+1) ? mFrames.get(0) : mFrames.get(frameIndex -1));
            frameIndex++;
        }

        return rst;
    }

    @Override
    public void reset() {
        frameIndex = 0;
    }
}
