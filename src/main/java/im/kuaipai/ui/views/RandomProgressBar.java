/*
 * Draws a ring progress arc with a centered percentage label and, while the view is visible,
 * advances the progress by itself once a second from a background timer. The timer thread writes
 * the shared progress field and calls setProgress, which schedules a redraw through
 * postInvalidate; onDraw then caps the shown value at 99 so the ring never reads as finished.
 * Showing the view starts or restarts the simulation; hiding or detaching it cancels the timer.
 * Reattaching restarts the timer only if one was created before and the view is visible.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 环形进度条
 */
public class RandomProgressBar extends View {
    private final Logger logger =
            Logger.getInstance(RandomProgressBar.class.getSimpleName());

    private Paint paint;
    private int progress;
    private int maxValue;
    private int radius;
    private int color;
    private RectF bounds;
    private Random random;
    private Timer timer;

    public RandomProgressBar(Context context) {
        this(context, null);
    }

    public RandomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RandomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read before anything else; a missing max falls back to 100 and a missing
        // starting progress to 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RandomProgressBar);
        maxValue = typedArray.getInteger(R.styleable.RandomProgressBar_rpbMax, 100);
        progress = typedArray.getInteger(R.styleable.RandomProgressBar_rpbProgress, 0);
        typedArray.recycle();

        random = new Random(System.currentTimeMillis());
        paint = new Paint();
        bounds = new RectF();
        color = getResources().getColor(R.color.base_cyan);
    }

    /**
     * The value is always stored, but a redraw is only requested for 0 to 100 while visible;
     * postInvalidate is used because the simulation calls this from the timer thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (progress <= 100 && progress >= 0 && getVisibility() == View.VISIBLE) {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The 3 px subtracted matches the stroke inset in onDraw, so a 100 px wide view gives
        // radius 47 and an arc box from 3 to 97.
        radius = MeasureSpec.getSize(widthMeasureSpec) / 2 - 3;
        // A zero width, as an unspecified measure can give, falls back to a 24 dp circle.
        if (radius <= 0) {
            radius = DisplayUtil.dip2px(24f) - 3;
        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        super.onDraw(canvas);

        // The label and arc stop at 99, even when progress is larger.
        int percentage = progress < 99 ? progress : 99;

        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        bounds.set(3, 3, 2 * radius + 3, 2 * radius + 3);

        // 进度条
        canvas.drawArc(bounds, -90, 360f * (percentage * 1.0f / maxValue), false, paint);

        // Clears the stroke settings so the label is drawn filled rather than outlined.
        paint.reset();

        // 进度文字
        paint.setTextSize(DisplayUtil.sp2px(12f));
        paint.setColor(color);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centers the text's ascent-to-descent box vertically inside the arc bounds; subtracting
        // fontMetrics.top, which is negative, moves from the box top down to the baseline.
        int baseline = (int) (bounds.top + (bounds.bottom - bounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(percentage + "%", (int) bounds.centerX(), baseline, paint);
    }

    /** 每秒随机增加进度，模拟显示进度 **/
    private void startSimulation() {
        // Cancelling first keeps one timer ticking, so repeated visibility changes do not stack
        // timers.
        if (timer != null) {
            timer.cancel();
        }

        // The local copy lets the task cancel its own timer even after the field points to a newer
        // one.
        final Timer current = new Timer();
        timer = current;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Math.abs of a remainder by 8 adds 0 to 7 per tick, so the ring moves unevenly.
                progress += Math.abs(random.nextInt() % 8);
                if (progress <= 99) {
                    setProgress(progress);
                }

                // progress keeps rising past 99 without redrawing. The timer stops once it passes
                // 600.
                if (progress > 600) {
                    cancel();
                    current.cancel();
                }
            }
        }, 0, 1000);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every call with VISIBLE restarts the timer, but progress is not reset, so the count
        // continues from its current value.
        if (visibility == View.VISIBLE) {
            startSimulation();
        } else if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer != null && getVisibility() == View.VISIBLE) {
            startSimulation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }
}
