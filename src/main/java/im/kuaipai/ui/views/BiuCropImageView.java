/*
 * Drags and pinches change one Matrix that maps the bitmap onto the view, and applyMatrix clamps
 * it after every change so the image still covers mFrame. resetFrame recomputes the frame and the
 * starting matrix whenever the view size, the bitmap or the output size changes, and waits until
 * the view has a size. cropBitmap inverts the matrix to find the bitmap pixels under the frame and
 * draws them into a new bitmap of the output size; getCroppedImage encodes that as JPEG and
 * saveCroppedIamge writes those bytes to a file.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.belvinor.flying.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image under a centred crop frame of the output's aspect ratio. The image can be dragged
 * and pinched but always covers the frame; the part under the frame is the crop, scaled to the
 * output size set by setOutput.
 */
public class BiuCropImageView extends ImageView {
    private static final Logger logger = Logger.getInstance(BiuCropImageView.class.getSimpleName());

    /**
     * Output size in pixels of the crop; its ratio also sets the frame's shape, so the defaults
     * give a square frame.
     */
    private int mOutputWidth = 720;
    private int mOutputHeight = 720;
    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint();
    private ScaleGestureDetector mScaleDetector;
    /**
     * Last touch position, used to turn each move event into a drag distance.
     */
    private float mLastX, mLastY;

    public BiuCropImageView(Context context) {
        this(context, null);
    }

    public BiuCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BiuCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        // Translucent black drawn over everything outside the frame.
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focal point keeps the spot between the fingers still;
                // applyMatrix then undoes any zoom-out that would uncover the frame.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOutput(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        resetFrame();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        resetFrame();
    }

    /**
     * Lets go of the image; the caller owns and recycles the bitmap.
     */
    public void clear() {
        mBitmap = null;
        // Calling the super method skips the override, so resetFrame does not run for the empty
        // image.
        super.setImageBitmap(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /**
     * The frame is the largest rectangle of the output ratio inside the view, less a small margin;
     * the image starts scaled to cover it, centred.
     */
    private void resetFrame() {
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is 0 and the frame stays empty; onSizeChanged calls back here
        // once the size is known.
        if (w == 0 || h == 0) {
            return;
        }
        float margin = w / 20f;
        // E.g. a 1080x1920 view with a 720x720 output: margin 54, scale = min(972/720, 1812/720) =
        // 1.35, so the frame is 972x972 at (54,474)-(1026,1446).
        float scale = Math.min((w - 2 * margin) / mOutputWidth, (h - 2 * margin) / mOutputHeight);
        float frameW = mOutputWidth * scale;
        float frameH = mOutputHeight * scale;
        mFrame.set((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2);
        if (mBitmap != null) {
            // Taking the larger ratio makes the short side fill the frame: a 2000x1000 bitmap in a
            // 972 px frame gets max(0.486, 0.972) = 0.972 and shows as 1944x972.
            float cover = Math.max(frameW / mBitmap.getWidth(), frameH / mBitmap.getHeight());
            mMatrix.setScale(cover, cover);
            // Centres the scaled image in the view, which is also the frame's centre.
            mMatrix.postTranslate((w - mBitmap.getWidth() * cover) / 2, (h - mBitmap.getHeight() * cover) / 2);
            applyMatrix();
        }
        invalidate();
    }

    /**
     * Keeps the image covering the frame: scales it up if it became smaller, then moves it back
     * over the frame's edges.
     */
    private void applyMatrix() {
        if (mBitmap == null) {
            return;
        }
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(image);
        // grow above 1 means the image is narrower or shorter than the frame; scaling about the
        // frame centre by that factor brings the short side back to the frame's size.
        float grow = Math.max(mFrame.width() / image.width(), mFrame.height() / image.height());
        if (grow > 1) {
            mMatrix.postScale(grow, grow, mFrame.centerX(), mFrame.centerY());
            // The on-screen rect is mapped again so the edge checks below see the grown image.
            image.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(image);
        }
        float dx = 0, dy = 0;
        // The image is now at least as large as the frame, so on each axis at most one edge can
        // lie inside the frame and one shift per axis is enough.
        if (image.left > mFrame.left) {
            dx = mFrame.left - image.left;
        } else if (image.right < mFrame.right) {
            dx = mFrame.right - image.right;
        }
        if (image.top > mFrame.top) {
            dy = mFrame.top - image.top;
        } else if (image.bottom < mFrame.bottom) {
            dy = mFrame.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        // Every event goes to the detector first so a pinch is tracked even when the switch below
        // ignores the event.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The image moves only with one finger and no pinch running; the last position is
                // still updated so a drag resumed after a pinch does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen moves the image from here on.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // If the lifted pointer is index 0 the remaining one is index 1; otherwise index 0
                // is still down.
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No shade or frame is drawn until resetFrame has set a frame.
        if (mFrame.isEmpty()) {
            return;
        }
        // Full-width bands above and below the frame plus two side pieces between them cover
        // everything outside the frame without overlapping.
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mShadePaint);
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    private Bitmap cropBitmap() {
        if (mBitmap == null || mBitmap.isRecycled() || mFrame.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        // A matrix with zero scale cannot be inverted, and then no crop is made.
        if (!mMatrix.invert(inverse)) {
            return null;
        }
        RectF src = new RectF(mFrame);
        // The inverse maps the frame back into bitmap pixels, e.g. a 972 px frame at scale 0.972
        // spans 1000 bitmap pixels.
        inverse.mapRect(src);
        Rect srcRect = new Rect(Math.round(src.left), Math.round(src.top), Math.round(src.right), Math.round(src.bottom));
        // Rounding can step just past the bitmap's edge, so the rect is clipped to the bitmap;
        // false means they do not overlap at all.
        if (!srcRect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Drawing into an output-sized rect scales the source, e.g. 1000 px down to 720, and the
        // filter flag smooths that scaling.
        canvas.drawBitmap(mBitmap, srcRect, new Rect(0, 0, mOutputWidth, mOutputHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * The crop as JPEG bytes, or null when there is no image.
     */
    public byte[] getCroppedImage() {
        Bitmap cropped = cropBitmap();
        if (cropped == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; the crop bitmap is recycled right away because only the bytes are
        // returned.
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        cropped.recycle();
        return out.toByteArray();
    }

    /**
     * Writes the crop as a JPEG file; false when there is no image or the file cannot be written.
     */
    public boolean saveCroppedIamge(String path) {
        byte[] data = getCroppedImage();
        if (data == null || path == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // Creates the file, or truncates an existing one, at path.
            out = new FileOutputStream(path);
            out.write(data);
            return true;
        } catch (IOException e) {
            logger.e("save cropped image failed", e);
            return false;
        } finally {
            // The stream is closed on success and failure alike; a close error is only logged and
            // does not change the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.e("close failed", e);
                }
            }
        }
    }
}
