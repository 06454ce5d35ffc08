/*
 * Wraps one Camera.Parameters object and applies requested settings only after checking them
 * against what the device reports as supported. The size setters share getOptimalSize, which keeps
 * supported sizes of an exact aspect ratio and picks the one nearest the request. The format and
 * mode setters set a value only if it is in the supported list; otherwise they log a warning and
 * leave the parameter unchanged. Every change lands only on the held Parameters object, so a
 * caller must pass getParameters() to Camera.setParameters for it to take effect.
 */
package im.kuaipai.component.camera;

import android.hardware.Camera;

import com.belvinor.flying.log.Logger;

import im.kuaipai.ui.fragments.CameraFragment;

import java.util.List;

/**
 * 相机参数包装类
 */
public class CameraParametersWrap {
	private final static Logger logger = Logger.getInstance(CameraParametersWrap.class.getName());
	private Camera.Parameters mParameters;

	/**
	 * Rejects null at construction so that no later method needs to check mParameters.
	 */
	public CameraParametersWrap(Camera.Parameters prarameters) {
		if (prarameters == null) {
			throw new IllegalArgumentException("CameraParametersWrap constructor error,parameters is null");
		}
		mParameters = prarameters;
	}

	public Camera.Parameters getParameters() {
		return mParameters;
	}

	/**
	 * 获取合适的Size
	 */
	public void setPreviewSize(int width, int height, CameraFragment.AspectRatio ratio) {
		Camera.Size previewSize = null;
		List<Camera.Size> list = mParameters.getSupportedPreviewSizes();
		if (list != null && list.size() > 0) {
			// Preview uses minBigger false, so the nearest matching size wins even when it is
			// smaller than the request.
			previewSize = getOptimalSize(list, width, height, false, ratio);
		}
		mParameters.setPreviewSize(previewSize.width, previewSize.height);
		logger.d("[setPreviewSize]previewSize，width=" + previewSize.width + ",height=" + previewSize.height);
	}

	/**
	 * 获取合适的Size
	 */
	public void setPictureSize(int width, int height, CameraFragment.AspectRatio ratio) {

		// Pictures use minBigger true: only sizes at least as large as the request in both
		// dimensions are candidates, and the first supported size is the fallback when none
		// qualifies.
		Camera.Size pictureSize = getOptimalSize(mParameters.getSupportedPictureSizes(), width, height, true, ratio);
		mParameters.setPictureSize(pictureSize.width, pictureSize.height);
		logger.d("[setPictureSize]pictureSize，width=" + pictureSize.width + ",height=" + pictureSize.height);
	}

	/**
	 * 获取合适的Size
	 */
	public void setJpegThumbnailSize(int width, int height, CameraFragment.AspectRatio ratio) {

		Camera.Size jpegThumbnailSize = getOptimalSize(mParameters.getSupportedJpegThumbnailSizes(), width, height, false, ratio);
		mParameters.setJpegThumbnailSize(jpegThumbnailSize.width, jpegThumbnailSize.height);
		logger.d("[setJpegThumbnailSize]jpegThumbnailSize，width=" + jpegThumbnailSize.width + ",height=" + jpegThumbnailSize.height);
	}

	/**
	 * 获取合适的Size
	 * 
	 * @param minBigger
	 *            是否size的宽高要大于参数
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> list, int width, int height, boolean minBigger, CameraFragment.AspectRatio ratio) {

		// Any ratio other than the three named values, including null, keeps the 4:3 default.
		int ratioW = 4;
		int ratioH = 3;
		if (ratio == CameraFragment.AspectRatio.AR_3_4) {
			ratioW = 4;
			ratioH = 3;
		} else if (ratio == CameraFragment.AspectRatio.AR_1_1) {
			ratioW = 1;
			ratioH = 1;
		} else if (ratio == CameraFragment.AspectRatio.AR_16_9) {
			ratioW = 16;
			ratioH = 9;
		}

		// This ratio is only logged; the choice below uses the distance, not this ratio.
		float widthHeightRatio = (float) height / width;
		logger.d("[getOptimalSize]List Size=" + list.size() + ",width=" + height + ",height=" + width + ",width/height=" + widthHeightRatio);
		// This is the fallback when no size passes the filters below, so the list must not be
		// empty here.
		Camera.Size result = list.get(0);
		int diffR = Integer.MAX_VALUE;
		for (Camera.Size size : list) {
			// Width and height are compared crosswise: a supported size's width is measured
			// against the height argument and its height against the width. A request of width
			// 720, height 1280 therefore matches a 1280x720 size exactly.
			int diffW = size.width - height;
			int diffH = size.height - width;

			if (minBigger && (diffW < 0 || diffH < 0)) {
				continue;
			}

			// Keeps only sizes whose sides are the ratio times the same whole number. Against
			// 16:9, 1280x720 gives 80 and 80 and passes, while 1280x960 fails because 960 is not a
			// multiple of 9.
			if (size.width % ratioW != 0 || size.height % ratioH != 0 || size.width / ratioW != size.height / ratioH) {
				continue;
			}

			diffW = Math.abs(diffW);
			diffH = Math.abs(diffH);

			// This is the squared distance. For a request of 720x1280, a 1920x1080 size scores
			// 640²+360²=539200, while 1280x720 scores 0.
			int diffRT = diffW * diffW + diffH * diffH;
			float tempWidthHeightRatio = (float) size.width / size.height;
			logger.d("[getOptimalSize]Camera.Size width=" + size.width + ",height=" + size.height + ",diffW=" + diffW + ",diffH=" + diffH + ",width/height=" + tempWidthHeightRatio);
			// With <=, a later size at an equal distance replaces an earlier one, so ties go to
			// the last one in list order.
			if (diffRT <= diffR) {
				diffR = diffRT;
				result = size;
			}
		}
		logger.d("[getOptimalSize]result: w:" + result.width + " h:" + result.height);
		return result;
	}

	public void setPreviewFpsRange(int min, int max) {
	}

	/**
	 * 设置最接近的预览帧率
	 */
	@Deprecated
	public void setPreviewFrameRate(int value) {
		List<Integer> supportedList = mParameters.getSupportedPreviewFrameRates();
		if (supportedList == null) {
			logger.w("[setPreviewFrameRate]SupportedPreviewFrameRates is null");
		} else {
			int diff = Integer.MAX_VALUE;
			int result = 0;
			for (Integer item : supportedList) {
				// The nearest supported rate wins, and strict < keeps the first of two equally
				// near rates. For example, 24 against [15, 30] gives 30, because a distance of 6
				// beats 9.
				if (Math.abs(value - item) < diff) {
					diff = Math.abs(value - item);
					result = item;
				}
			}
			// A result of 0 means the list was empty or held only 0, so the frame rate is left as
			// it was.
			if (result != 0) {
				mParameters.setPreviewFrameRate(result);
			}
		}
	}

