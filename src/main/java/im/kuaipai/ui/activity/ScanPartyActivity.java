/*
 * Opens the camera in onResume and releases it in onPause, and starts the preview once both the
 * camera and the surface exist. Preview frames are decoded one at a time off the main thread. The
 * first text decoded is reduced to a party id and sent as a QR invite. A successful join opens the
 * party, while a refusal or an error finishes the screen. The preview callback and the decode
 * subscriber share mDecoding and mScanned, which keep decoding to one frame at a time and the join
 * to a single attempt.
 */
package im.kuaipai.ui.activity;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.util.SchedulersCompat;

import java.io.IOException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Scans a party QR code (the party's share URL, as QrcodePartyActivity draws it) from the camera
 * preview under ScanView, joins the party and opens it.
 */
public class ScanPartyActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while paused or when opening failed, and every use checks for that.
     */
    private Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. startPreview needs it together with
     * mCamera.
     */
    private SurfaceHolder mHolder;
    /**
     * One frame is decoded at a time; frames that arrive meanwhile are dropped.
     */
    private boolean mDecoding = false;
    /**
     * Set by the first decoded text and never cleared. Later frames and late decode results
     * therefore cannot start a second join.
     */
    private boolean mScanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_party);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A decode cut off by the lifecycle binding never reaches its callbacks to reset the flag.
        // Clearing it here lets frames be decoded again after a resume.
        mDecoding = false;
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and it
            // returns null on a device without a back-facing camera. Both cases end in the toast
            // below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            logger.e("[onResume]open camera", e);
            mCamera = null;
        }
        if (mCamera == null) {
            ToastUtil.showToast(R.string.camera_open_fail_text);
            finish();
            return;
        }
        // This only rotates the on-screen preview for portrait. The bytes handed to onPreviewFrame
        // stay in the sensor's orientation.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        // The surface may not exist yet. In that case surfaceCreated starts the preview later.
        startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is removed before release so that no frame is delivered for a released
        // camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated. Whichever of the two runs second finds
        // both pieces ready and starts the preview.
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                logger.e("[startPreview]", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        // The preview must stop before the surface it draws on goes away.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding || mScanned) {
            return;
        }
        mDecoding = true;
        // The size is read for each frame because decode needs the frame's dimensions to locate
        // its luminance plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        Observable.just(data)
                .map(new Func1<byte[], String>() {
                    @Override
                    public String call(byte[] frame) {
                        return decode(frame, width, height);
                    }
                })
                .compose(this.<String>bindToLifecycle())
                .compose(SchedulersCompat.<String>applyIoSchedulers())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String text) {
                        // The flag is reset on every result, found or not, so the next frame can
                        // be decoded.
                        mDecoding = false;
                        // mScanned is checked again so that the join still happens only once even
                        // if two decodes were in flight.
                        if (text != null && !mScanned) {
                            mScanned = true;
                            joinParty(partyIdOf(text));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error also frees the way for the next frame.
                        mDecoding = false;
                    }
                });
    }

    /**
     * The QR text of an NV21 preview frame (its luminance plane), or null when it holds none.
     */
    static String decode(byte[] frame, int width, int height) {
        // The whole frame is the crop rectangle and it is not mirrored. Only the first
        // width*height bytes, the Y plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0,
                width, height, false);
        try {
            // HybridBinarizer turns luminance into black and white. A frame with no readable code
            // makes the reader throw a ReaderException, which turns into null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * A share URL ends with the party id; a bare id is taken as it is.
     */
    static String partyIdOf(String text) {
        // A path ending in /p/42 gives "42". A bare "42" parses as a relative path whose last
        // segment is also "42". The fallback covers text with no path segment.
        String id = Uri.parse(text.trim()).getLastPathSegment();
        return id == null ? text.trim() : id;
    }

    private void joinParty(final String partyId) {
        getDataLayer().getPartyManager().qrcodeInviteAction(partyId)
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean joined) {
                        // A false answer closes the scanner without opening anything.
                        if (joined) {
                            startPartyActivity(partyId);
                        } else {
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The server's message has been shown already.
                        finish();
                    }
                });
    }
}
