/*
 * Contract for a camera preview flow: opening, switching and releasing the camera, setting up the
 * preview view, zooming, taking a picture through a CameraManager.ICameraControl callback, and
 * following the activity's onResume and onPause.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.hardware.Camera;

/**
 * 相机Preview流程控制接口
 */
public interface IPreViewFlow {

	public boolean openCamera(Activity activity,boolean useFrontCamera);

	public void initCameraView();
	
	public void initCameraGlSurfaceView();
	
	public void initCamera();
	
	public void releaseCamera();
	
	public boolean switchCamera(Activity activity);

	public void takePicture(CameraManager.ICameraControl callback);

	public int getDisplayOrientation();

	public void zoomIn();

	public void zoomOut();

	public void onResume(Activity activity);

	public void onPause();

	public void reStartPreview();
	
	public void free();
	
	public Camera getCamera();
	
	public void setOpenFront(boolean openFront);
	
	public boolean isOpenFront();
}