	public void setPreviewFormat(final int pixel_format) {

		logger.d("[setPreviewFormat]pixel_format=" + pixel_format);
		List<Integer> supportedList = mParameters.getSupportedPreviewFormats();
		if (supportedList == null) {
			logger.w("[setPreviewFormat]getSupportedPreviewFormats is null");
		} else {
			// The format is applied only on an exact match in the supported list; otherwise the
			// current format stays.
			for (int item : supportedList) {
				if (item == pixel_format) {
					mParameters.setPreviewFormat(pixel_format);
					return;
				}
			}
			logger.w("[setPreviewFormat]PreviewFormat not supported,pixel_format=" + pixel_format);
		}
	}

	public void setPictureFormat(final int pixel_format) {

		logger.d("[setPictureFormat]pixel_format=" + pixel_format);
		List<Integer> supportedList = mParameters.getSupportedPictureFormats();
		if (supportedList == null) {
			logger.w("[setPictureFormat]getSupportedPictureFormats is null");
		} else {
			for (int item : supportedList) {
				if (item == pixel_format) {
					mParameters.setPictureFormat(pixel_format);
					return;
				}
			}
			logger.w("[setPictureFormat]PictureFormat not supported,pixel_format=" + pixel_format);
		}
	}

	public void setSceneMode(final String value) {

		logger.d("[setSceneMode]SceneMode=" + value);
		List<String> supportedList = mParameters.getSupportedSceneModes();
		if (supportedList == null) {
			logger.w("[setFlashMode]getSupportedSceneModes is null");
		} else {
			for (String item : supportedList) {
				// item.equals(value) is never true for a null value, so null leaves the scene mode
				// unchanged; the flash and focus setters follow the same rule.
				if (item.equals(value)) {
					mParameters.setSceneMode(value);
					return;
				}
			}
			logger.w("[setSceneMode]FlashMode not supported,value=" + value);
		}
	}

	public void setFlashMode(final String value) {
		logger.d("[setFlashMode]FlashMode=" + value);
		List<String> supportedList = mParameters.getSupportedFlashModes();
		if (supportedList == null) {
			logger.w("[setFlashMode]supportedFlashModes is null");
		} else {
			for (String item : supportedList) {
				if (item.equals(value)) {
					mParameters.setFlashMode(value);
					return;
				}
			}
			logger.w("[setFlashMode]FlashMode not supported,value=" + value);
		}
	}

	public void setFocusMode(final String value) {

		logger.d("[setFocusMode]FocusMode=" + value);
		List<String> supportedList = mParameters.getSupportedFocusModes();
		if (supportedList == null) {
			logger.w("[setFocusMode]getSupportedFocusModes is null");
		} else {
			for (String item : supportedList) {
				if (item.equals(value)) {
					mParameters.setFocusMode(value);
					return;
				}
			}
			logger.w("[setFocusMode]FocusMode not supported,value=" + value);
		}
	}

	/**
	 * 判断Camera是否支持自动对焦
	 */
	public boolean isFocusAutoSupported() {

		boolean result = false;
		logger.d("[isFocusAutoSupported]");
		List<String> supportedList = mParameters.getSupportedFocusModes();

		if (supportedList == null) {
			logger.w("[isFocusAutoSupported]getSupportedFocusModes is null");
		} else {
			for (String item : supportedList) {
				// Only FOCUS_MODE_AUTO counts, so a device that lists other focus modes but not
				// this one yields false.
				if (item.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean isZoomSupported() {
		return mParameters.isZoomSupported();
	}

	public int getMaxZoom() {
		// Returns 0 instead of reading the camera values when zoom is unsupported; getZoom does
		// the same.
		return mParameters.isZoomSupported() ? mParameters.getMaxZoom() : 0;
	}

	public int getZoom() {
		return mParameters.isZoomSupported() ? mParameters.getZoom() : 0;
	}

	public void setZoom(int value) {
		// Does nothing when zoom is unsupported, and the value is not checked against getMaxZoom.
		if (mParameters.isZoomSupported()) {
			mParameters.setZoom(value);
		}
	}

	public void setJpegQuality(final int quality) {

		mParameters.setJpegQuality(quality);
		logger.d("[setJpegQuality]JpegQuality=" + quality);
	}
}
