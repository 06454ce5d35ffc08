/*
 * Draws a filled circle, centred and sized by the view's shorter side, beneath the normal centred
 * TextView drawing.
 */
package im.kuaipai.ui.views.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text on a filled circle that fits the view; the circle starts translucent white.
 */
public class CircleTextView extends TextView {
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleTextView(Context context) {
        this(context, null);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
        // ARGB value: white with alpha 0xB3, which is 179 of 255, about 70% opaque.
        mCirclePaint.setColor(0xB3FFFFFF);
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 100x60 view gives a circle of radius 30 centred at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        // The circle is drawn before super.onDraw, so the text paints over it.
        super.onDraw(canvas);
    }
}
