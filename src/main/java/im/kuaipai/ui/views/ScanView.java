/*
 * Draws a scanning overlay: a translucent mask around a fixed frame rectangle, and inside the
 * frame either a result bitmap or an animated scanner with corner brackets, a sweeping gradient
 * line and two hint lines. The animated branch schedules its own delayed redraw of the frame, so
 * the loop continues until a bitmap is present.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

public class ScanView extends View {
	private Paint paint = new Paint();
	private static final int MIDDLE_LINE_WIDTH = DisplayUtil.dip2px(2);
	private static final int MOVE_DISTANCE = DisplayUtil.dip2px(2);
	private int paintColor = getResources().getColor(R.color.base_cyan);
	private int maskColor = getResources().getColor(R.color.black_alpha_normal);
	private int cornerLength = DisplayUtil.dip2px(16);
	/**
	 * Horizontal gradient from transparent at 50dp to the accent color at half the display width;
	 * MIRROR repeats it reversed, so on a 1080px display at density 3 the line fades in from
	 * 150px, peaks at 540px and fades out toward 930px, matching the frame edges.
	 */
	private LinearGradient linearGradient = new LinearGradient(
			DisplayUtil.dip2px(50), 0, DisplayUtil.getDisplayWidth() / 2, 0,
			Color.parseColor("#0044eeee"), paintColor,
			Shader.TileMode.MIRROR);
	/**
	 * Sized from the display rather than the view's own bounds, so it does not follow layout
	 * changes.
	 */
	private Rect frame = new Rect(DisplayUtil.dip2px(50),
			DisplayUtil.dip2px(160), DisplayUtil.getDisplayWidth()
					- DisplayUtil.dip2px(50), DisplayUtil.getDisplayHeight()
					- DisplayUtil.dip2px(220));
	private int slideTop = frame.top;
	private int slideBottom = frame.bottom;
	private Bitmap resultBitmap;
	private static final int TEXT_SIZE = DisplayUtil.sp2px(14);

	public ScanView(Context context) {
		this(context, null);
	}

	public ScanView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(maskColor);
		paint.setShader(null);
		// Four mask bands above, left of, right of and below the frame leave the frame itself
		// uncovered.
		canvas.drawRect(0, 0, width+0, frame.top, paint);
		canvas.drawRect(0, frame.top-0, frame.left, frame.bottom+1, paint);
		canvas.drawRect(frame.right+1, frame.top-0, width+0 , frame.bottom+1,
				paint);
		canvas.drawRect(0, frame.bottom+1, width+0, height+0, paint);

		// With a bitmap present no redraw is scheduled, so the sweep animation stops.
		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setShader(null);
			 canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);

		} else {
			paint.setColor(paintColor);
			paint.setShader(null);
			// top left corner
			canvas.drawRect(frame.left, frame.top, frame.left + cornerLength,
					frame.top + 4, paint);
			canvas.drawRect(frame.left, frame.top, frame.left + 4, frame.top
					+ cornerLength, paint);

			// bottom left corner
			canvas.drawRect(frame.left, frame.bottom - 4, frame.left
					+ cornerLength, frame.bottom, paint);
			canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left
					+ 4, frame.bottom, paint);

			// top right corner
			canvas.drawRect(frame.right - 4, frame.top, frame.right, frame.top
					+ cornerLength, paint);
			canvas.drawRect(frame.right - cornerLength, frame.top, frame.right,
					frame.top + 4, paint);

			// bottom right corner
			canvas.drawRect(frame.right - 4, frame.bottom - cornerLength,
					frame.right, frame.bottom, paint);
			canvas.drawRect(frame.right - cornerLength, frame.bottom - 4,
					frame.right, frame.bottom, paint);

			// Moves the line down each frame and wraps to the top once it reaches the bottom; at
			// density 3 that is 6px per frame.
			slideTop += MOVE_DISTANCE;
			if (slideTop >= frame.bottom) {
				slideTop = frame.top;
			}
			paint.setShader(linearGradient);
			canvas.drawRect(frame.left + 0, slideTop - MIDDLE_LINE_WIDTH / 2 , frame.right
					+ 0, slideTop + MIDDLE_LINE_WIDTH / 2 , paint);
			
			paint.setShader(null);
			paint.setColor(Color.WHITE);
			paint.setTextSize(TEXT_SIZE);
			paint.setTextAlign(Paint.Align.CENTER);
			// Centered on the display width rather than the view width, 20dp and 40dp below the
			// frame.
			canvas.drawText(getResources().getString(R.string.scan_view_hint1),
					DisplayUtil.getDisplayWidth() / 2.0F, frame.bottom
							+ +DisplayUtil.dip2px(20), paint);
			canvas.drawText(getResources().getString(R.string.scan_view_hint2),
					DisplayUtil.getDisplayWidth() / 2.0F, frame.bottom
							+ +DisplayUtil.dip2px(40), paint);
			
			// Repaints only the frame area after 24ms; the mask and hint text outside it are left
			// as already drawn.
			postInvalidateDelayed(24L, frame.left, frame.top, frame.right,
					frame.bottom);
		}
	}

	public void drawResultBitmap() {
	}

	/**
	 * Clearing the bitmap and invalidating brings back the animated scanner on the next draw.
	 */
	public void drawScanView() {
		resultBitmap = null;
		invalidate();
	}

}
