/*
 * Runs the camera screen that captures a burst of frames when the camera view is tapped. The
 * camera is opened in onCreateView only if the permission request with code 25 reports success;
 * otherwise it is opened later when the PermissionGranted event with that code arrives over
 * EventBus. Each tap hands the collector a cut rectangle and starts collection, and the collector
 * calls back into mCollectorListener. When collection finishes, type 1 opens the GIF preview
 * activity with the party, and type 2 dismisses the parent HiPartyCameraDialog. The flip and flash
 * buttons change mIsFlip and mIsFlashOpen, and setDisplay turns that pair into background colours
 * and flash state.
 */
package im.kuaipai.ui.fragments;

import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvinor.live.top.dto.party.Party;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.HeaderUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.camera.BiuCameraView;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.component.camera.CameraParametersWrap;
import im.kuaipai.component.camera.CameraPreview;
import im.kuaipai.component.camera.CameraViewBean;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.ui.activity.HPCreationGifPreviewActivity;
import im.kuaipai.ui.activity.HPTextTimelinePublishActivity;
import im.kuaipai.ui.dialog.HiPartyCameraDialog;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.camera.CameraDataCollector;
import im.kuaipai.util.camera.HiPartyImageCollector;

public class HPCreationCameraFragment extends BaseFragment{
    private View mFragmentView;
    private CameraPreview mCameraPreview;
    private CameraManager mCameraManager;
    private BiuCameraView mBiuCameraView;
    private CameraDataCollector mCameraDataCollector;
    private ImageView mFlipBtn,mFlashBtn,mTextBtn;
    private RelativeLayout mFragmentLayout;
    private RelativeLayout mKeyIndicator;
    private Party mParty;
    // 1: party creation camera, 2: timeline camera inside HiPartyCameraDialog
    private int mType = 1;
    /**
     * Starts from the stored preference and is passed to openCamera; each switch toggles it and
     * saves it, so the next opening starts on the same camera.
     */
    private boolean mIsFlip = false;
    /**
     * Reset to false on every camera switch, so a newly switched camera always starts with flash
     * and white screen off.
     */
    private boolean mIsFlashOpen = false;

