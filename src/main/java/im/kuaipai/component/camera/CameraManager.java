/*
 * Wraps an Android Camera behind a preview-flow strategy chosen in the constructor, and adds touch
 * focus, flash, exposure, zoom and timed MediaRecorder video capture on top of it. Opening,
 * preview, switching, zoom and picture taking are forwarded to mIPreViewFlow. Each parameter
 * change reads the camera's current Camera.Parameters, alters them and writes them back. Recording
 * runs prepareRecord, then startRecord, then stopRecord, tracked by isPrepared and isRecording.
 * releaseMediaRecorder hands the camera back and restarts the preview.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belvinor.flying.log.Logger;

import im.kuaipai.commons.helper.AsyncTaskExecutor;
import im.kuaipai.commons.utils.PerformUtil;
import im.kuaipai.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CameraManager {

    private static final Logger logger = Logger.getInstance(CameraManager.class.getName());

	private PerformUtil performUtil = new PerformUtil(CameraManager.class.getName());
	/**
	 * Zero means unset. The setters ignore non-positive input, and prepareRecord replaces
	 * non-positive values with defaults: capture rate 60, bit rate 10000000, frame rate 30 and
	 * duration 5000.
	 */
	private float mCaptureRate = 0.0f;
	private int mVideoBitRate = 0;
	private int mVideoFrameRate = 0;
	/**
	 * Milliseconds: it is passed to MediaRecorder.setMaxDuration and also sets the delay of
	 * record()'s stop timer.
	 */
	private float mDuration;

	private MediaRecorder mMediaRecorder;
	private Size mPreviewSize;
	/**
	 * Set only after MediaRecorder.prepare succeeds; stopRecord clears it so the next recording
	 * builds a fresh recorder.
	 */
	private boolean isPrepared;
	private boolean isRecording;

	private IPreViewFlow mIPreViewFlow;//预览、Camera开启、缩放 都靠它
	private CameraViewBean mCameraViewBean;
	private ICameraControl mCameraControl;
	private Context mContext;

	/**
	 * 构造函数
	 * */
	public CameraManager(@NonNull Activity activity, @NonNull CameraViewBean cameraViewBean, @NonNull ICameraControl cameraControl) {
		super();
		this.mCameraViewBean = cameraViewBean;
		this.mContext = activity.getApplicationContext();
		this.mCameraControl = cameraControl;

		//根据情况返回不同的预览微操策略☛☛
		//BIU不为空
		if ( this.mCameraViewBean.biuCameraView != null ) {
			this.mIPreViewFlow = new BiuPreViewFlow(mContext, this);
		} else {
			this.mIPreViewFlow = new SimplePreViewFlow(mContext, this);
		}

		this.isPrepared = false;
		this.isRecording = false;
	}

	/** Create a file for saving an image (type 1) or video (type 2) */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaFile = null;
		File mediaStorageDir =
				new File(Environment.getExternalStorageDirectory(), "biu");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Biu", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"capturedGif.mp4");
		} else {
			return null;
		}
		return mediaFile;
	}

	//↓↓Camera控制函数开始
	public boolean openCamera(Activity context, boolean isFront) {
		return mIPreViewFlow.openCamera(context, isFront);
	}

	public void reStartPreview() {
		mIPreViewFlow.reStartPreview();
	}
	//↑↑Camera控制函数结束

	//↓↓Camera生命周期函数开始
	public void onResume(Activity context) {
		mIPreViewFlow.onResume(context);
	}

	public void onPause() {
		try {
			mIPreViewFlow.onPause();
		} catch (Exception e) {
			logger.e("[onPause] error", e);
		}
	}

	/**
	 * stopRecord runs before the fields are cleared because it still needs mIPreViewFlow's camera
	 * and mContext to lock the camera and unmute audio.
	 */
	public void free() {
		stopRecord();
		mContext = null;
		mCameraViewBean = null;
		mCameraControl = null;

		if (mIPreViewFlow != null)
			mIPreViewFlow.free();
		mIPreViewFlow = null;
	}
	//↑↑Camera生命周期函数结束

	//↓↓功能相关函数开始
	public void focusOnTouch(float x, float y) {
        logger.d("[focusOnTouch]");
		// x and y are taken in preview-size pixels. The focus square is 300 units, metering is 1.5
		// times that (450), both with the maximum weight 1000, and autoFocus then applies them.
		if ( null != mIPreViewFlow.getCamera() ) {
			try {
				Size mCurSize = this.getResolution();
				Rect focusRect = this.calculateTapArea(x, y, 1f, mCurSize);
				Rect meteringRect = this.calculateTapArea(x, y, 1.5f, mCurSize);
				Camera.Parameters parameters = mIPreViewFlow.getCamera().getParameters();
				if (parameters.getMaxNumFocusAreas() > 0) {
					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(focusRect, 1000));
					parameters.setFocusAreas(focusAreas);
				}
				if (parameters.getMaxNumMeteringAreas() > 0) {
					List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
					meteringAreas.add(new Camera.Area(meteringRect, 1000));
					parameters.setMeteringAreas(meteringAreas);
				}
				mIPreViewFlow.getCamera().setParameters(parameters);
			} catch (Exception e) {
				logger.e("[focusOnTouch]setParameters error", e);
			}
			this.autoFocus(null);
		}
	}

	/**
	 * Maps a tap into the camera area space of -1000 to 1000 on each axis. With a 1280x720
	 * preview, a tap at (640,360) gives centre (0,0) and Rect(-150,-150,150,150). A tap at x=0
	 * gives centre -1000, left is clamped to -1000 and right becomes -700. At x=1280 left is 850
	 * and right is clamped to 1000, a narrower rect.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient, Camera.Size mCurSize) {
		float focusAreaSize = 300;
		int widthArea = Float.valueOf(focusAreaSize * coefficient).intValue();
		int heightArea = widthArea;
		int centerX = (int) (x / mCurSize.width * 2000 - 1000);
		int centerY = (int) (y / mCurSize.height * 2000 - 1000);

		int left = this.clamp(centerX - widthArea / 2, -1000, 1000);
		// Right and bottom are derived from the already-clamped left and top, so a tap at the low
		// edge keeps the full width instead of shrinking.
		int right = this.clamp((left + widthArea), -1000, 1000);
		int top = this.clamp(centerY - heightArea / 2, -1000, 1000);
		int bottom = this.clamp(top + heightArea, -1000, 1000);
		return new Rect(left, top, right, bottom);
	}

	private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	// 获取当前预览尺寸
	private Size getResolution() {
		Camera.Parameters params =  mIPreViewFlow.getCamera().getParameters();
		return params.getPreviewSize();
	}

	/**
	 * Does nothing unless the camera reports auto focus support; it then switches to
	 * FOCUS_MODE_AUTO before starting the scan. The camera's callback forwards the result to cb
	 * and then calls cancelAutoFocus, which releases the focus lock.
	 */
	public final void autoFocus(Camera.AutoFocusCallback cb) {
        logger.d("[autoFocus]");
		if ( null != mIPreViewFlow.getCamera() ) {
			try {
				CameraParametersWrap mCameraParametersWrap =
						new CameraParametersWrap(mIPreViewFlow.getCamera().getParameters());
				if ( mCameraParametersWrap.isFocusAutoSupported() ) {
					setFocusAuto();

					mIPreViewFlow.getCamera().autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success,
												Camera camera) {
							if (cb != null) {
								cb.onAutoFocus(success, camera);
							}
							if (camera != null) {
								camera.cancelAutoFocus();
							}
						}
					});
				}
			} catch (Exception e) {
				logger.e("[autoFocus]autoFocus error", e);
			}
		}
	}

	/**
	 * Unlike openFlash there is no null check; a missing camera surfaces as an exception that the
	 * Throwable catch logs.
	 */
	public void setFocusAuto() {
        logger.d("[setFocusAuto]");
		try {
			CameraParametersWrap mCameraParametersWrap = new CameraParametersWrap(getCamera().getParameters());
			mCameraParametersWrap.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			getCamera().setParameters(mCameraParametersWrap.getParameters());
		} catch (Throwable e) {
			logger.e("[setFocusAuto]setFocusMode(FLASH_MODE_AUTO) error");
		}
	}

	public void setFocusContinuousPicture() {
        logger.d("[setFocusContinuousPicture]");
        try {
			CameraParametersWrap mCameraParametersWrap = new CameraParametersWrap(getCamera().getParameters());
			mCameraParametersWrap.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			getCamera().setParameters(mCameraParametersWrap.getParameters());
		} catch (Throwable e) {
			logger.e("[setAutoFocus]setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE) error");
		}
	}

	/**
	 * Torch mode keeps the LED lit continuously, as needed during preview and recording rather
	 * than only at capture; closeFlash turns it off.
	 */
	public void openFlash() {
        logger.d("[openFlash]");
		if ( null != mIPreViewFlow.getCamera() ) {
			try {
				CameraParametersWrap mCameraParametersWrap = new CameraParametersWrap(mIPreViewFlow.getCamera().getParameters());
				mCameraParametersWrap.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mIPreViewFlow.getCamera().setParameters(mCameraParametersWrap.getParameters());
			} catch (Exception e) {
				logger.e("[openFlash]openFlash error", e);

			}
		}
	}

	public void closeFlash() {
        logger.d("[closeFlash]");
		if ( null != mIPreViewFlow.getCamera() ) {
			try {
				CameraParametersWrap mCameraParametersWrap = new CameraParametersWrap(mIPreViewFlow.getCamera().getParameters());
				mCameraParametersWrap.setFlashMode(Parameters.FLASH_MODE_OFF);
				mIPreViewFlow.getCamera().setParameters(mCameraParametersWrap.getParameters());
			} catch (Exception e) {
				logger.e("[closeFlash]closeFlash error", e);
			}
		}
	}

	public boolean switchCamera(Activity context) {
		return mIPreViewFlow.switchCamera(context);
	}

	public void takePicture() {
		//由mCameraControl.onTakePicture()执行后续的Camera回调
		mIPreViewFlow.takePicture(mCameraControl);
	}

	public void zoomIn() {
        logger.d("[zoomIn]");
		mIPreViewFlow.zoomIn();
	}

	public void zoomOut() {
        logger.d("[zoomOut]");
		mIPreViewFlow.zoomOut();
	}
	//↑↑功能相关函数结束

	//↓↓getter setter开始
	public Camera getCamera() {
		return mIPreViewFlow.getCamera();
	}

	public boolean isCurOpenFront() {
		return this.mIPreViewFlow != null ? this.mIPreViewFlow.isOpenFront() : false;
	}

	public int getDisplayOrientation() {
		// 90 is returned when the flow has been freed.
		return this.mIPreViewFlow != null ? this.mIPreViewFlow.getDisplayOrientation() : 90;
	}

	public CameraViewBean getCameraViewBean() {
		return mCameraViewBean;
	}

	public ICameraControl getCameraControl() {
		return mCameraControl;
	}

	public void setCameraControl(ICameraControl control) {
		mCameraControl = control;
	}

	public Context getContext() {
		return mContext;
	}

	public void setCaptureRate(float captureRate) {
		if (captureRate > 0) {
			this.mCaptureRate = captureRate;
		}
	}

	public void setVideoBitRate(int bitRate) {
		if ( bitRate > 0 ) {
			this.mVideoBitRate = bitRate;
		}
	}

	public void setVideoFrameRate(int frameRate ) {
		if ( frameRate > 0 ) {
			this.mVideoFrameRate = frameRate;
		}
	}

	public void setDuration(float duration) {
		if ( duration > 0 ) {
			this.mDuration = duration;
		}
	}

	private RecordCompleteCallBack mRecordCompleteCallBack;

	public void setRecordCompleteCallBack(RecordCompleteCallBack recordCompleteCallBack) {
		this.mRecordCompleteCallBack = recordCompleteCallBack;
	}

	//↑↑getter setter结束

	public void record() {
		if (!isRecording) {
			AsyncTaskExecutor.execute(mContext, new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					Timer timer = new Timer(true);
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							stopRecord();
						}
					};
					startRecord();
					timer.schedule(task, (long) (mDuration + 200));
					return null;
				}
			});
		}
	}

	/**
	 * System audio is muted for the whole recording. If preparation fails, the half-built recorder
	 * is released and audio is unmuted again, leaving isRecording false.
	 */
	public void startRecord() {
		if (!isRecording) {
			SystemUtil.setMuteAll(this.mContext, true);
			if (isPrepared || prepareRecord()) {
				logger.d("MR.start");
				mMediaRecorder.start();
				isRecording = true;
			}
			else {
				releaseMediaRecorder();
				SystemUtil.setMuteAll(this.mContext, false);
			}
		}
	}

	// 录制完成
	public void stopRecord() {
		if (isRecording) {
			logger.d("MR.stop");
			try {
				mMediaRecorder.stop();
			} catch (IllegalStateException e) {
				logger.e("MediaRecorder failed to stop", e);
			}
			logger.d("MR.stopped");
			releaseMediaRecorder();
			Camera camera = getCamera();
			if (camera != null)
				camera.lock();
			SystemUtil.setMuteAll(this.mContext, false);
			isRecording = false;
			isPrepared = false;
			if (mRecordCompleteCallBack != null)
				mRecordCompleteCallBack.onRecordComplete();
		}
	}

	/**
	 * Read by prepareRecord; when left null the video is recorded at 960x720.
	 */
	public void setVideoSize(Size mPreviewSize) {
		this.mPreviewSize = mPreviewSize;
	}

	/**
	 * Returns true without work when a recorder is already prepared. The steps follow
	 * MediaRecorder's required order: camera first, then source and format, then rate, size and
	 * encoder, then output, then prepare. The camera must be unlocked before setCamera. Each
	 * configuration or prepare failure releases the recorder and returns false.
	 */
	public boolean prepareRecord() {
		performUtil.reset("prepareRecord");
		boolean rval = true;
		if (!isPrepared) {
			mMediaRecorder = new MediaRecorder();
			Camera camera = getCamera();
			// In this branch the newly created recorder is kept; startRecord releases it when it
			// sees false.
			if (camera == null) {
				logger.e("Camera not initialized");
				rval = false;
			} else {
				mMediaRecorder.setOnErrorListener(null);
				mMediaRecorder.setOnInfoListener(new OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what,
							int extra) {
						logger.d("[MR]Info"+what + " " + extra);
					}
				});
				// Unlocking lets MediaRecorder take the camera; releaseMediaRecorder and
				// stopRecord lock it again.
				camera.unlock();
				// Step 1: Unlock and set camera to MediaRecorder
				mMediaRecorder.setCamera(camera);
				// Step 1.5: try to set parameters
				try {
					mMediaRecorder
							.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mMediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					if (mVideoFrameRate <= 0)
						mVideoFrameRate = 30;
					mMediaRecorder.setVideoFrameRate(mVideoFrameRate);

					if ( mPreviewSize != null )
						mMediaRecorder.setVideoSize(mPreviewSize.width, mPreviewSize.height);
					else
						mMediaRecorder
							.setVideoSize(960, 720);

					if ( mVideoBitRate <= 0 )
						mVideoBitRate = 10000000;
					mMediaRecorder.setVideoEncodingBitRate(mVideoBitRate);
					mMediaRecorder
							.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					File outputFile = getOutputMediaFile(2);
					if (outputFile == null) {
						releaseMediaRecorder();
						return false;
					}
					mMediaRecorder.setOutputFile(outputFile.toString());
					// The default is written back into mDuration, so record()'s timer uses the
					// same 5000 ms.
					if ( mDuration <= 0 )
						mDuration = 5000;
					mMediaRecorder.setMaxDuration((int) mDuration);
					if ( mCaptureRate <= 0 )
						this.mCaptureRate = 60f;
					mMediaRecorder.setCaptureRate(mCaptureRate);
				} catch (IllegalStateException e) {
					logger.d("Config MediaRecorder failed", e);
					releaseMediaRecorder();
					return false;
				} catch (IllegalArgumentException e) {
					logger.d("Config Max Duration failed", e);
					releaseMediaRecorder();
					return false;
				}
				performUtil.record("set parameters");
				// Step 2: prepare MR
				try {
					mMediaRecorder.prepare();
					isPrepared = true;
					logger.d("Duration: " + mDuration + "Capture Rate: "
							+ mCaptureRate);
				} catch (IllegalStateException e) {
					logger.d("IllegalStateException preparing MediaRecorder: "
							+ e.getMessage());
					releaseMediaRecorder();
					return false;
				} catch (IOException e) {
					logger.d("IOException preparing MediaRecorder: "
							+ e.getMessage());
					releaseMediaRecorder();
					return false;
				}
				performUtil.record("prepare record");
			}
		}
		return rval;
	}

	/**
	 * reset then release frees the recorder's native resources. The camera is then relocked and
	 * its preview restarted on cameraPreview's surface, because recording takes the camera away
	 * from the preview. A failed restart is only logged.
	 */
	public void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			Camera camera = getCamera();
			if (camera != null) {
				camera.lock();
				try {
					camera.setPreviewDisplay(mCameraViewBean.cameraPreview.getHolder());
					camera.startPreview();
				} catch (Exception e) {
					logger.d("start camera preview failed");
				}
			}
		}
	}

	/**
	 * Progress is clamped to 0 to 100 and mapped linearly with integer division onto the camera's
	 * range. With min -12 and max 12, progress 50 gives -12 + 24*50/100 = 0, and 25 gives -6.
	 */
	public void setExposureCompensation(int progress) {
		if (progress > 100)
			progress = 100;
		if (progress < 0)
			progress = 0;
		try {
			Camera.Parameters params = getCamera().getParameters();
			int max = params.getMaxExposureCompensation();
			int min = params.getMinExposureCompensation();
			int comp = min + (max - min) * progress / 100;
			params.setExposureCompensation(comp);
			getCamera().setParameters(params);
			logger.d("[onProgressChanged]progress=" + progress
					+ ",max=" + max + ",min=" + min + ",compensation=" + comp);
		} catch (Exception e) {
			logger.e("[onProgressChanged]", e);
		}
	}

	/**
	 * Supplied by the owner; takePicture passes it to the preview flow, which delivers captured
	 * JPEG bytes through onTakePicture.
	 */
	public interface ICameraControl {
		//拍照回调
		void onTakePicture(byte[] data, Camera camera);

		//重新设定预览和拍照尺寸
		void updatePreviewAndPictureSize(Camera camera);
	}

	/**
	 * Invoked at the end of stopRecord, after the recorder is released and the flags are reset.
	 */
	public interface RecordCompleteCallBack {
		public void onRecordComplete();
	}

	public void setIsOpenFront(boolean isOpenFront) {
		this.mIPreViewFlow.setOpenFront(isOpenFront);
	}
}
