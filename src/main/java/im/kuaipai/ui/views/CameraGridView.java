/*
 * Draws an evenly spaced grid of lines over a background color, taking the cell counts, line color
 * and stroke width from styled attributes and defaulting to three by three.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import im.kuaipai.R;

public class CameraGridView extends View {

    private Paint paint;

    private int mBgColor = Color.TRANSPARENT;
    private int dimenX;
    private int dimenY;
    private int color;
    private float width;

    public CameraGridView(Context context) {
        super(context);

        init(null, 0);
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public CameraGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    /**
     * Reads the grid attributes once and builds the stroke paint that every draw reuses; the
     * TypedArray is recycled only after all the reads.
     */
    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CameraGridView, defStyle, 0);
        // The stroke width default of 2 is in pixels.
        dimenX = a.getInt(R.styleable.CameraGridView_gridDimenX, 3);
        dimenY = a.getInt(R.styleable.CameraGridView_gridDimenY, 3);
        color = a.getColor(R.styleable.CameraGridView_gridLineColor, getContext().getResources().getColor(R.color.white_alpha_normal));
        width = a.getDimension(R.styleable.CameraGridView_gridLineWidth, 2);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        // Integer division: a 1080-pixel width with dimenX 3 gives lines at 360 and 720, and any
        // remainder widens the last cell.
        int wDelta = w / dimenX;
        int hDelta = h / dimenY;

        canvas.drawColor(mBgColor);
        // Starting at 1 and stopping before dimenX draws only the inner lines, with no border.
        for (int i = 1; i < dimenX; i++) {
            canvas.drawLine(wDelta * i, 0, wDelta * i, h, paint);
        }

        for (int i = 1; i < dimenY; i++) {
            canvas.drawLine(0, hDelta * i, w, hDelta * i, paint);
        }
    }

    public int getDimenX() {
        return dimenX;
    }

    /**
     * Values of zero or less are ignored, which keeps the division in onDraw nonzero; nothing here
     * invalidates, so the change shows on the next redraw.
     */
    public void setDimenX(int dimenX) {
        if (dimenX > 0)
            this.dimenX = dimenX;
    }

    public int getDimenY() {
        return dimenY;
    }

    public void setDimenY(int dimenY) {
        if (dimenY > 0)
            this.dimenY = dimenY;
    }

    /**
     * Takes a color int rather than the Drawable of View.setBackground; the color is only painted
     * by onDraw.
     */
    public void setBackground(int mBgColor) {
        this.mBgColor = mBgColor;
    }
}
