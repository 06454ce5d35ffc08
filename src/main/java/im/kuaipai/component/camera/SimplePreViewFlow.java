/*
 * Runs the camera preview on the SurfaceView held in mCameraViewBean, using the camera and view
 * fields inherited from AbsPreViewFlow. initCameraView registers this object as the holder's
 * callback and starts the preview at once. surfaceCreated starts the preview again when the
 * surface appears, and surfaceChanged stops it and restarts it on the cached holder.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.belvinor.flying.log.Logger;

import java.io.IOException;

/**
 * 基于SurfaceView的相机预览流程
 */
public class SimplePreViewFlow extends AbsPreViewFlow implements SurfaceHolder.Callback {
	protected final static Logger logger = Logger.getInstance(SimplePreViewFlow.class.getSimpleName());
	/**
	 * Cached in the constructor only when the bean and its preview exist, and surfaceChanged uses
	 * it without a check.
	 */
	private SurfaceHolder mHolder;

	public SimplePreViewFlow(Context context,CameraManager manager) {
		super(context,manager);
		if (mCameraViewBean!=null&&mCameraViewBean.cameraPreview!=null) {
			mHolder=mCameraViewBean.cameraPreview.getHolder();
		}
	}

	@Override
	public void initCameraView() {
		// mCamera must already be open, because it is used right away with no null check.
		mCameraViewBean.cameraPreview.getHolder().addCallback(this);
		logger.d("SimplePreViewFlow surfaceCreated");
		try {
			mCamera.setPreviewDisplay(mCameraViewBean.cameraPreview.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			logger.d("Error setting camera preview: ", e);
		}
	}

	@Override
	public void initCameraGlSurfaceView() {

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		logger.d("SimplePreViewFlow surfaceCreated");
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			logger.d("Error setting camera preview: ", e);
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.
		logger.d("SimplePreViewFlow surfaceChanged");
		if (mHolder.getSurface() == null) {
			return;
		}
		// stop preview before making changes
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			logger.d("Error starting camera preview: ", e);
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Only logs; the camera is neither stopped nor released here.
		logger.d("SimplePreViewFlow surfaceDestroyed");
	}

	@Override
	public Camera getCamera() {
		return mCamera;
	}
	
	@Override
	public void onResume(Activity activity) {
		logger.d("SimplePreViewFlow onResume");
		super.onResume(activity);
	}
	
	

	
	
}
