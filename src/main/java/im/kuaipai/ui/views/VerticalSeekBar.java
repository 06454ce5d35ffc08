/*
 * Runs the stock SeekBar on swapped axes: measuring and size changes get width and height
 * exchanged, and onDraw turns the canvas a quarter turn so the horizontal bar shows upright.
 * Touches are handled here rather than by SeekBar, mapping the finger's y position to progress and
 * calling the stored listener.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned upright: the bottom is 0 and the top is the maximum. Drags are reported to the
 * listener as coming from the user.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because onTouchEvent calls the listener itself.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out its track as if horizontal, taking the view's height as the
        // track length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back into the
        // view's real orientation.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turning by -90 degrees and shifting by the height brings the horizontal drawing back
        // into the view, with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    /**
     * Sets the progress and moves the thumb to it, which setProgress alone does not do here.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Passing the current size again makes SeekBar recompute where the thumb sits for the new
        // progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
                // y counts from the top, so it is flipped: max 100, height 400, touch at y 100
                // gives 100 - 25 = 75; the clamp covers drags above or below the view.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                progress = Math.max(0, Math.min(getMax(), progress));
                // Only real changes reach the listener, reported with fromUser true.
                if (progress != getProgress()) {
                    setProgressAndThumb(progress);
                    if (mListener != null) {
                        mListener.onProgressChanged(this, getProgress(), true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }
}
