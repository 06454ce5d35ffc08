package im.kuaipai.component.camera;

/**
 * The views a CameraManager draws the preview into: a plain SurfaceView preview, and the OpenGL
 * view when the preview is rendered through BiuCameraRenderer (null otherwise).
 */
public class CameraViewBean {
    public CameraPreview cameraPreview;
    public BiuCameraView biuCameraView;

    public CameraViewBean(CameraPreview cameraPreview, BiuCameraView biuCameraView) {
        this.cameraPreview = cameraPreview;
        this.biuCameraView = biuCameraView;
    }

    /**
     * A GLSurfaceView must follow its host's resume and pause.
     */
    public void onViewResume() {
        if (biuCameraView != null) {
            biuCameraView.onResume();
        }
    }

    public void onViewPause() {
        if (biuCameraView != null) {
            biuCameraView.onPause();
        }
    }
}