    /**
     * Created with the fragment on the UI thread, so keyFrameGet's view changes run on that thread
     * whichever thread calls the listener.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept in a field so takeGifImmediate can detach it during a capture and postCPFCollect can
     * attach the same instance again.
     */
    private View.OnClickListener mCameraViewClickListener = ClickUtil.onClickListenerWrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takeGifImmediate();
        }
    });
    private CameraDataCollector.CollectorListener mCollectorListener = new CameraDataCollector.SimpleCollectorListener(){
        @Override
        public void postCPFCollect() {
            // Reattaching the listener is what allows the next capture; until this runs, taps on
            // the camera view do nothing.
            mBiuCameraView.setOnClickListener(mCameraViewClickListener);
            if(mType == 1) {
                Bundle args = new Bundle();
                // The whole Party goes under "KEY_PARTY_ID", the key the preview fragment's
                // initArgs reads back.
                args.putSerializable("KEY_PARTY_ID", mParty);
                getBaseActivity().startActivity(HPCreationGifPreviewActivity.class, args);
            }
            else if(mType == 2){
                // When the parent is not a HiPartyCameraDialog, nothing is dismissed and the
                // screen stays open.
                Fragment fragment = getParentFragment();
                if(fragment instanceof HiPartyCameraDialog) {
                    ((HiPartyCameraDialog) fragment).dismissAllowingStateLoss();
                }
            }
        }

        @Override
        public void postCFEFCollect() {
        }

        @Override
        public void keyFrameGet() {
            if(mKeyIndicator != null) {
                // briefly flash the key frame indicator
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mKeyIndicator.setVisibility(View.VISIBLE);
                    }
                });
                // Both runnables go to the same handler, so the show always runs before the hide,
                // leaving the indicator visible for about 50 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mKeyIndicator.setVisibility(View.GONE);
                    }
                },50);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so setup and EventBus registration happen once per fragment
        // instance, even if onCreateView is called again.
        if(null==mFragmentView){
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty_creation_camera, container, false);
            initArgs();
            initView(mFragmentView);
            // If the current activity is not a BaseActivity, or the request does not return true,
            // mCameraManager stays null until a matching PermissionGranted event arrives.
            if (ActivityManager.getInstance().currentActivity() instanceof BaseActivity && PermissionUtil.requestCameraPermission((BaseActivity) ActivityManager.getInstance().currentActivity(), 25)) {
                initCamera(mFragmentView);
            }
             EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        // Matches the single registration in onCreateView, so events stop once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Only request code 25, the one used in onCreateView, opens the camera; grants for other codes
     * are ignored.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event){
        switch (event.getRequestCode()){
            case 25:
                initCamera(mFragmentView);
                break;
        }
    }

    /**
     * A denial only shows a toast; the camera stays closed, and takeGifImmediate ignores taps
     * because mCameraManager is null.
     */
    public void onEventMainThread(PermissionEvent.PermissionDenied event){
        switch (event.getRequestCode()){
            case 25:
                ToastUtil.showToast(R.string.permission_explanation_camera);

                break;
        }
    }



    /**
     * Without arguments, or without KEY_CAMERA_TYPE, mType stays 1. mParty stays null when no
     * arguments are given. The "KEY_PARTY_ID" key carries a whole Party; type 2 (inside
     * HiPartyCameraDialog) gets the PartyDetail under "KEY_PARTY_DETAIL".
     */
    private void initArgs(){
        if(getArguments()!= null){
            mType = getArguments().getInt("KEY_CAMERA_TYPE",1);
            mParty = (Party) getArguments().getSerializable(mType == 2 ? "KEY_PARTY_DETAIL" : "KEY_PARTY_ID");
        }
    }

    private void initView(View view){
        mCameraPreview = (CameraPreview) view.findViewById(R.id.camera_preview);
        mBiuCameraView = (BiuCameraView) view.findViewById(R.id.camera_view);
        mFlashBtn = (ImageView)view.findViewById(R.id.flash_btn);
        mFlipBtn = (ImageView)view.findViewById(R.id.flip_btn);
        mTextBtn = (ImageView)view.findViewById(R.id.text_btn);
        mFragmentLayout = (RelativeLayout)view.findViewById(R.id.fragment_layout);
        mKeyIndicator = (RelativeLayout)view.findViewById(R.id.key_indicator);

        mFlipBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyseUtil.onEvent(getBaseActivity(), "PARTY_CAMERA_SWITCH");
                cameraFlipSwitch();
            }
        }));

        mFlashBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyseUtil.onEvent(getBaseActivity(), "PARTY_FLASH_CLICK");
                cameraFlashSwitch();
            }
        }));

        mTextBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTextActivity();
            }
        }));
        mBiuCameraView.setOnClickListener(mCameraViewClickListener);

        // Taps on the background close the screen in the same way a finished capture does in type
        // 2; type 1 finishes the activity instead of opening the preview.
        mFragmentLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mType == 1) {
                    getBaseActivity().finish();
                }
                else if(mType == 2){
                    Fragment fragment = getParentFragment();
                    if(fragment instanceof HiPartyCameraDialog) {
                        ((HiPartyCameraDialog) fragment).dismissAllowingStateLoss();
                    }
                }
            }
        }));

        // mCameraManager is still null at this point, so the text button, background and header
        // are set, and the exception from the following flash call is absorbed by setDisplay's
        // catch.
        setDisplay(false, false);
    }

    private void initCamera(View view){
        // The manager draws on both the preview and the BiuCameraView; nothing is taken through
        // onTakePicture, because frames are gathered by the collector.
        mCameraManager = new CameraManager(getBaseActivity(), new CameraViewBean(mCameraPreview, mBiuCameraView ), new CameraManager.ICameraControl() {
            @Override
            public void onTakePicture(final byte[] data, final Camera camera) {
            }

            @Override
            public void updatePreviewAndPictureSize(final Camera camera) {
                if (camera != null) {

                    // Both sizes are requested as 720x960 with a 3:4 ratio; they reach the camera
                    // only through the single setParameters call below.
                    final CameraParametersWrap parametersWrap = new CameraParametersWrap(camera.getParameters());

                    parametersWrap.setPreviewSize(720, 960, CameraFragment.AspectRatio.AR_3_4);
                    parametersWrap.setPictureSize(720, 960, CameraFragment.AspectRatio.AR_3_4);

                    camera.setParameters(parametersWrap.getParameters());
                }
            }

        });

        mIsFlip = PreferenceUtils.isCameraFlipOpen();
        boolean isOpenSuc = mCameraManager.openCamera(getBaseActivity(),mIsFlip);
        // On failure no collector is created, so only the toast results.
        if(!isOpenSuc){
            ToastUtil.showToast(R.string.camera_open_fail_text);
        }
        else{
            mCameraManager.setExposureCompensation(100);
            // The collector is wired to the camera manager before init; cameraFlipSwitch runs init
            // again after each switch.
            mCameraDataCollector = new HiPartyImageCollector();
            mCameraDataCollector.setCameraManager(mCameraManager);
            mCameraDataCollector.setInterval(200);
            mCameraDataCollector.init();
        }
    }

    // With flash on and the front camera, a white screen is used as the light source instead of the flash.
    private void setDisplay(boolean isFlashOpen,boolean isFlip){
        try {
            if (mType == 1) {
                mTextBtn.setVisibility(View.GONE);
                if (isFlashOpen) {
                    if (isFlip) {
                        mFragmentLayout.setBackgroundColor(Color.WHITE);
                        HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.white);
                        mCameraManager.closeFlash();
                    } else {
                        mFragmentLayout.setBackgroundColor(Color.BLACK);
                        HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.black);
                        mCameraManager.openFlash();
                    }
                } else {
                    mFragmentLayout.setBackgroundColor(Color.BLACK);
                    HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.black);
                    mCameraManager.closeFlash();
                }
            }
            else if(mType == 2){
                mTextBtn.setVisibility(View.VISIBLE);
                if (isFlashOpen) {
                    if (isFlip) {
                        mFragmentLayout.setBackgroundColor(Color.WHITE);
                        HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.white);
                        mCameraManager.closeFlash();

                    } else {
                        mFragmentLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha_deep));
                        HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.black_alpha_deep);
                        mCameraManager.openFlash();
                    }
                } else {
                    mFragmentLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha_deep));
                    HeaderUtil.setHeaderBackground(getBaseActivity(), R.color.black_alpha_deep);
                    mCameraManager.closeFlash();
                }
            }
        }
        catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the camera permission has been granted, so resuming before that does nothing.
        if(mCameraManager != null){
            mCameraManager.onResume(getBaseActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    /**
     * The flip state and preference are toggled even when switchCamera fails, and the collector is
     * re-initialised off the UI thread for the new camera.
     */
    public void cameraFlipSwitch(){
        if(mCameraManager != null) {
            boolean isOpenSuc = mCameraManager.switchCamera(getActivity());
            if(!isOpenSuc){
                ToastUtil.showToast(R.string.camera_open_fail_text);
            }
            mIsFlip = !mIsFlip;
            mIsFlashOpen = false;
            PreferenceUtils.setCameraFlipOpen(mIsFlip);
            setDisplay(mIsFlashOpen, mIsFlip);
            if(mCameraDataCollector!=null){
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        mCameraDataCollector.init();
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * If the camera is not open yet, the toggle is still recorded, and setDisplay absorbs the
     * failing flash call.
     */
    public void cameraFlashSwitch(){
        mIsFlashOpen = !mIsFlashOpen;
        setDisplay(mIsFlashOpen, mIsFlip);
    }

    private void startTextActivity(){
        Bundle args = new Bundle();
        // Uses "KEY_PARTY_DETAIL", the same key initArgs reads for type 2.
        args.putSerializable("KEY_PARTY_DETAIL",mParty);
        getBaseActivity().startActivity(HPTextTimelinePublishActivity.class,args);
    }

    private void takeGifImmediate(){
        // A tap is ignored unless a camera is open; the collector is created in the same branch of
        // initCamera that leaves the camera usable.
        if(mCameraManager!= null && mCameraManager.getCamera() != null) {
            // ignore further taps until the collection has finished
            mBiuCameraView.setOnClickListener(null);
            // Order: prepare, listener, cut rectangle, then collect, so the collector is
            // configured before collection starts.
            mCameraDataCollector.prepare();
            mCameraDataCollector.setListener(mCollectorListener);
            Rect cutRect = new Rect();
            // The rectangle covers the whole camera view in its own coordinates, for example (0,
            // 0, 1080, 1440) for a 1080x1440 view.
            cutRect.set(0, 0, mBiuCameraView.getWidth(), mBiuCameraView.getHeight());
            mCameraDataCollector.setCutRect(cutRect);
            mCameraDataCollector.collect();
        }
    }

}
