/*
 * Connects a camera managed by CameraManager to the GL camera view: opening or switching the
 * camera first paints the view with a solid background color. A successful open registers a
 * renderer observer; otherwise initCameraGlSurfaceView creates and initializes the renderer. When
 * the renderer reports its SurfaceTexture, the observer restarts the camera preview onto that
 * texture and after 200 ms makes the view's background transparent. If that setup throws, the
 * camera is released.
 */
package im.kuaipai.component.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;

public class BiuPreViewFlow extends AbsPreViewFlow {
    protected static final Logger logger = Logger.getInstance(BiuPreViewFlow.class.getName());

    // 创建并设置Camera SurfaceTexture observer
    private RendererObserver mObserverRenderer = new RendererObserver();

    public BiuPreViewFlow(Context mContext, CameraManager mCameraManager) {
        super(mContext, mCameraManager);
    }

    @Override
    public boolean openCamera(Activity activity, boolean isFront) {
        logger.d("[openCamera] isFront:" + isFront);

        // 打开相机的时候设置cameraview背景色
        mCameraViewBean.biuCameraView.setBackgroundColor(mContext.getResources().getColor(R.color.camera_bg));
        boolean isOpenSuc = super.openCamera(activity, isFront);
        if (isOpenSuc) {
            // Ignored by the view if its renderer has not been created yet.
            mCameraViewBean.biuCameraView.setObserver(mObserverRenderer);
        } else {
            initCameraGlSurfaceView();
        }
        return isOpenSuc;
    }

    @Override
    public Camera getCamera() {
        return this.mCamera;
    }

    @Override
    public boolean switchCamera(Activity activity) {
        mCameraViewBean.biuCameraView.setBackgroundColor(mContext.getResources().getColor(R.color.camera_bg));
        return super.switchCamera(activity);
    }

    @Override
    public void initCameraView() {
        // do nothing
    }

    @Override
    public void initCameraGlSurfaceView() {
        logger.d("[initCameraGlSurfaceView]");

        // createRenderer does nothing on later calls, so this reuses the existing renderer after
        // the first time.
        mCameraViewBean.biuCameraView.createRenderer();
        BiuCameraRenderer mBiuCameraRenderer = mCameraViewBean.biuCameraView.getRenderer();
        if (mBiuCameraRenderer != null) {
            // init
            mBiuCameraRenderer.init(mCameraManager.isCurOpenFront());
            // 【注意】：GlSurfaceView的pause和resume必须！！！
            mCameraViewBean.biuCameraView.onPause();
            // The view is paused and then resumed right after init so its GL thread restarts with
            // the newly initialized renderer.
            mCameraViewBean.biuCameraView.onResume();
        }
    }

    private class RendererObserver implements BiuCameraRenderer.Observer {

        @Override
        public void onSurfaceTextureCreated(SurfaceTexture paramSurfaceTexture) {
            logger.d("[onSurfaceTextureCreated]");
            try {
                // 得到Camera
                Camera camera = mCameraManager.getCamera();
                if (camera != null) {
                    // Preview is stopped before the output texture is changed and restarted
                    // afterward, so frames go to the new SurfaceTexture.
                    camera.stopPreview();

                    // 设置Camera的输出SurfaceTexture
                    camera.setPreviewTexture(paramSurfaceTexture);

                    camera.startPreview();
                } else {
                    logger.e("[onSurfaceTextureCreated]onSurfaceTextureCreated camera == null!!!");
                }

                // 第一次开始预览的时候，需要延迟设置背景色
                Handler mHandler = new Handler(mContext.getMainLooper());
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 设置cameraview背景色透明
                        if (mCameraViewBean != null) {
                            mCameraViewBean.biuCameraView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                }, 200);
            } catch (Exception e) {
                logger.e("[onSurfaceTextureCreated]onSurfaceTextureCreated camera error", e);

                // Release is wrapped in its own try so a failure while releasing is only logged,
                // not propagated.
                try {
                    releaseCamera();
                } catch (Exception e2) {
                    logger.e("[onSurfaceTextureCreated]onSurfaceTextureCreated release camera", e2);
                }
            }

        }

        @Override
        public void onSurfaceTextureChanged(SurfaceTexture paramSurfaceTexture) {
            // Only logs; size changes need no camera action here.
            logger.d("[onSurfaceTextureChanged]");
        }

    }

}
