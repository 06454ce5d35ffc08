/*
 * Drives camera preview with the legacy android.hardware.Camera API. Opening follows openCamera,
 * then _openCameraTwice (up to two tries), then _openCamera (pick the camera ID, open it, set
 * display orientation, let the camera control set preview and picture sizes), then initCamera, and
 * after that initCameraView and initCameraGlSurfaceView set up the preview view and its GL surface
 * callback. onResume and onPause release and reopen the camera together with the orientation
 * listener and the view bean; switchCamera toggles between front and back; zoomIn and zoomOut step
 * through a fixed zoom table; takePicture sets the JPEG rotation from the current device
 * orientation. mCamera is shared by every method and is null whenever no camera is open; free
 * releases it and drops the manager references, so the object is not meant to be used again
 * afterwards.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.belvinor.flying.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsPreViewFlow implements IPreViewFlow {

  private static final Logger logger = Logger.getInstance(AbsPreViewFlow.class.getName());
  protected int mCameraId; // 相机cameraId当前使用的相机id（前置、后置）
  protected Camera mCamera;
  /**
   * Tracks device orientation; its reading sets the JPEG rotation when a picture is taken.
   */
  private CameraOrientationListener mOrientationEventListener; // 相机的旋转角度
  /**
   * Screen rotation read from the activity and used to derive mCameraDisplayOrientation.
   */
  protected int mDisplayRotation;
  protected int mCameraDisplayOrientation;
  /**
   * Recomputed just before each picture.
   */
  protected int mPictureRotation;
  /**
   * Four zoom indices from 1 up to the maximum, rebuilt by each initCamera; zoomIn and zoomOut
   * step through them.
   */
  private List<Integer> zoomRadioList = new ArrayList<>();
  protected Context mContext;
  protected CameraManager mCameraManager;
  protected CameraViewBean mCameraViewBean;
  protected CameraManager.ICameraControl mCameraControl;

  protected boolean isCurOpenFront;// 当前是否前置摄像头

  public AbsPreViewFlow(Context context, CameraManager cameraManager) {
    // Keeps the application context so this object does not hold on to the activity.
    this.mContext = context.getApplicationContext();
    this.mOrientationEventListener = new CameraOrientationListener(mContext);
    this.mCameraManager = cameraManager;
    this.mCameraViewBean = mCameraManager.getCameraViewBean();
    this.mCameraControl = mCameraManager.getCameraControl();
  }

  @Override
  public boolean openCamera(Activity activity, boolean isFront) {
    logger.d("[openCamera]isFront=" + isFront);
    long openCameraTime;
    long curTime;

    curTime = System.currentTimeMillis();
    boolean isOpen = _openCameraTwice(activity, isFront);
    openCameraTime = System.currentTimeMillis() - curTime;

    logger.d("open camera: " + openCameraTime);

    // The view and GL surface are set up only after the camera opened.
    if (isOpen) {
      // 设置预览view
      curTime = System.currentTimeMillis();
      initCameraView();
      long initCameraViewTime = System.currentTimeMillis() - curTime;
      logger.d("init camera view: " + initCameraViewTime);

      // 设置预览glsurfaceview回调
      curTime = System.currentTimeMillis();
      initCameraGlSurfaceView();
      long initCameraGlSurfaceViewTime = System.currentTimeMillis() - curTime;
      logger.d("init glsurfaceview: " + initCameraGlSurfaceViewTime);
    }

    return isOpen;
  }

  @Override
  public void reStartPreview() {
    if (mCamera != null) {
      mCamera.startPreview();
    }
  }

  @Override
  public void releaseCamera() {
    logger.d("[releaseCamera]");
    // The preview callback is cleared before stopping, and mCamera is nulled, so a second call
    // does nothing.
    if (mCamera != null) {
      mCamera.setPreviewCallback(null);
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }

  @Override
  public void initCamera() {
    // Each setting is applied with its own setParameters call in its own try, so a value the
    // device rejects only skips that setting. mCamera must already be open.
    CameraParametersWrap parametersWrap = new CameraParametersWrap(mCamera.getParameters());
    // 设置预览格式
    try {
      parametersWrap.setPreviewFormat(ImageFormat.NV21);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Exception e) {
      logger.e("[initCamera]setPreviewFormat(ImageFormat.NV21) error");
    }

    // 设置图片格式
    try {
      parametersWrap.setPictureFormat(ImageFormat.JPEG);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Exception e) {
      logger.e("[initCamera]setPictureFormat(ImageFormat.JPEG) error");
    }

    // 设置图片质量
    try {
      parametersWrap.setJpegQuality(70);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Exception e) {
      logger.e("[initCamera]setJpegQuality(70) error");
    }

    // 设置照相模式
    try {
      parametersWrap.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Exception e) {
      logger.e("[initCamera]setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT) error");
    }
    // 设置是否有闪光灯
    try {
      parametersWrap.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Exception e) {
      logger.e("[initCamera]setFlashMode(Camera.Parameters.FLASH_MODE_OFF) error");
    }
    // 设置为禁音
    try {
      // enableShutterSound exists from API 17; Throwable is caught so a missing method on a device
      // is logged, not thrown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        mCamera.enableShutterSound(false);
      }
    } catch (Throwable e) {
      logger.e("[initCamera]enableShutterSound(false) error");
    }

    // 设置对焦为持续对焦
    try {
      parametersWrap.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      mCamera.setParameters(parametersWrap.getParameters());
    } catch (Throwable e) {
      logger.e("[initCamera]setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE) error");
    }

    try {
      initZoomRadioList(parametersWrap);
    } catch (Exception e) {
      logger.e("[initCamera]initZoomRadioList error");
    }
  }

  /**
   * zoom级别(暂时分三级)
   *
   * @param parametersWrap
   */
  private void initZoomRadioList(CameraParametersWrap parametersWrap) {
    // Integer division: a maximum of 30 gives [1, 10, 20, 30], while a maximum of 2 gives [1, 0,
    // 0, 2].
    int maxZoom = parametersWrap.getMaxZoom();
    zoomRadioList.clear();
    zoomRadioList.add(1);
    zoomRadioList.add(maxZoom / 3);
    zoomRadioList.add(maxZoom / 3 * 2);
    zoomRadioList.add(maxZoom);
  }

  @Override
  public void onResume(Activity activity) {
    logger.d("[onResume]");
    // 重新打开摄像头
    releaseCamera();
    // Reopens the camera facing the same way as before the pause.
    boolean isOpen = openCamera(activity, isCurOpenFront);
    if (isOpen) {
      // The listener and view are resumed only when the camera opened.
      mOrientationEventListener.enable();
      mCameraViewBean.onViewResume();
    }
  }

  @Override
  public void onPause() {
    logger.d("[onPause]");
    releaseCamera();
    mOrientationEventListener.disable();
    mCameraViewBean.onViewPause();
  }

  @Override
  public void free() {
    logger.d("[free]");
    releaseCamera();
    // After these are nulled the object should not be used again.
    this.mContext = null;
    this.mCameraControl = null;
    this.mCameraViewBean = null;
    this.mCameraManager = null;
  }

  /**
   * 设置相机旋转角
   *
   * @param activity
   * @param cameraId
   */
  protected void setDisplayOrientation(Activity activity, int cameraId) {
    // 设置显示角角度
    mDisplayRotation = CameraUtils.getDisplayRotation(activity);
    // Derived from the screen rotation and the camera ID; _openCamera passes it to
    // Camera.setDisplayOrientation.
    mCameraDisplayOrientation = CameraUtils.getDisplayOrientation(mDisplayRotation, cameraId);
    logger.d("[setDisplayOrientation]mDisplayRotation=" + mDisplayRotation + ",mCameraDisplayOrientation=" + mCameraDisplayOrientation);
  }

  @Override
  public int getDisplayOrientation() {
    return mCameraDisplayOrientation;
  }

  @Override
  public boolean switchCamera(Activity activity) {
    if (mCamera != null) {
      mCamera.setPreviewCallback(null);
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }

    boolean openResult = false;
    // The flag is flipped whether or not the open succeeds.
    if (isCurOpenFront) {
      openResult = _openCameraTwice(activity, false);
      isCurOpenFront = false;
    } else {
      openResult = _openCameraTwice(activity, true);
      isCurOpenFront = true;
    }

    if (openResult) {
      initCameraView();
      initCameraGlSurfaceView();
    }

    logger.d("[switchCamera]isCurOpenFront=" + isCurOpenFront);
    return openResult;
  }

  @Override
  public void zoomIn() {
    logger.d("[zoomIn]");
    try {
      if (mCamera != null) {
        CameraParametersWrap parametersWrap = new CameraParametersWrap(mCamera.getParameters());
        if (parametersWrap.isZoomSupported()) {
          int currentZoom = parametersWrap.getZoom();
          // Picks the first entry above the current zoom: with [1, 10, 20, 30] and zoom 10 it sets
          // 20; at 30 nothing changes.
          for (int i = 0; i < zoomRadioList.size(); i++) {
            int zoom = zoomRadioList.get(i);
            if (zoom > currentZoom) {
              logger.d("[zoomIn]zoom=" + zoom);
              parametersWrap.setZoom(zoom);
              mCamera.setParameters(parametersWrap.getParameters());
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      logger.e("[zoomIn]", e);
    }
  }

  @Override
  public void zoomOut() {
    logger.d("[zoomOut]");
    try {
      if (mCamera != null) {
        CameraParametersWrap parametersWrap = new CameraParametersWrap(mCamera.getParameters());
        if (parametersWrap.isZoomSupported()) {
          int currentZoom = parametersWrap.getZoom();
          // Scans from the end for the first entry below the current zoom: with [1, 10, 20, 30]
          // and zoom 20 it sets 10; at 1 nothing changes.
          for (int i = zoomRadioList.size() - 1; i >= 0; i--) {
            int zoom = zoomRadioList.get(i);
            if (zoom < currentZoom) {
              logger.d("[zoomOut]zoom=" + zoom);
              parametersWrap.setZoom(zoom);
              mCamera.setParameters(parametersWrap.getParameters());
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      logger.e("[zoomOut]", e);
    }
  }

  @Override
  public void takePicture(final CameraManager.ICameraControl cameraControl) {
    logger.d("[takePicture]");
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
      // 快门按下的时候onShutter()
      @Override
      public void onShutter() {
      }
    };

    if (null != mCamera) {
      // Both preview callbacks are cleared so no preview frames arrive during capture.
      mCamera.setPreviewCallbackWithBuffer(null);
      mCamera.setPreviewCallback(null);

      // 设置照片角度
      setPictureRotation();

      if (null != mCamera) {
        // Only the JPEG callback is given; raw and postview data are not requested, and the JPEG
        // bytes go straight to the caller's control.
        mCamera.takePicture(shutterCallback, null, null, new Camera.PictureCallback() {
          @Override
          public void onPictureTaken(byte[] data, Camera camera) {
            if (cameraControl != null) {
              cameraControl.onTakePicture(data, camera);
            }
          }
        });
      }
    }
  }

  @Override
  public boolean isOpenFront() {
    return isCurOpenFront;
  }

  @Override
  public void setOpenFront(boolean isCurOpenFront) {
    this.isCurOpenFront = isCurOpenFront;
  }

  // 2次尝试打开摄像头
  private boolean _openCameraTwice(Activity activity, boolean isFront) {
    long curTime;
    // A failed first open is retried once; initCamera runs only after a successful open.
    boolean isOpen = _openCamera(activity, isFront);
    if (!isOpen) {
      isOpen = _openCamera(activity, isFront);
    }
    if (isOpen) {
      curTime = System.currentTimeMillis();
      initCamera(); // 初始化摄像头
      long initTime = System.currentTimeMillis() - curTime;
      logger.d("init camera: " + initTime);
    }
    return isOpen;
  }

  private boolean _openCamera(Activity activity, boolean isFront) {
    boolean isOpen = false;
    try {
      // -1 means no camera facing that way; the method then returns false without throwing.
      mCameraId = CameraUtils.getCameraId(isFront);
      if (-1 != mCameraId) {
        isCurOpenFront = isFront;

        // Order matters: the camera is opened, then its display orientation is computed and
        // applied, then sizes are set on the opened camera.
        mCamera = Camera.open(mCameraId);
        // 设置显示角角度
        setDisplayOrientation(activity, mCameraId);
        // 设置预览旋转角
        mCamera.setDisplayOrientation(mCameraDisplayOrientation);
        logger.d("[_openCamera]setDisplayOrientation,mCameraDisplayOrientation=" + mCameraDisplayOrientation);
        // 设置预览尺寸
        mCameraControl.updatePreviewAndPictureSize(mCamera);
        isOpen = true;
      }
    } catch (Exception e) {
      logger.e("[_openCamera]open Camera error", e);
      // A partly opened camera is released so mCamera is null after any failure.
      if (mCamera != null) {
        mCamera.release();
        mCamera = null;
      }
    }

    return isOpen;
  }

  /**
   * 设置相机照片旋转角
   */
  private void setPictureRotation() {
    // The rotation comes from the listener's latest orientation and the camera ID, and is applied
    // through fresh parameters from the camera.
    mPictureRotation = CameraUtils.getPictureRotation(mOrientationEventListener.getOrientation(), mCameraId);
    Camera.Parameters params = mCamera.getParameters();
    params.setRotation(mPictureRotation);
    mCamera.setParameters(params);
    logger.d("[setPictureRotation]mPictureRotation=" + mPictureRotation);
  }

}
