/*
 * A GLSurfaceView set up for OpenGL ES 2 with an RGBA_8888 surface, so it can show a camera
 * preview drawn by a BiuCameraRenderer and turn touches into simple gesture callbacks.
 * createRenderer must run before setObserver or getRenderer return anything useful, and it
 * installs the renderer only once, with frames drawn only when a render is requested. onTouchEvent
 * sends one-finger events to a fling detector, which maps the dominant velocity axis to a slide
 * callback. Events with more fingers go to a scale detector, which reports one zoom in or out per
 * pinch.
 */
package im.kuaipai.component.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import com.belvinor.flying.log.Logger;

/**
 * 
 * <pre>
 * 自定义mCameraGlSurfaceView,专门的opengl渲染的view. 
 * </pre>.
 */
public class BiuCameraView extends GLSurfaceView implements SurfaceHolder.Callback {
	private static final Logger logger = Logger.getInstance(BiuCameraView.class.getName());
	private BiuCameraRenderer mRenderer;//渲染器
	/**
	 * Guards createRenderer, because GLSurfaceView throws IllegalStateException if setRenderer is
	 * called a second time.
	 */
	private boolean hasCreateRenderer = false;

	public BiuCameraView(Context context) {
		this(context, null);
	}

	public BiuCameraView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		//设置opengl es 的版本
		setEGLContextClientVersion(2);
		//使surfaceview 透明
		getHolder().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SurfaceHolder surfaceHolder = getHolder();
		if (surfaceHolder != null) {
			super.surfaceCreated(surfaceHolder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	/**
	 * If createRenderer has not run yet, the observer is dropped without notice, so callers must
	 * create the renderer first.
	 */
	public void setObserver(BiuCameraRenderer.Observer observer) {
		if (mRenderer!=null) {
			mRenderer.setObserver(observer);
		}
	}

	/**
	 * The render mode is set after setRenderer because GLSurfaceView accepts a render mode only
	 * once a renderer exists.
	 */
	public void createRenderer() {
		if (!hasCreateRenderer) {
			this.mRenderer = new BiuCameraRenderer(this);
			super.setRenderer(this.mRenderer);
			//RENDERMODE_WHEN_DIRTY,表示被调用requestRender才会进行刷新
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			hasCreateRenderer = true;
		}
	}

	public BiuCameraRenderer getRenderer() {
		return this.mRenderer;
	}


	/**
	 * Field initializers run after the super constructor, so getContext already returns the view's
	 * context here.
	 */
	private GestureDetector mSimpleGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		/**
		 * 参数解释：
		 * e1：第1个ACTION_DOWN MotionEvent
		 * e2：最后一个ACTION_MOVE MotionEvent
		 * velocityX：X轴上的移动速度，像素/秒
		 * velocityY：Y轴上的移动速度，像素/秒
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			logger.d("[onFling]e1.x=" + e1.getX() + ",e1.y=" + e1.getY() + ",e2.x=" + e2.getX() + ",e2.y=" + e2.getY() + ",velocityX=" + velocityX + ",velocityY=" + velocityY);

			/**
			 * 水平滑动
			 */
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (e2.getX() > e1.getX()) {//向右滑动
					if (mOnSlideListener != null) {
						return mOnSlideListener.slideRight();
					}
				} else {//向左滑动
					if (mOnSlideListener != null) {
						return mOnSlideListener.slideLeft();
					}
				}

			}

			/**
			 * 竖直滑动
			 */
			if (Math.abs(velocityX) < Math.abs(velocityY)) {
				if (e2.getY() > e1.getY()) {
					if (mOnSlideListener != null) {
						return mOnSlideListener.slideDown();
					}
				} else {
					if (mOnSlideListener != null) {
						return mOnSlideListener.slideUp();
					}
				}
			}


			return false;
		}

	});

	private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		// Per-pinch state, reset in onScaleBegin; startSpan is the finger distance when the pinch
		// began.
		private float startSpan;
		private boolean zoomReported;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float currentSpan = detector.getCurrentSpan();
			logger.d("[onScale]currentSpan=" + currentSpan);

			// Only the first nonzero change in span is reported. With startSpan 200 and
			// currentSpan 230, zoomIn fires once, and later onScale calls in the same pinch return
			// false; a span still equal to 200 keeps waiting.
			if (!zoomReported) {
				if (currentSpan - startSpan > 0) {
					zoomReported = true;

					if (mOnMultiTouchListener != null) {
						return mOnMultiTouchListener.zoomIn();
					}

				}
				if (currentSpan - startSpan < 0) {
					zoomReported = true;
					if (mOnMultiTouchListener != null) {
						return mOnMultiTouchListener.zoomOut();
					}
				}
			}

			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			zoomReported = false;
			startSpan = detector.getCurrentSpan();
			logger.d("[onScaleBegin]startSpan=" + startSpan);
			// Returning true makes the detector keep delivering onScale for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	});



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		logger.d("[onTouchEvent]");
		// A pinch's events go to the scale detector only while two or more pointers are down, so
		// the fling detector never sees them.
		boolean unhandled;

		// 单点交给滑动手势，多点交给缩放手势
		if (event.getPointerCount() == 1) {
			// unhandled is true when the detector did not handle the event, and then the parent
			// handles it.
			unhandled = !mSimpleGestureDetector.onTouchEvent(event);
		} else {
			unhandled = !mScaleGestureDetector.onTouchEvent(event);

		}

		if (unhandled) {
			// Unhandled events fall back to the View's own handling, but ACTION_DOWN is always
			// claimed so the rest of the gesture still reaches this view.
			return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
		}
		return true;
	}


	private OnSlideListener mOnSlideListener;

	public void setOnSlideListener(OnSlideListener mOnSlideListener) {
		this.mOnSlideListener = mOnSlideListener;
	}

	private OnMultiTouchListener mOnMultiTouchListener;

	public void setOnMultiTouchListener(OnMultiTouchListener mOnMultiTouchListener) {
		this.mOnMultiTouchListener = mOnMultiTouchListener;
	}

	/**
	 * Every default returns false, so subclasses override only the directions they need, and an
	 * unhandled slide falls through to super.onTouchEvent.
	 */
	public static class OnSlideListener {

		public boolean slideLeft() {
			return false;
		}

		public boolean slideRight() {
			return false;
		}

		public boolean slideUp() {
			return false;
		}

		public boolean slideDown() {
			return false;
		}
	}

	public static class OnMultiTouchListener {
		public boolean zoomIn() {
			return false;
		}

		public boolean zoomOut() {
			return false;
		}

	}

}
