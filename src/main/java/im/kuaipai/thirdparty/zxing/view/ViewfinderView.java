/*
 * Draws an overlay for a camera preview: a dimmed mask around a fixed scan rectangle, then either
 * a result bitmap inside it or cyan corner brackets, a gradient line stepping down the rectangle
 * and two hint lines below it. The rectangle, colors and gradient are fixed once in the
 * constructor from the display size. While no result bitmap is set, each onDraw schedules a redraw
 * of just the rectangle 24 ms later, which drives the animation; drawResultBitmap ends that loop
 * and drawViewfinder restarts it. Points passed to addPossibleResultPoint are rotated into a
 * second set once per frame, but onDraw does not draw them.
 */
package im.kuaipai.thirdparty.zxing.view;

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

import com.google.zxing.ResultPoint;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial 
 * transparency outside of it, as well as the laser scanner animation.
 *
 */
public final class ViewfinderView extends View {

    /**
     * Thickness of the scan line; half of it is drawn above slideTop and half below.
     */
    private static final int MIDDLE_LINE_WIDTH = DisplayUtil.dip2px(2);
    
    /**
     * Distance the scan line moves down on each frame, so it advances 2 dp every ANIMATION_DELAY
     * milliseconds.
     */
    private static final int MOVE_DISTANCE = DisplayUtil.dip2px(2);

	/**
	 * 刷新界面的时间
	 */
	private static final long ANIMATION_DELAY = 24L;

	/**
	 * 四个边角对应的长度
	 */
	private  int cornerLength ;
	
	/**
	 * 四个边角对应的宽度
	 */
	private  static final int CORNER_WIDTH = 4;
	/**
	 * 字体大小
	 */
	private static final int TEXT_SIZE = DisplayUtil.sp2px(14);
	
	private Paint paint;
	private Bitmap resultBitmap;
	private int maskColor;
	private int paintColor;
	/**
	 * 用于截取的矩形
	 */
	private Rect frame;
	/**
	 * Current y of the scan line's center, advanced in onDraw and wrapped back to frame.top.
	 */
	private int slideTop;
	private int slideBottom;
	private LinearGradient linearGradient;


	public ViewfinderView(Context context) {
	     this(context,null);
	}
	
	public ViewfinderView(Context context, AttributeSet attrs) {
	     this(context,attrs,0);
	}
	
	public ViewfinderView(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	     this.paint = new Paint();
	     this.paint.setAntiAlias(true);
	     this.paintColor = getResources().getColor(R.color.base_cyan);
	     this.maskColor = this.getResources().getColor(R.color.black_alpha_normal);
	     this.cornerLength = DisplayUtil.dip2px(16);
	     // The gradient runs horizontally from the frame's left edge (50 dp) to mid-screen, going
	     // from transparent to paintColor; MIRROR reflects it about mid-screen, so it is
	     // transparent again at width - 50 dp, the frame's right edge, and the line fades out at
	     // both ends.
	     this.linearGradient = new LinearGradient(DisplayUtil.dip2px(50), 0f, DisplayUtil.getDisplayWidth()/2, 0f, 
	    		 Color.parseColor("#0044eeee"), this.paintColor, Shader.TileMode.MIRROR);
	     // The scan rectangle is inset 50 dp from the left and right, 160 dp from the top and 220
	     // dp from the bottom of the display; for example, on a 1080 px wide screen at 3x density,
	     // left is 150 and right is 930.
	     this.frame = new Rect(DisplayUtil.dip2px(50), DisplayUtil.dip2px(160), 
	    		 DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(50), DisplayUtil.getDisplayHeight() - DisplayUtil.dip2px(220));
	     this.slideTop = frame.top;
	     this.slideBottom = frame.bottom;
	     // Created here because the field is declared at the end of the class; onDraw dereferences
	     // it on every live frame.
	     this.possibleResultPoints = new HashSet<ResultPoint>(5);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// 绘制灰色阴影
		paint.setColor(maskColor);
		paint.setShader(null);
		// Four mask bands: above the frame, left of it, right of it and below it. The +1 offsets
		// leave the column at frame.right and the row at frame.bottom unmasked.
		canvas.drawRect(0f, 0f, width, frame.top, paint);
		canvas.drawRect(0f, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0f, frame.bottom + 1, width, height, paint);
		
		if (resultBitmap != null) {
			// 在扫码之后绘制扫码的结果
			paint.setShader(null);
			// The bitmap is drawn at its own size from the frame's top-left corner; it is not
			// scaled to the frame.
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
		} else {
			// 绘制四个角
			paint.setColor(paintColor);
			paint.setShader(null);
			// Each corner is two bars: one cornerLength long and CORNER_WIDTH thick (4 raw pixels,
			// not dp) along the horizontal edge, and one along the vertical edge.
			canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + CORNER_WIDTH, paint);
			canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top + cornerLength, paint);
			canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left + cornerLength, frame.bottom, paint);
			canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + CORNER_WIDTH, frame.bottom, paint);
			canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top + cornerLength, paint);
			canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + CORNER_WIDTH, paint);
			canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - cornerLength, frame.right, frame.bottom, paint);
			canvas.drawRect(frame.right - cornerLength, frame.bottom - CORNER_WIDTH, frame.right, frame.bottom, paint);


			// 绘制中间的扫描移动线
			// 绘制扫描线，每次刷新界面，扫描线往下移动MOVE_DISTANCE
            slideTop += MOVE_DISTANCE;
            // Once the line reaches or passes the bottom edge, it jumps back to the top, so it
            // sweeps the frame in a loop.
            if (slideTop >= frame.bottom) {
                slideTop = frame.top;
            }
			paint.setShader(linearGradient);
			canvas.drawRect(frame.left + 0, slideTop - MIDDLE_LINE_WIDTH / 2, frame.right + 0,
                    slideTop + MIDDLE_LINE_WIDTH / 2, paint);
			paint.setShader(null);
			paint.setColor(Color.WHITE);
			paint.setTextSize(TEXT_SIZE);
			paint.setTextAlign(Paint.Align.CENTER);
			// Both hints are centered on the display width, 20 dp and 40 dp below the frame.
			canvas.drawText(getResources().getString(R.string.scan_view_hint1),
                    DisplayUtil.getDisplayWidth()/2.0f,
					frame.bottom + DisplayUtil.dip2px(20), paint);
			canvas.drawText(getResources().getString(R.string.scan_view_hint2),
                    DisplayUtil.getDisplayWidth()/2.0f,
					frame.bottom + DisplayUtil.dip2px(40), paint);
			
			
			// Rotates the candidate points once per frame: a non-empty current set becomes the
			// "last" set and a fresh set starts collecting; if nothing arrived, the last set is
			// dropped.
			Collection<ResultPoint> currentPossible = possibleResultPoints;
			Collection<ResultPoint> currentLast = lastPossibleResultPoints;
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new HashSet<ResultPoint>(5);
				lastPossibleResultPoints = currentPossible;

			}
			// 只刷新扫描框的内容，其他地方不刷新
			postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
					frame.right, frame.bottom);

		}
	}

	/**
	 * Clears any shown result and triggers a redraw, which restarts the scan-line animation loop.
	 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap instead of the live scanning display.
	 *
	 * @param barcode An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		// A non-null bitmap makes onDraw take the result branch, which posts no further delayed
		// redraws.
		resultBitmap = barcode;
		invalidate();
	}

	/**
	 * Adds to the set for the current frame; since it is a HashSet, points that are equal collapse
	 * into one entry.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}

	private Collection<ResultPoint> possibleResultPoints;
	private Collection<ResultPoint> lastPossibleResultPoints;
}
