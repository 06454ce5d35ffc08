/*
 * Static helpers that read android.hardware.Camera metadata and the display rotation to pick a
 * camera and compute rotation values. getDisplayRotation turns the window rotation into degrees,
 * and getDisplayOrientation combines degrees with a camera's sensor orientation. Each method that
 * takes a cameraId calls Camera.getCameraInfo, so the id must be one from 0 to
 * getNumberOfCameras()-1, such as a non-negative result of getCameraId.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.belvinor.flying.log.Logger;

public class CameraUtils {
	private final static Logger logger = Logger.getInstance(CameraUtils.class.getName());

	/**
	 * 获取GL渲染方向
	 * 
	 * @param cameraDisplayOrientation
	 * @param isFrontCamera
	 */
	public static int getGLRenderDirection(final int cameraDisplayOrientation, final boolean isFrontCamera) {

		int result = 0;

		// Front and back differ only at 90 and 270; any value outside the four cases returns 0.
		switch (cameraDisplayOrientation) {
		case 0:
			if (isFrontCamera) {

				result = 3;
			} else {

				result = 3;
			}
			break;
		case 90:
			if (isFrontCamera) {

				result = 2;
			} else {
				result = 0;
			}
			break;
		case 180:
			if (isFrontCamera) {

				result = 1;
			} else {
				result = 1;
			}
			break;
		case 270:
			if (isFrontCamera) {
				result = 0;
			} else {
				result = 2;
			}
			break;
		}
		logger.d("[getGLRenderDirection]result=" + result);
		return result;
	}

	public static int getCameraId(final boolean front) {

		final int numberOfCameras = Camera.getNumberOfCameras();
		final Camera.CameraInfo[] cameraInfo = new Camera.CameraInfo[numberOfCameras];

		// Get the info for each camera.
		for (int i = 0; i < numberOfCameras; i++) {
			cameraInfo[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo[i]);
		}

		int nCamID_Front = -1;
		int nCamID_Back = -1;

		// Keeps the first back-facing id and the first front-facing id, in index order.
		for (int i = 0; i < numberOfCameras; i++) {
			if ((nCamID_Back == -1) && (cameraInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
				nCamID_Back = i;
				}
			else if ((nCamID_Front == -1) && (cameraInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				nCamID_Front = i;				
			}
		}

		int cameraId;

		if ((nCamID_Front != -1) && front) {
			cameraId = nCamID_Front;
			} else if ((nCamID_Back != -1) && !front) {
				cameraId = nCamID_Back;
			} else {
				// Returns -1 when no camera faces the requested way, for example when front is
				// requested on a device with only a back camera.
				cameraId = -1;
		}

		return cameraId;
	}

	public static int getDisplayOrientation(final int degrees, final int cameraId) {

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		logger.d("[getDisplayOrientation]info.orientation == " + info.orientation);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For a front camera the sum is negated mod 360 to offset the mirrored preview. For
			// example, sensor 270 at 0 degrees gives 270, then 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// For a back camera, adding 360 keeps the value non-negative. For example, sensor 90
			// at 270 degrees gives (90-270+360)%360=180.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;

	}

	public static int getDisplayRotation(Activity activity) {

		int result = 0;
		final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		logger.d("[getDisplayRotation]rotation == " + rotation);
		switch (rotation) {
		case Surface.ROTATION_0:
		default:
			result = 0;
			break;
		case Surface.ROTATION_90:
			result = 90;
			break;
		case Surface.ROTATION_180:
			result = 180;
			break;
		case Surface.ROTATION_270:
			result = 270;
			break;
		}
		return result;
	}

	public static int getPictureRotation(final int degrees, final int cameraId) {

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Only the sensor orientation is returned; degrees appears in the log but does not change
		// the result.
		int result = info.orientation % 360;

		logger.d("[getPictureRotation]orientation=" + degrees + ",CameraInfo.orientation=" + info.orientation + ",CameraInfo.facing=" + info.facing + ",result=" + result);

		return result;
	}

}
