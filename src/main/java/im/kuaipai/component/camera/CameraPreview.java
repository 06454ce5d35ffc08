/*
 * A SurfaceView that, after its normal drawing in draw and in dispatchDraw, paints a circle in
 * PorterDuff CLEAR mode and erases that area of the canvas. The circle path is built on the first
 * draw and reused after that; init() replaces the path and paint so that the next draw rebuilds
 * them.
 */
package im.kuaipai.component.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView
// 视频预览类，通过getHolder方法持有的SurfaceHolder对象来提供Surface信息。
{
	private SurfaceHolder mHolder;
	private Paint mPaint;
	/**
	 * The circle is built from the first canvas size; a later size change does not rebuild it
	 * unless init() is called.
	 */
	private Path mInnerCircle;

	@SuppressLint("NewApi")
	public CameraPreview(Context context)
	// 通过getHolder得到SurfaceHolder对象，
	// 通过setType设置该surface holder的类型。类型为SURFACE_TYPE_PUSH_BUFFERS。
	{
		super(context);
		mHolder = getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraPreview(Context context, AttributeSet attributeSet)
	// 通过getHolder得到SurfaceHolder对象，
	// 通过setType设置该surface holder的类型。类型为SURFACE_TYPE_PUSH_BUFFERS。
	{
		super(context, attributeSet);
		mHolder = getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		innerDraw(canvas);
	}

	public void init() {
		mInnerCircle = new Path();
		mPaint = new Paint();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		innerDraw(canvas);
	}

	// 以CLEAR模式绘制内切圆，清除该圆形区域
	private void innerDraw(Canvas canvas) {
		if (mInnerCircle == null) {
			mInnerCircle = new Path();
		}
		if (mInnerCircle.isEmpty()) {
			// The radius is half the shorter side and the centre is at (radius, radius), so on a
			// 720x1280 canvas the circle fills the top 720x720 square.
			final int radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;

			mInnerCircle.addCircle(radius, radius, radius, Path.Direction.CW);
		}
		if (mPaint == null) {
			mPaint = new Paint();
		}

		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPath(mInnerCircle, mPaint);
	}
}
