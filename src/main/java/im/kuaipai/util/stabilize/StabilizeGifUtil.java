/*
 * Runs a list of bitmaps through OpenCV's two-pass stabilizer and returns the stabilized bitmaps.
 * stabilizeBitmaps builds an ImageFrameResource, configures an affine RANSAC keypoint motion
 * estimator and a Gaussian motion filter, pulls the frames back out, crops and rescales each one,
 * and then releases the source Mats.
 */
package im.kuaipai.util.stabilize;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_features2d;
import org.bytedeco.javacpp.opencv_videostab;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class StabilizeGifUtil {

    public static void cleanUpFrames(ImageFrameResource imageFrameResource) {
        imageFrameResource.cleanUp();
    }

    public static List<Bitmap> stabilizeBitmaps(List<Bitmap> data, String id) {
        ImageFrameResource imageFrameResource = new ImageFrameResource(data, id);

        opencv_videostab.TwoPassStabilizer stabilizer = new opencv_videostab.TwoPassStabilizer();
        stabilizer.setFrameSource(imageFrameResource);

        // setup motion estimator
        opencv_videostab.MotionEstimatorRansacL2 est = new opencv_videostab.MotionEstimatorRansacL2(opencv_videostab.MM_AFFINE);
        opencv_videostab.RansacParams ransacParams = est.ransacParams();
        ransacParams.size(3);      // minimum number of samples for estimating
        ransacParams.thresh(3);
        ransacParams.eps(0.5f);
        est.setRansacParams(ransacParams);
        est.setMinInlierRatio(0.1f);

        // The stabilizer radius and the Gaussian filter below both smooth over 15 frames on each
        // side; the filter's 4f is its standard deviation.
        stabilizer.setRadius(15);
        // With inclusion correction off, frames are not zoomed to hide empty borders;
        // BORDER_REPLICATE fills them by repeating edge pixels, and the 10-pixel crop below trims
        // part of that fill.
        stabilizer.setCorrectionForInclusion(false);

        stabilizer.setBorderMode(opencv_core.BORDER_REPLICATE);

        opencv_features2d.GFTTDetector detector = opencv_features2d.GFTTDetector.create();
        opencv_videostab.KeypointBasedMotionEstimator estimator = new opencv_videostab.KeypointBasedMotionEstimator(est);
        estimator.setDetector(detector);
        estimator.setOutlierRejector(new opencv_videostab.NullOutlierRejector());
        stabilizer.setMotionStabilizer(new opencv_videostab.GaussianMotionFilter(15, 4f));
        stabilizer.setMotionEstimator(estimator);

        List<Bitmap> bitmaps = new ArrayList<>();

        // Requests data.size() + 1 frames. Because the source starts with a copy of the last
        // bitmap, skipping output 0 leaves one output per input bitmap, and a null frame is simply
        // left out.
        for (int i = 0; i <= data.size(); i++) {
            final AndroidFrameConverter converter2 = new AndroidFrameConverter();
            final OpenCVFrameConverter.ToMat converter1 = new OpenCVFrameConverter.ToMat();
            final opencv_core.Mat mat = stabilizer.nextFrame();
            // the first stabilized frame is skipped
            if (i > 0) {
                if (mat != null) {
                    final Frame frame = converter1.convert(mat);
                    final Bitmap bitmap = converter2.convert(frame);
                    // Example: a 480x360 frame is cropped to 460x340 starting at (10, 10), then
                    // scaled back to 480x360. A frame of 20 pixels or less in either dimension
                    // gives a non-positive crop size, and createBitmap throws.
                    int margin = 10;
                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, margin, margin, bitmap.getWidth() - (margin * 2), bitmap.getHeight() - (margin * 2));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap1, bitmap.getWidth(), bitmap.getHeight(), true);
                    bitmaps.add(scaledBitmap);
                }
            }
        }

        // Runs only after the loop, so if a conversion throws earlier, the source Mats are not
        // released.
        cleanUpFrames(imageFrameResource);
        return bitmaps;
    }
}
