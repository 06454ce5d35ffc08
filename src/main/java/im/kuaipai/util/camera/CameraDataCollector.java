/*
 * Gathers camera frames and reports progress to listeners; subclasses implement collect() and call
 * the protected notifiers as each stage finishes. The listener list and the three stage flags
 * (first frame, CPF, CFEF) are guarded by locking on mListenerList itself. Each notifier copies
 * the list under that lock, then runs each listener callback in its own AsyncTask on the shared
 * thread pool, so callbacks arrive off the calling thread and in no fixed order. prepare() must
 * run before a new capture, since it empties the listener list and resets the flags. The bitmap
 * helpers recycle their input whenever they return a different bitmap.
 */
package im.kuaipai.util.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.other.tool.MeizuTool;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.ui.fragments.GifProcessFragment;
import im.kuaipai.util.PictureCropUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class CameraDataCollector {
	protected Rect mCutRect;
	protected CameraManager mCameraManager;
	private static final Logger logger = Logger.getInstance(CameraDataCollector.class
			.getName());

	protected long mInterval;
	/**
	 * setInterval sets this to interval / 50 with integer division, so 1000 gives 20 and any
	 * interval under 50 gives 0.
	 */
	protected long mStep = 1;

	protected List<CollectorListener> mListenerList = new ArrayList<CollectorListener>();
	protected boolean isFirstFrameComplete = false;
	protected boolean isCPFCollected = false;
	protected boolean isCFEFCollected = false;

	protected List<Long> allFrameKeyList;
	protected List<Bitmap> defaultFrameList;
    /**
     * cancelAsyncTask cancels these tasks with interruption and then empties the list.
     */
    protected List<AsyncTask<Void, Void, Void>> asyncTaskList = new ArrayList<AsyncTask<Void, Void, Void>>();

	public void setInterval(long interval) {
		mInterval = interval;
		mStep = mInterval / 50;

	}

	/**
	 * The manager is stored even when null, and getDisplayOrientation then falls back to 0.
	 */
	public boolean setCameraManager(CameraManager cameraManager) {
		mCameraManager = cameraManager;
		return (mCameraManager != null);
	}

	public void init() {

	}

	public void release() {

	}

	/**
	 * Builds 15 placeholder keys on consecutive milliseconds from now (base 1000 gives 1000 to
	 * 1014). They are copied into the static list in GifProcessFragment only when that list
	 * already exists. Listeners must be added after this call, because it clears them.
	 */
	public void prepare() {

		allFrameKeyList = new ArrayList<Long>();
		long baseTime = System.currentTimeMillis();
		int listSize = 15;
		for (int i = 0; i < listSize; i++) {
			allFrameKeyList.add(baseTime + i);
		}

		if (GifProcessFragment.allFrameKeyList != null) {
			GifProcessFragment.allFrameKeyList.clear();
			GifProcessFragment.allFrameKeyList.addAll(allFrameKeyList);
		}
		clearListener();
		isFirstFrameComplete = false;
		isCFEFCollected = false;
		isCPFCollected = false;
        cancelAsyncTask();
	}

	/**
	 * Duplicates, as judged by equals, are not added again. A listener that arrives after all
	 * three stages are done is not stored at all, and only receives the replayed callbacks below.
	 */
	public void addListener(CollectorListener collectorListener) {
		if (collectorListener == null) {
			return;
		}
		boolean isCPFCollected;
		boolean isCFEFCollected;
		boolean isFirstFrameComplete;
		synchronized (mListenerList) {
			isCPFCollected = this.isCPFCollected;
			isCFEFCollected = this.isCFEFCollected;
			isFirstFrameComplete = this.isFirstFrameComplete;
			// already collect done , not need add
			if (isCPFCollected && isCFEFCollected && isFirstFrameComplete) {
				// do nothing
			} else {
				if (mListenerList == null) {
					mListenerList = new ArrayList<CollectorListener>();
				}
				if (!mListenerList.contains(collectorListener)) {
					mListenerList.add(collectorListener);
				}
			}
		}

		logger.d("addListener: "
				+ collectorListener.getClass().getSimpleName() + " isCPF:"
				+ isCPFCollected + " isCFEF:" + isCFEFCollected + " isFirst:"
				+ isFirstFrameComplete);

		// Stages that are already done are replayed synchronously on the caller's thread, outside
		// the lock, in the order first frame, CPF, CFEF.
		if (isFirstFrameComplete) {
			collectorListener.firstFrameComplete();
		}
		if (isCPFCollected) {
			collectorListener.postCPFCollect();
		}

		if (isCFEFCollected) {
			collectorListener.postCFEFCollect();
		}

	}

	/**
	 * Replaces every registered listener with this one, unless CFEF is already collected. In that
	 * case the listener is only called back, and not stored. Any callbacks run on the caller's
	 * thread while the lock is held.
	 */
	public void setListener(CollectorListener collectorListener) {
		synchronized (mListenerList) {
			// call back immediately
			if (isCPFCollected) {
				collectorListener.postCPFCollect();
			}
			if (isCFEFCollected) {
				collectorListener.postCFEFCollect();
			} else {
				if (mListenerList == null) {
					mListenerList = new ArrayList<CollectorListener>();
				}
				mListenerList.clear();
				mListenerList.add(collectorListener);
			}

		}
	}

	public void clearListener() {
        // cancelAsyncTask also clears the list.
        cancelAsyncTask();
	}

	/**
	 * The rect's values are copied, so later changes to the caller's Rect do not affect mCutRect.
	 */
	public void setCutRect(Rect rect) {
		if (mCutRect == null) {
			mCutRect = new Rect(rect);
		} else {
			mCutRect.set(rect);
		}
	}

	public abstract void collect();

	/**
	 * This is the only notifier that changes a flag: it clears isCPFCollected. The post notifiers
	 * leave the flags alone, so the caller must set the flag first.
	 */
	protected void preCPFCollet() {

		// Dispatch works on this copy, so listeners added or removed during dispatch do not change
		// this round, and the lock is not held while callbacks run.
		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			isCPFCollected = false;
			listenerList.addAll(mListenerList);
		}

		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);

			// These tasks are not recorded in asyncTaskList, so cancelAsyncTask cannot stop a
			// callback that is already queued.
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.preCPFCollect();
					logger.d("preCPFCollet");
					return null;
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	/**
	 * Called after CPF collection ends; the caller must have set isCPFCollected already, so that
	 * late listeners get the replay in addListener.
	 */
	protected void postCPFCollet() {
		logger.d("postCPFCollet in");
		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			listenerList.addAll(mListenerList);
		}

		logger.d("postCPFCollet get");
		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);

			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.postCPFCollect();
					logger.d("postCPFCollet");
					return null;
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	/**
	 * Signals that the first frame is ready; addListener replays this only when
	 * isFirstFrameComplete was set before this call.
	 */
	protected void firstFrameComplete() {
		logger.d("firstFrameComplete in");
		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			listenerList.addAll(mListenerList);
		}
		logger.d("firstFrameComplete get");
		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);

			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.firstFrameComplete();
					logger.d("firstFrameComplete");
					return null;
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * Announces the start of CFEF collection; no flag is touched.
	 */
	protected void preCFEFCollect() {

		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			listenerList.addAll(mListenerList);
		}
		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.preCFEFCollect();
					logger.d("preCFEFCollect");
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * addListener replays this for late listeners only when isCFEFCollected was set beforehand.
	 */
	protected void postCFEFCollect() {
		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			listenerList.addAll(mListenerList);
		}
		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.postCFEFCollect();
					logger.d("postCFEFCollect");
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * Has no flag of its own, so listeners added later never receive it.
	 */
	protected void keyFrameGet() {
		final List<CollectorListener> listenerList = new ArrayList<CollectorListener>();
		synchronized (mListenerList) {
			listenerList.addAll(mListenerList);
		}
		for (int i = 0; i < listenerList.size(); i++) {

			final CollectorListener listener = listenerList.get(i);
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... arg0) {
					listener.keyFrameGet();
					logger.d("keyFrameGet");
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * Listeners must accept calls on thread-pool threads from the notifiers, and on the
	 * registering thread from addListener and setListener.
	 */
	public static interface CollectorListener {
		public void preCPFCollect();

		public void postCPFCollect();

		public void firstFrameComplete();

		public void preCFEFCollect();

		public void postCFEFCollect();

		public void keyFrameGet();
	}

	/**
	 * A do-nothing implementation, so a subclass overrides only the stages it needs.
	 */
	public static class SimpleCollectorListener implements CollectorListener {

		@Override
		public void preCPFCollect() {
		}

		@Override
		public void postCPFCollect() {
		}

		@Override
		public void firstFrameComplete() {

		}

		@Override
		public void preCFEFCollect() {
		}

		@Override
		public void postCFEFCollect() {
		}

		@Override
		public void keyFrameGet() {
		}

	}

	/**
	 * A rotation of 0 returns the same object. If createBitmap throws, the result is null and the
	 * source is left unrecycled.
	 */
	protected Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null) {
			return null;
		}
		if (degrees == 0) {
			return bitmap;
		} else {
			Bitmap rotatedBitmap = null;
			try {
				Matrix m = new Matrix();
				m.postRotate(degrees);
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != rotatedBitmap) {
					BitmapTool.recycle(bitmap);
				}
			} catch (Exception ex) {
				logger.e("[rotateBitmap]error", ex);
			}
			return rotatedBitmap;
		}
	}

	/**
	 * A landscape frame gives a centred square as tall as the frame: 1280x720 crops from x 280 to
	 * a 720x720 result. Otherwise PictureCropUtil supplies left, top, width and height, in the
	 * order that createBitmap takes them.
	 */
	protected Bitmap cutBitmap(final Bitmap bitmap, int gravity, int paddingLeft,
			int paddingTop, int surfaceViewWidth, int surafceViewHeight) {
		if (bitmap == null) {
			return null;
		}
		// Get width and height
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Bitmap result = null;
		if (bitmapWidth > bitmapHeight) {
			result = Bitmap.createBitmap(bitmap,
					(bitmapWidth - bitmapHeight) / 2, 0, bitmapHeight,
					bitmapHeight);
			if (bitmap != result) {
				BitmapTool.recycle(bitmap);
			}
		} else {
			// On Meizu devices, 48 dp is added to the top padding before the crop rect is worked
			// out.
			if (MeizuTool.isMeizu()) {
				paddingTop = paddingTop + DisplayUtil.dip2px(48);
			}

			int[] cutRect = PictureCropUtil.getCutRect(bitmapWidth,
					bitmapHeight, PreferenceUtils.isCameraFlashOpen(), gravity,
					paddingLeft, paddingTop, surfaceViewWidth, surafceViewHeight);

			// Only the vertical position is clamped. With a height of 1000, a top of 700 and a
			// crop height of 400, the top moves to 600, and it never goes below 0.
			if ((cutRect[1] + cutRect[3]) > bitmap.getHeight()) {
				cutRect[1] = bitmap.getHeight() - cutRect[3];
				if (cutRect[1] < 0) {
					cutRect[1] = 0;
				}
			}

			result = Bitmap.createBitmap(bitmap, cutRect[0], cutRect[1],
					cutRect[2], cutRect[3]);
			if (bitmap != result) {
				BitmapTool.recycle(bitmap);
			}
		}
		if (result == null) {
			result = bitmap;
		}
		logger.d("[cutBitmap]after cut,bitmap width=" + result.getWidth()
				+ ",height=" + result.getHeight());
		return result;
	}

	/**
	 * The orientation is negated for the front camera (90 becomes -90). Without a camera manager
	 * the result is 0.
	 */
	protected int getDisplayOrientation(boolean isFrontCamera) {
		int result = 0;
		if (mCameraManager == null) {
			result = 0;
		} else {
			if (isFrontCamera) {
				result = -mCameraManager.getDisplayOrientation();
			} else {
				result = mCameraManager.getDisplayOrientation();
			}
			logger.d("[getDisplayOrientation]"
					+ "cameraDisplayOrientation="
					+ mCameraManager.getDisplayOrientation() + ","
					+ "isFrontCamera=" + isFrontCamera + ",result=" + result);
		}
		return result;
	}

	/**
	 * mCameraManager must be set before this call. The bitmap turns 180 degrees only while the
	 * front camera is open; otherwise the input is returned as it is.
	 */
	protected Bitmap rotateFrontCameraBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		logger.d("[rotateFrontCameraBitmap]");
		Bitmap result = null;
		if (mCameraManager.isCurOpenFront()) {
			result = BitmapTool.rotate180(bitmap);
			if (bitmap != result) {
				BitmapTool.recycle(bitmap);
			}
		}
		if (result == null) {
			result = bitmap;
		}
		return result;

	}

    /**
     * The listeners and all three flags are reset under the lock before the tracked tasks are
     * cancelled.
     */
    public void cancelAsyncTask() {
		synchronized (mListenerList) {
			mListenerList.clear();
			isFirstFrameComplete = false;
			isCFEFCollected = false;
			isCPFCollected = false;
		}
		if (asyncTaskList != null) {
			for (AsyncTask<Void, Void, Void> asyncTask : asyncTaskList) {
				asyncTask.cancel(true);
			}
			asyncTaskList.clear();
		}

	}

	/**
	 * These getters read the flags without the lock, so a call from another thread may see a stale
	 * value.
	 */
	public boolean getIsCPFCollected() {
		return isCPFCollected;
	}

	public boolean getIsCFEFCollected() {
		return isCFEFCollected;
	}

    /**
     * Runs submitted runnables one at a time, in submission order, on the shared pool. Each
     * wrapper schedules the next task in a finally block, so a task that throws does not stall the
     * queue. mActive becomes null once the queue drains, which lets the next execute start it
     * again.
     */
    protected Executor serialExecutor = new Executor() {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    };

}
