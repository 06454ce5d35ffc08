/*
 * Runs a camera screen that records a short burst of frames for a GIF. onCreateView reads the
 * entry mode from the arguments, picks a CameraDataCollector for it, opens the camera through
 * CameraManager and wires every control. takeGif starts a capture that the collector performs.
 * When the collector calls preCPFCollect, the fragment plays a closing shutter animation and opens
 * either the party editing screen or GifProcessActivity. Flash, camera side, grid, timer and
 * interval settings are read from and written to PreferenceUtils, and delayed view updates are
 * posted to one shared Handler.
 */
package im.kuaipai.ui.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.PerformUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.camera.BiuCameraView;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.component.camera.CameraParametersWrap;
import im.kuaipai.component.camera.CameraPreview;
import im.kuaipai.component.camera.CameraViewBean;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.GifProcessActivity;
import im.kuaipai.ui.activity.HPTextTimelinePublishActivity;
import im.kuaipai.ui.activity.PartyTimelineEditActivity;
import im.kuaipai.ui.dialog.HiPartyCameraDialog;
import im.kuaipai.ui.views.CameraGridView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.VerticalSeekBar;
import im.kuaipai.ui.views.text.CircleTextView;
import im.kuaipai.util.FileUtil;
import im.kuaipai.util.FilterUtil;
import im.kuaipai.util.animation.AnimationUtil;
import im.kuaipai.util.camera.CameraDataCollector;
import im.kuaipai.util.camera.HiPartyImageCollector;
import im.kuaipai.util.camera.ImageCollector;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CameraFragment extends BaseFragment {

    private static final Logger logger = Logger.getInstance(CameraFragment.class.getName());

    private RelativeLayout cameraAnimationLayout;
    /**
     * Top and bottom halves of the shutter overlay. The open and close animations set each half's
     * height to a fraction of half of cameraVisible's height.
     */
    private RelativeLayout cameraAnimationTop;
    private RelativeLayout cameraAnimationBottom;
    /**
     * Preview area. setCameraVisibleLayout sizes it, and its width and height also bound the crop
     * rect given to the collector.
     */
    private RelativeLayout cameraVisible;
    /**
     * Its touch listener returns true, so touches that land on it never reach the views below.
     */
    private RelativeLayout cameraInvisible;
    private TextView timerView;
    private BiuCameraView mGLSurfaceView;
    private CameraPreview mCameraPreview;
    private CameraManager mCameraManager;
    private ImageView focusIcon;
    private CameraGridView cameraGridView;

    private ImageView mPartyTextIcon;
    private ImageView closeButton;
    private ImageView captureButton;
    private ImageView flipButton;
    private ImageView flashButton;
    private ImageView gridButton;
    private ImageView mSettingButton;
    private GifBiuProView mDraftPreview;
    private SeekBar exposureSeekBar;

    private PartyDetail mParty;

    private LinearLayout progressLayout;
    private RelativeLayout headerLayout;

    /**
     * Last size passed to setCameraVisibleLayout, exposed through getCameraWidth and
     * getCameraHeight.
     */
    private int cameraWidth;
    private int cameraHeight;

    private int mPreviousOrient = -1;
    private int mCurrentOrient = -1;
    /**
     * User's flash choice. It only turns the flash on together with isFlipOpen == false, because
     * each call passes isFlashOpen && !isFlipOpen to cameraFlashOpen.
     */
    private boolean isFlashOpen = false;
    /**
     * True selects the front camera: the flash button ignores clicks while it is set, and it is
     * passed to openCamera and persisted as the flip preference.
     */
    private boolean isFlipOpen = false;
    /**
     * Milliseconds between captured frames. initValue resets it to 100, and the interval seek bar
     * maps its range onto 50–1000 ms.
     */
    private long intervalValue;
    /**
     * Countdown length in whole seconds before capture starts. 0 means capture immediately.
     * initValue resets it to 0.
     */
    private int timerValue;

    /**
     * Handler bound to the looper of the thread that builds the fragment. Work from the collector
     * listener and the countdown Timer is posted here so that view changes happen on that thread.
     */
    private  Handler handler = new Handler();


    /**
     * Cover view that setInterval and onResume hide.
     */
    private RelativeLayout mCover;

    // 设置
    private LinearLayout mSettingLayout;
    private SeekBar mTimerSeekBar;
    private SeekBar mIntervalSeekBar;
    private TextView mTimerValue;
    private TextView mIntervalValue;
    /**
     * Full height of the settings panel, recorded the first time it is opened and used as the
     * target of the expand animation.
     */
    private int mInitSettingLayoutHeight;


    /**
     * Posted one second after showFocusIcon. showFocusIcon removes it first, so each new tap
     * restarts the delay instead of stacking hides.
     */
    private Runnable hideFocusIcon = new Runnable() {
        @Override
        public void run() {
            focusIcon.setVisibility(View.GONE);
        }
    };

    /**
     * Hides the exposure bar three seconds after the last showExposureSeekBar call.
     */
    private Runnable hideExposureSeekBar  = new Runnable() {
        @Override
        public void run() {
            exposureSeekBar.setVisibility(View.GONE);
        }
    };

    /**
     * Dims the exposure bar to half opacity one second after the last showExposureSeekBar call,
     * before hideExposureSeekBar hides it.
     */
    private Runnable weakExposureSeekBar = new Runnable() {
        @Override
        public void run() {
            exposureSeekBar.setAlpha(0.5f);
        }
    };

    /**
     * Handles changes on the exposure bar. Only changes reported with fromUser set keep the bar
     * visible and change the camera's exposure. Other changes are just logged.
     */
    private SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // ignore
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // ignore
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Without an open camera the change is dropped. Without this check
            // setExposureCompensation would fail on the null camera.
            if (mCameraManager == null || mCameraManager.getCamera() == null) {
                return;
            }
            logger.d("onProgressChanged:" + progress);
            if (fromUser) {
                logger.d("onProgressChanged:" + progress + " fromUser:"+fromUser);
                showExposureSeekBar();
                setExposureCompensation(progress);
            }
        }
    };

    /**
     * Entry mode from the KEY_CAMERA_FROM argument, 0 when absent. Value 2 selects the party flow
     * (HiPartyImageCollector, text button, party editing screen, dialog close). Value 1 forces the
     * front camera in initValue.
     */
    private int mIsCameraFrom = 0;
    /**
     * Collector chosen by initCameraDataCollector. It is a public static field, so code outside
     * this fragment reaches the same instance. Each onCreateView replaces it, and onDestroy
     * releases it.
     */
    public static CameraDataCollector mCameraDataCollector;

    private PerformUtil performUtil;

    /**
     * Index of the next progress dot lit by playProgressLayout. It is reset to 0 at the start of
     * each run.
     */
    private int mProcessIndex;

    /**
     * Listener given to the collector in takeGifImmediate. Its work is posted to handler so the
     * views and activities are touched on the handler's thread whatever thread calls
     * preCPFCollect.
     */
    private CameraDataCollector.CollectorListener mCollectorListener = new CameraDataCollector.SimpleCollectorListener() {
        @Override
        public void preCPFCollect() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logger.d("start GifProcessActivity:mIsCameraFrom:" + mIsCameraFrom);
                    startCameraCloseAnimation();
                    // Fills the preview area behind the closing shutter. onResume resets it to 0
                    // when the screen comes back.
                    cameraVisible.setBackgroundColor(0xFF14191E);
                    // Party mode with a loaded party opens the editor for a result, and
                    // onActivityResult handles it under request code 24577. Every other case opens
                    // GifProcessActivity and resets the progress dots at once.
                    if (mIsCameraFrom == 2
                            && mParty != null) {
                        Bundle args = new Bundle();
                        args.putInt("KEY_CAMERA_FROM", mIsCameraFrom);
                        args.putString("KEY_PARTY_ID", mParty.getPartyId());
                        Intent intent = new Intent();
                        intent.putExtra("PARAMS_KEY", args);
                        intent.setClass(getBaseActivity(), PartyTimelineEditActivity.class);
                        startActivityForResult(intent, 24577);
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("KEY_CAMERA_FROM", mIsCameraFrom);
                        args.putBoolean("KEY_IS_FROM_CAMERA", true);
                        getBaseActivity().startActivity(GifProcessActivity.class, args);
                        resetView();
                    }

                }
            });

        }
    };

    /**
     * True from expandSettingLayout until collapseSettingLayout. Preview touches and capture
     * clicks check it and close the panel first.
     */
    private boolean mIsSettingLayoutDisplay = false;

    /**
     * The fragment alive between onCreate and onDestroy; DraftActivity cancels its task.
     */
    public static CameraFragment sInstance;

    /**
     * The collector re-initialisation started by cameraFlipSwitch.
     */
    private AsyncTask mAsyncTask;

    /**
     * FilterUtil.init runs before any view or collector is built. sInstance is set here and
     * cleared in onDestroy, matching the lifetime described on the field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FilterUtil.init();
        sInstance = this;
    }

    /**
     * Cancels the collector re-initialisation started by the most recent flip, with interruption
     * allowed. It does nothing before the first flip, because mAsyncTask is still null.
     */
    public void cancelAsyncTask() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    /**
     * The order matters. The mode is read before the collector is chosen, and before initValue,
     * which forces the front camera for mode 1. initView must find cameraVisible before initCamera
     * sizes it. initCamera needs isFlipOpen and the collector. initAspectRatio runs last and
     * replaces the square size set by initCamera.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_camera, container,
                false);

        // Without arguments the fragment stays in mode 0 and mParty stays null.
        if (getArguments() != null) {
            mIsCameraFrom = getArguments().getInt("KEY_CAMERA_FROM",
                    0);
            if (mIsCameraFrom == 2) {
                // The party may be missing from the bundle, so every party branch below checks
                // mParty for null.
                mParty = (PartyDetail) getArguments().getSerializable("KEY_PARTY_DETAIL");
            }
        }

        initCameraDataCollector();
        initValue();
        initView(view);
        initCamera(view);
        initExposureSeekBar(view);
        bindClickListener();
        initRightBottomView();

        initAspectRatio(AspectRatio.AR_3_4);

        return view;

    }

    /**
     * Stays true until the first onResume. That call skips mCameraManager.onResume because
     * initCamera has already opened the camera.
     */
    private boolean mIsFirstInit = true;

    /**
     * Sets the bottom-right control by mode. Party mode shows the text-post button and clears the
     * draft view. Other modes show the latest draft thumbnail, which opens the gallery dialog when
     * tapped.
     */
    private void initRightBottomView() {
        if (mIsCameraFrom == 2) {
            mPartyTextIcon.setVisibility(View.VISIBLE);
            mDraftPreview.setVisibility(View.GONE);

            mDraftPreview.clearStatus();

            mPartyTextIcon.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a party there is nothing to pass to the publish screen, so the tap
                    // is ignored.
                    if (mParty != null) {
                        Bundle args = new Bundle();
                        args.putSerializable("KEY_PARTY_DETAIL", mParty);
                        getBaseActivity().startActivity(HPTextTimelinePublishActivity.class, args);
                    }
                }
            }));
        } else {
            mDraftPreview.setVisibility(View.VISIBLE);
            mPartyTextIcon.setVisibility(View.GONE);

            initDraftPreview();

            // throttleFirst(500 ms) lets one tap through and drops any further taps within the
            // next 500 ms, so a double tap shows one gallery dialog. The empty error handler keeps
            // a stream error from being rethrown by RxJava.
            RxView.clicks(mDraftPreview)
                    .compose(CameraFragment.this.bindToLifecycle())
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            GalleryFragment.newInstance(mIsCameraFrom)
                                    .show(CameraFragment.this.getFragmentManager(), "GalleryFragment");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });

        }
    }

    /**
     * Loads the newest draft's thumbnail on an io thread and shows it on the main thread. defer
     * runs the query at subscription time, so it also runs on the io scheduler. With no draft, or
     * a thumbnail that cannot be read or decoded, the pipeline emits nothing and the view keeps
     * its old image. The SaveGallery event calls this method again.
     */
    private void initDraftPreview() {
        Observable.defer(new Func0<Observable<RawGifDraft>>() {
            @Override
            public Observable<RawGifDraft> call() {
                return findFirstDraft();
            }
        })
                .compose(CameraFragment.this.<RawGifDraft>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(new Func1<RawGifDraft, Boolean>() {
                    @Override
                    public Boolean call(RawGifDraft draft) {
                        return draft != null;
                    }
                })
                .map(new Func1<RawGifDraft, Long>() {
                    @Override
                    public Long call(RawGifDraft draft) {
                        return draft.getThumbnailKey();
                    }
                })
                .map(new Func1<Long, Bitmap>() {
                    @Override
                    public Bitmap call(Long thumbnailKey) {
                        Bitmap bitmap = null;
                        // A failed read or decode leaves bitmap null, and the next filter drops it
                        // instead of passing a failure downstream.
                        try {
                            byte[] bytes = FileUtil.readRelativePath(FileUtil.getDraftFilePath(true, thumbnailKey));
                            if (bytes != null) {
                                bitmap = BitmapTool.bytes2Bitmap(bytes);
                            }
                        } catch (Exception e) {
                        }
                        return bitmap;
                    }
                })
                .filter(new Func1<Bitmap, Boolean>() {
                    @Override
                    public Boolean call(Bitmap bitmap) {
                        return bitmap != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        mDraftPreview.setImageBitmap(bitmap);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Queries the user database on the calling thread. ORDER BY C_BITMAP_KEY DESC LIMIT 1 returns
     * only the draft with the largest bitmap key. An empty or null result becomes an empty
     * Observable, so subscribers get no item and no error.
     */
    private Observable<RawGifDraft> findFirstDraft() {
        List<RawGifDraft> list = KuaipaiService.getInstance()
                .getFlyingUserDB()
                .findAllBySql(
                        RawGifDraft.class,
                        "SELECT * FROM T_RAW_GIF_DRAFT ORDER BY C_BITMAP_KEY DESC LIMIT 1;");

        if (list != null && list.size() > 0) {
            return Observable.just(list.get(0));
        } else {
            return Observable.empty();
        }
    }

    /**
     * Stores into the static field, so the collector built for the current mode replaces any
     * collector from an earlier instance.
     */
    private void initCameraDataCollector() {
        if (mIsCameraFrom == 2) {
            mCameraDataCollector = new HiPartyImageCollector();
        } else {
            mCameraDataCollector = new ImageCollector();
        }
    }

    private void initView(View view) {
        headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
        cameraVisible = (RelativeLayout) view.findViewById(R.id.camera_visible);
        cameraInvisible = (RelativeLayout) view
                .findViewById(R.id.camera_invisible);

        // Returning true consumes every touch on the header, so taps there do not reach the
        // preview underneath and trigger focus.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        cameraInvisible.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mDraftPreview = (GifBiuProView) view.findViewById(R.id.draft_preview);
        mPartyTextIcon = (ImageView) view.findViewById(R.id.party_text_timeline_button);
        mSettingButton = (ImageView) view.findViewById(R.id.setting_button);
        flashButton = (ImageView) view.findViewById(R.id.flash_button);
        flipButton = (ImageView) view.findViewById(R.id.flip_button);
        gridButton = (ImageView) view.findViewById(R.id.grid_button);
        cameraGridView = (CameraGridView) view.findViewById(R.id.fc_grid);

        // Only the grid's visibility is restored here. The grid button's icon is set when onResume
        // calls setCameraGridView.
        if (PreferenceUtils.getCameraIsGridOpen()) {
            cameraGridView.setVisibility(View.VISIBLE);
        } else {
            cameraGridView.setVisibility(View.GONE);
        }

        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        timerView = (TextView) view.findViewById(R.id.timer_view);

        progressLayout.setVisibility(View.GONE);
        timerView.setVisibility(View.GONE);

        closeButton = (ImageView) view.findViewById(R.id.close_button);
        captureButton = (ImageView) view.findViewById(R.id.capture_button);

        cameraAnimationLayout = (RelativeLayout) view
                .findViewById(R.id.camera_animation_layout);
        cameraAnimationTop = (RelativeLayout) view.findViewById(R.id.camera_animation_top);
        cameraAnimationBottom = (RelativeLayout) view.findViewById(R.id.camera_animation_bottom);

        mCover = (RelativeLayout) view.findViewById(R.id.fc_cover);

        // 设置
        mSettingLayout = (LinearLayout) view.findViewById(R.id.setting_layout);
        mTimerSeekBar = (SeekBar) view.findViewById(R.id.timer_seek_bar);
        mIntervalSeekBar = (SeekBar) view.findViewById(R.id.interval_seek_bar);
        mTimerValue = (TextView) view.findViewById(R.id.timer_value);
        mIntervalValue = (TextView) view.findViewById(R.id.interval_value);

        // INVISIBLE rather than GONE keeps the panel in layout and measured, so the settings
        // button can read its measured height before the first expand.
        mSettingLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Saves the new frame interval to the field and the preference, and pushes it to the
     * collector. The collector check covers the case where none has been created yet.
     */
    private void setInterval(long interval) {
        intervalValue = interval;

        PreferenceUtils.setCameraIntervalValue(intervalValue);
        if (mCameraDataCollector != null) {
            mCameraDataCollector.setInterval(intervalValue);
        }

        mCover.setVisibility(View.GONE);

        AnalyseUtil.onEvent(getActivity(), "CAMERA_INTERVAL", String.valueOf(intervalValue));
    }

    //设置预览比例
    private void initAspectRatio(AspectRatio ar) {
        switch (ar) {
            case AR_3_4:
                // 由于屏幕可能是横屏或者竖屏，此处兼容之
                int width = DisplayUtil.getDisplayWidth();
                int height = DisplayUtil.getDisplayHeight();
                int progressHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.height_normal);
                if (width <= height) {
                    setCameraVisibleLayout(width, (int) (width * 4 / 3f));
                } else {
                    setCameraVisibleLayout((int) (height * 4 / 3f), height);
                }
                break;
        }
    }

    /**
     * Maps the stored preference name onto the enum. A name that matches no constant makes valueOf
     * throw IllegalArgumentException, and the method then falls back to AR_3_4.
     */
    private AspectRatio getCurrentAspectRation() {
        AspectRatio aspectRatio;
        try {
            aspectRatio = AspectRatio.valueOf(PreferenceUtils.getCameraAspectRatio());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            logger.d(e.getMessage());
            aspectRatio = AspectRatio.AR_3_4;
        }

        return aspectRatio;
    }

    /**
     * Runs from onCreateView and again on every onResume. Each call reloads flash and side from
     * preferences, forces the front camera for mode 1 without saving that, and sets timerValue
     * back to 0 and intervalValue back to 100 ms.
     */
    private void initValue() {
        isFlashOpen = PreferenceUtils.isCameraFlashOpen();
        isFlipOpen = PreferenceUtils.isCameraFlipOpen();
        if (mIsCameraFrom == 1) {
            isFlipOpen = true;
        }

        timerValue = 0;

        // mCameraManager 可能为null
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Flash turns on only for the back camera, and only if the user enabled it.
                cameraFlashOpen(isFlashOpen && !isFlipOpen);
            }
        }, 1500);
        intervalValue = 100L;
    }

    /**
     * Inverse of the interval bar mapping, progress = (seconds − 0.05) / 0.95 × 100. 100 ms gives
     * 0.10 s and progress 5 (5.26 truncated). setProgress reports fromUser false, so the bar's
     * listener does not save the value again.
     */
    private void initIntervalSeekBar() {
        float intervalSeconds = intervalValue / 1000F;
        mIntervalValue.setText(String.format(Locale.ENGLISH, "%.2fs", intervalSeconds));
        mIntervalSeekBar.setProgress((int) (((intervalSeconds - 0.05F) / 0.95F) * 100));
        if (mCameraDataCollector != null) {
            mCameraDataCollector.setInterval(intervalValue);
        }
    }


    /**
     * Starts the preview square at the display width, wires touch-to-focus and pinch zoom, and
     * opens the camera on the side in isFlipOpen. If opening fails, it shows a toast and returns
     * early, so the collector is never given the manager and focusIcon stays null.
     */
    private void initCamera(View view) {
        setCameraVisibleLayout(DisplayUtil.getDisplayWidth(),
                DisplayUtil.getDisplayWidth());

        mGLSurfaceView = (BiuCameraView) view
                .findViewById(R.id.surface);
        mCameraPreview = (CameraPreview) view.findViewById(R.id.preview);

        mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {

            // Returns false so the view goes on to process the event and its click listener's
            // autoFocus still fires after the touch focus.
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsSettingLayoutDisplay) {
                    collapseSettingLayout();
                }
                if (mCameraManager != null) {
                    mCameraManager.focusOnTouch(event.getRawX(), event.getRawY());
                    showFocusIcon(event);
                    showExposureSeekBar();
                }

                return false;
            }

            private Runnable runnable = new Runnable() {
                public void run() {
                    if (mCameraManager != null) {
                        mCameraManager.setFocusContinuousPicture();
                    }
                }
            };
        });

        // Pinch gestures from the surface view become zoom steps on the camera manager. Both
        // return true whether or not a manager exists.
        mGLSurfaceView.setOnMultiTouchListener(new BiuCameraView.OnMultiTouchListener() {
            @Override
            public boolean zoomIn() {
                if (mCameraManager != null) {
                    mCameraManager.zoomIn();
                }
                return true;
            }

            @Override
            public boolean zoomOut() {
                if (mCameraManager != null) {
                    mCameraManager.zoomOut();
                }
                return true;
            }
        });


        // CameraControl is the callback CameraManager uses to set preview and picture sizes.
        mCameraManager = new CameraManager(getActivity(), new CameraViewBean(mCameraPreview, mGLSurfaceView),
                new CameraControl());
        boolean isOpenSuc = mCameraManager.openCamera(getActivity(), isFlipOpen);

        if (!isOpenSuc) {
            if (hasCameraPermission()) {
                ToastUtil.showToast(R.string.camera_open_fail_text);
            } else {
                ToastUtil.showToast(R.string.camera_permission_dialog_message_text);
            }
            return;
        }

        setFlipButton();
        mCameraDataCollector.setCameraManager(mCameraManager);
        mCameraDataCollector.setInterval(intervalValue);

        // init runs on its own thread so the main thread is not held while the collector prepares.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCameraDataCollector.init();
            }
        }).start();

        focusIcon = (ImageView) view.findViewById(R.id.focus_icon);
        focusIcon.setVisibility(View.GONE);
    }

    /**
     * Only chooses which toast to show after openCamera fails: a generic failure message when the
     * permission is granted, a permission message otherwise.
     */
    private boolean hasCameraPermission() {
        return getActivity().getPackageManager().checkPermission(
                Manifest.permission.CAMERA, "im.kuaipai") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Centers the focus ring on the touch point by setting its top-left margin. A touch at (500,
     * 700) with a 120×120 icon gives margins (440, 640). A null event centers it in a square of
     * display-width sides. It does nothing when the camera failed to open, because focusIcon is
     * then null.
     */
    private void showFocusIcon(MotionEvent event) {
        if (focusIcon != null) {
            int oX, oY;
            if (event == null) {
                oX = (DisplayUtil.getDisplayWidth() / 2) - (focusIcon.getWidth() / 2);
                oY = (DisplayUtil.getDisplayWidth() / 2) - (focusIcon.getHeight() / 2);
            } else {
                oX = (int) event.getX() - (focusIcon.getWidth() / 2);
                oY = (int) event.getY() - (focusIcon.getHeight() / 2);
            }

            RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams)focusIcon.getLayoutParams();
            lp.setMargins(oX, oY, 0, 0);
            logger.d("left:" + oX + " top:" + oY);
            focusIcon.setLayoutParams(lp);
            focusIcon.setVisibility(View.VISIBLE);

            handler.removeCallbacks(hideFocusIcon);
            handler.postDelayed(hideFocusIcon, 1000);
        }

    }

    /**
     * Shows the bar at full opacity and restarts both timers: dim after 1 s, hide after 3 s. The
     * earlier posts are removed first so a stale hide cannot cut a new display short.
     */
    private void showExposureSeekBar() {
        exposureSeekBar.setAlpha(1.0f);
        exposureSeekBar.setVisibility(View.VISIBLE);

        handler.removeCallbacks(weakExposureSeekBar);
        handler.postDelayed(weakExposureSeekBar, 1000);

        handler.removeCallbacks(hideExposureSeekBar);
        handler.postDelayed(hideExposureSeekBar, 3000);
    }

    private void initExposureSeekBar(View view) {
        exposureSeekBar = (SeekBar) view.findViewById(R.id.exposure_seek_bar);
        exposureSeekBar.setVisibility(View.GONE);

        exposureSeekBar.setOnSeekBarChangeListener(mSeekbarChangeListener);
    }

    /**
     * Maps progress linearly onto the camera's compensation range as (max − min) × progress / 100
     * + min, using integer division. With min −12 and max 12, progress 50 gives 0 and progress 75
     * gives 6. Any failure, including a null manager or camera, is logged and the parameters stay
     * as they were.
     */
    private void setExposureCompensation(final int progress) {
        try {
            Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int compensation = ((maxExposureCompensation - minExposureCompensation) * progress / 100) + minExposureCompensation;
            parameters.setExposureCompensation(compensation);
            mCameraManager.getCamera().setParameters(parameters);

            logger.d("[onProgressChanged]progress=" + progress +
                    ",max=" + maxExposureCompensation + ",min=" + minExposureCompensation + ",compensation=" + compensation);
        } catch (Exception e) {
            logger.e("[onProgressChanged]", e);
        }
    }

    private void bindClickListener() {
        // A plain click on the preview asks the camera for one autofocus pass with no callback.
        mGLSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCameraManager != null) {
                    mCameraManager.autoFocus(null);
                }
            }
        });

        flashButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 前置摄像头无闪光灯
                if (isFlipOpen) {return;}
                // The new state is saved before it is applied, so initValue restores it after the
                // next resume.
                isFlashOpen = !isFlashOpen;
                PreferenceUtils.setCameraFlashOpen(isFlashOpen);
                cameraFlashOpen(isFlashOpen && !isFlipOpen);

                AnalyseUtil.onEvent(getActivity(), "CAMERA_FLASH", String.valueOf(isFlashOpen));
            }
        }));

        gridButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cameraGridView != null) {
                    if (cameraGridView.getVisibility() == View.VISIBLE) {
                        setCameraGridView(false);
                    } else {
                        setCameraGridView(true);
                    }
                }
            }
        });

        // Shows the shutter overlay while the camera switches. cameraFlipSwitch hides it again.
        // Flash is applied 300 ms later from the updated isFlipOpen, so switching to the front
        // camera turns it off.
        flipButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cameraAnimationLayout.setVisibility(View.VISIBLE);
                cameraFlipSwitch();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraFlashOpen(isFlashOpen && !isFlipOpen);
                    }
                }, 300);

                AnalyseUtil.onEvent(getActivity(), "CAMERA_FLIP", String.valueOf(isFlipOpen));
            }
        }));

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In party mode the fragment sits inside a HiPartyCameraDialog and closes by
                // dismissing it. Other modes finish the host activity.
                if (mIsCameraFrom == 2) {
                    if (getParentFragment() instanceof HiPartyCameraDialog) {
                        ((HiPartyCameraDialog) getParentFragment()).dismiss();
                    }
                } else {
                    getActivity().finish();
                }
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                if (mIsSettingLayoutDisplay) {
                    collapseSettingLayout();
                }
                // Making the button unclickable blocks a second capture while the press animation
                // runs. enableCameraButton, called from onResume and on a cancelled edit, makes it
                // clickable again.
                v.setClickable(false);

                AnimationUtil
                        .getScaleAnimator(v, new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                takeGif();
                            }
                        }).start();
            }
        });

        // On first use the panel is still INVISIBLE. Its measured height is recorded, its height
        // is set to 0 and it is made visible, so expandSettingLayout can grow it from 0 to that
        // height. Later clicks only toggle between expand and collapse.
        mSettingButton.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingLayout.getVisibility() == View.INVISIBLE) {
                    mInitSettingLayoutHeight = mSettingLayout.getMeasuredHeight();
                    ViewGroup.LayoutParams lp = mSettingLayout.getLayoutParams();
                    lp.height = 0;
                    mSettingLayout.setLayoutParams(lp);
                    mSettingLayout.setVisibility(View.VISIBLE);
                }

                if (mIsSettingLayoutDisplay) {
                    collapseSettingLayout();
                } else {
                    expandSettingLayout();
                }
            }
        }));

        mTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read in tenths, so progress 37 becomes 3 s. The label and preference
                // are only written when the whole-second value changes.
                int second = progress / 10;
                if (second != timerValue) {
                    timerValue = second;
                    mTimerValue.setText(second + "s");
                    PreferenceUtils.setCameraTimerValue(timerValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0–100 onto 0.05–1.00 s. Progress 0 gives 50 ms, progress 100 gives
                // 1000 ms, and progress 50 gives 0.525 s, stored as 525 ms. Only changes with
                // fromUser set are applied, so the programmatic setProgress in initIntervalSeekBar
                // does not reach setInterval.
                float seconds = ((progress * 0.95F) / 100) + 0.05F;
                long newInterval = (long) (1000F * seconds);
                if (fromUser && newInterval != intervalValue) {
                    setInterval(newInterval);
                    mIntervalValue.setText(String.format(Locale.ENGLISH, "%.2fs", seconds));
                    PreferenceUtils.setCameraIntervalValue(newInterval);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Each toggle sets the flag first, then starts a 500 ms height animation between 0 and the
     * recorded full height.
     */
    private void collapseSettingLayout() {
        mIsSettingLayoutDisplay = false;
        startSettingLayoutAnimation(new int[]{mInitSettingLayoutHeight, 0}, 500);
    }

    private void expandSettingLayout() {
        mIsSettingLayoutDisplay = true;
        startSettingLayoutAnimation(new int[]{0, mInitSettingLayoutHeight}, 500);
    }

    /**
     * Animates the panel's LayoutParams height through the given values and applies each frame's
     * value. An empty array or a duration of zero or less starts nothing.
     */
    private void startSettingLayoutAnimation(int[] values, int duration) {
        if (values == null || values.length == 0 || duration <= 0) {
            return;
        }

        ValueAnimator va = ValueAnimator.ofInt(values).setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();

                ViewGroup.LayoutParams lp = mSettingLayout.getLayoutParams();
                lp.height = val;
                mSettingLayout.setLayoutParams(lp);
            }
        });
        va.start();
    }

    /**
     * Blocks the top controls and capture button during a capture. onResume and a cancelled party
     * edit undo it through enableCameraButton.
     */
    private void disableCameraButton() {
        flashButton.setClickable(false);
        gridButton.setClickable(false);
        flipButton.setClickable(false);
        closeButton.setClickable(false);
        captureButton.setClickable(false);
    }

    private void enableCameraButton() {
        flashButton.setClickable(true);
        gridButton.setClickable(true);
        flipButton.setClickable(true);
        closeButton.setClickable(true);
        captureButton.setClickable(true);
    }

    private void setFlipButton() {
        if (isFlipOpen) {
            flipButton.setImageResource(R.drawable.shot_post_icon);
        } else {
            flipButton.setImageResource(R.drawable.shot_front_icon);
        }
    }

    /**
     * Sets grid visibility, the button icon and the saved preference together, then reports the
     * saved value to analytics.
     */
    private void setCameraGridView(boolean isVisible) {
        if (!isVisible) {
            cameraGridView.setVisibility(View.GONE);
            PreferenceUtils.setCameraIsGridOpen(isVisible);
            gridButton.setImageResource(R.drawable.shot_grid_off);
        } else {
            cameraGridView.setVisibility(View.VISIBLE);
            PreferenceUtils.setCameraIsGridOpen(isVisible);
            gridButton.setImageResource(R.drawable.shot_grid_on);
        }

        AnalyseUtil.onEvent(getActivity(), "CAMERA_GRIDE", String.valueOf(PreferenceUtils.getCameraIsGridOpen()));
    }

    /**
     * Opens the shutter. The overlay is sized to cameraVisible and each half to half of it. After
     * 300 ms the halves shrink from full to 0 over 400 ms. For a 1440 px preview each half starts
     * at 720 and is 360 halfway. The animator's property name is not used, since the update
     * listener reads the value.
     */
    private void startCameraOpenAnimation() {
        logger.d("[startCameraOpenAnimation]");
        cameraAnimationLayout.setVisibility(View.VISIBLE);

        final int displayHeight = cameraVisible.getHeight();

        ViewGroup.LayoutParams layoutParams = cameraAnimationLayout.getLayoutParams();
        final ViewGroup.LayoutParams topLayoutParams = cameraAnimationTop.getLayoutParams();
        final ViewGroup.LayoutParams bottomLayoutParams = cameraAnimationBottom.getLayoutParams();

        layoutParams.height = displayHeight;
        topLayoutParams.height = displayHeight / 2;
        bottomLayoutParams.height = displayHeight / 2;

        cameraAnimationLayout.setLayoutParams(layoutParams);
        cameraAnimationTop.setLayoutParams(topLayoutParams);
        cameraAnimationBottom.setLayoutParams(bottomLayoutParams);

        final ObjectAnimator animator = ObjectAnimator.ofFloat(cameraAnimationLayout, "xxxx", 1f, 0f).setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float factor = (Float) animation.getAnimatedValue();
                topLayoutParams.height = (int) ((displayHeight / 2) * factor);
                bottomLayoutParams.height = (int) ((displayHeight / 2) * factor);

                cameraAnimationTop.setLayoutParams(topLayoutParams);
                cameraAnimationBottom.setLayoutParams(bottomLayoutParams);

                // The last update gives exactly 0. The overlay is then hidden and both halves are
                // set back to full height, so the next close and the next open start from known
                // sizes.
                if (factor == 0f) {
                    cameraAnimationLayout.setVisibility(View.GONE);
                    topLayoutParams.height = displayHeight / 2;
                    bottomLayoutParams.height = displayHeight / 2;

                    cameraAnimationTop.setLayoutParams(topLayoutParams);
                    cameraAnimationBottom.setLayoutParams(bottomLayoutParams);
                }
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        }, 300);

    }

    private void startCameraCloseAnimation() {
        startCameraCloseAnimation(400);
    }

    /**
     * Closes the shutter by growing each half from 0 to half the preview height over the given
     * time. The overlay stays visible afterwards until the next open animation hides it.
     */
    private void startCameraCloseAnimation(long time) {
        logger.d("[startCameraCloseAnimation]");
        cameraAnimationLayout.setVisibility(View.VISIBLE);

        final int displayHeight = cameraVisible.getHeight();

        final ViewGroup.LayoutParams topLayoutParams = cameraAnimationTop.getLayoutParams();
        final ViewGroup.LayoutParams bottomLayoutParams = cameraAnimationBottom.getLayoutParams();

        final ObjectAnimator animator = ObjectAnimator.ofFloat(cameraAnimationLayout, "xxx", 0f, 1f).setDuration(
                time);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float factor = (Float) animation.getAnimatedValue();
                topLayoutParams.height = (int) ((displayHeight / 2) * factor);
                bottomLayoutParams.height = (int) ((displayHeight / 2) * factor);

                cameraAnimationTop.setLayoutParams(topLayoutParams);
                cameraAnimationBottom.setLayoutParams(bottomLayoutParams);

            }
        });

        animator.start();

    }

    @Override
    public void onResume() {
        logger.d("onResume");

        super.onResume();

        try {
            // The first resume skips this because initCamera has just opened the camera. Later
            // resumes reopen what onPause released.
            if (mCameraManager != null && !mIsFirstInit) {
                mCameraManager.onResume(getActivity());
            }

            mIsFirstInit = false;

            initValue();

            initIntervalSeekBar();

            // These steps run only with an open camera: exposure goes back to the middle of its
            // range, the controls are re-enabled, the background set before capture is cleared,
            // and the shutter opens. Any exception is caught and dropped, which also skips the
            // steps after the failing one.
            if (mCameraManager != null && mCameraManager.getCamera() != null) {
                if (exposureSeekBar != null) {
                    setExposureCompensation(50);
                    if (exposureSeekBar instanceof VerticalSeekBar) {
                        ((VerticalSeekBar) exposureSeekBar).setProgressAndThumb(exposureSeekBar.getMax() / 2);
                    }
                }
                enableCameraButton();

                if (mCover != null) {
                    mCover.setVisibility(View.GONE);
                }

                setCameraGridView(PreferenceUtils.getCameraIsGridOpen());

                //重置背景
                cameraVisible.setBackgroundColor(0);
                //播放开启动画
                startCameraOpenAnimation();
            }


        } catch (Exception e) {
        }
    }

    /**
     * Lets CameraManager release the camera while the fragment is paused. onResume reopens it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    /**
     * Frees the camera and sets the manager to null, so callbacks still queued on handler, such as
     * the delayed flash call, skip it through their null checks. The EventBus registration from
     * onViewCreated is undone here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraManager != null) {
            mCameraManager.free();
            mCameraManager = null;
        }

        if (mCameraDataCollector != null) {
            mCameraDataCollector.release();
        }

        EventBus.getDefault().unregister(this);
        sInstance = null;

        System.gc();
    }

    /**
     * Switches the camera side, flips isFlipOpen, resets exposure to the middle, saves the side
     * and hides the shutter overlay. The collector is then re-initialised in the background, and
     * the task is kept so cancelAsyncTask can cancel it.
     */
    public void cameraFlipSwitch() {
        if (mCameraManager != null) {
            //开始切换前后置
            boolean isOpenSuc = mCameraManager.switchCamera(getActivity());
            if (!isOpenSuc) {
                ToastUtil.showToast(R.string.camera_open_fail_text);
            }

            isFlipOpen = !isFlipOpen;
            setFlipButton();
            if (exposureSeekBar instanceof VerticalSeekBar) {
                ((VerticalSeekBar) exposureSeekBar).setProgressAndThumb(exposureSeekBar.getMax() / 2);
            }
            setExposureCompensation(50);
            PreferenceUtils.setCameraFlipOpen(isFlipOpen);
            cameraAnimationLayout.setVisibility(View.GONE);
            if (mCameraDataCollector != null) {
                mAsyncTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        mCameraDataCollector.init();
                        return null;
                    }
                };
                mAsyncTask.execute();
            }
        }
    }


    /**
     * Sets the flash and its icon together. It does nothing while mCameraManager is null, which is
     * why initValue delays its call.
     */
    public void cameraFlashOpen(boolean value) {
        if (mCameraManager != null) {
            if (value) {
                flashButton.setImageResource(R.drawable.shot_flash_on);
                mCameraManager.openFlash();
            } else {
                flashButton.setImageResource(R.drawable.shot_flash_off);
                mCameraManager.closeFlash();
            }
        }
    }

    /**
     * With a countdown, a Timer fires at once and then every second, showing timerValue down to 1
     * on the main thread, then hides the label and captures. timerValue 3 shows 3, 2, 1 at 0, 1
     * and 2 s and captures at 3 s. In that path takeGifImmediate runs on the Timer's thread.
     */
    public void takeGif() {
        logger.d("[takeGif]");
        // 拍照中间禁用某些功能

        disableCameraButton();

        if (timerValue > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                private int count = timerValue;
                @Override
                public void run() {
                    if (count <= 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                timerView.setVisibility(View.GONE);
                            }
                        });
                        takeGifImmediate();
                        // Cancels this task so the Timer does not fire again after the capture
                        // starts.
                        cancel();
                    } else {
                        handler.post(new Runnable() {
                            // Copies count when the runnable is built, because count is
                            // decremented before the posted code runs.
                            private int value = count;
                            @Override
                            public void run() {
                                timerView.setText(String.valueOf(value));
                                timerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    count--;
                }
            }, 0, 1000);
        } else {
            takeGifImmediate();
        }

    }

    /**
     * Prepares the collector, attaches the listener, sets the crop rect for the stored aspect
     * ratio and starts collecting, then animates the progress dots on the handler. Nothing happens
     * when no camera is open.
     */
    private void takeGifImmediate() {
        logger.d("[takeGifImmediate]");

        performUtil = new PerformUtil("takeGifImmediate");

        // 拍照中
        if (mCameraManager != null && mCameraManager.getCamera() != null) {

            mCameraDataCollector.prepare();
            mCameraDataCollector.setListener(mCollectorListener);

            Rect rect = new Rect();
            // 需要裁切, 调整图片的显示大小
            if (getCurrentAspectRation() == AspectRatio.AR_3_4) {
                rect.set(0,
                        0,
                        cameraVisible.getWidth(),
                        cameraVisible.getHeight());
            } else if (getCurrentAspectRation() == AspectRatio.AR_1_1) {
                rect.set(0,
                        headerLayout.getHeight(),
                        cameraVisible.getWidth(),
                        cameraVisible.getHeight());
            } else if (getCurrentAspectRation() == AspectRatio.AR_16_9) {
                int fullWidth = cameraVisible.getWidth();
                int cutHeight = headerLayout.getHeight() + cameraVisible.getHeight();
                int cutWidth = (int) (cutHeight * 9f / 16);
                int left = (fullWidth - cutWidth) / 2;
                int right = cutWidth;
                rect.set(left,
                        0,
                        right,
                        cutHeight);
            }

            mCameraDataCollector.setCutRect(rect);
            mCameraDataCollector.collect();

            // 开始显示截屏进度
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playProgressLayout(intervalValue);
                }
            });
        }
    }

    /**
     * Puts the dots back to their start state, then hides them and the countdown label, and
     * returns the camera to continuous focus.
     */
    private void resetView() {
        showProgressLayout(0);
        progressLayout.setVisibility(View.GONE);
        timerView.setVisibility(View.GONE);

        if (mCameraManager != null) {
            mCameraManager.setFocusContinuousPicture();
        }
    }

    /**
     * Lights child i when i ≤ bitMapSize / 3 (integer division), so 0 lights only the first dot
     * and 7 lights dots 0–2. Every child of progressLayout must be a CircleTextView, because each
     * one is cast.
     */
    private void showProgressLayout(int bitMapSize) {
        progressLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < progressLayout.getChildCount(); i++) {
            CircleTextView t = (CircleTextView) progressLayout.getChildAt(i);
            if (i <= bitMapSize / 3) {
                t.setCircleColor(getResources().getColor(R.color.white));
            } else {
                t.setCircleColor(getResources().getColor(R.color.white_alpha));
            }
        }

    }

    /**
     * Lights one dot per interval, starting one interval after the call and stopping after five.
     * With 100 ms the dots light at 100, 200, 300, 400 and 500 ms. Each step also flashes the
     * preview background for a fifth of the interval, 20 ms here. The parameter fixes the interval
     * for the whole run.
     */
    private void playProgressLayout(final long intervalValue) {

        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);

            mProcessIndex = 0;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((CircleTextView)progressLayout.getChildAt(mProcessIndex++)).setCircleColor(0xFFFFFFFF);

                    cameraVisible.setBackgroundColor(0x33FFFFFF);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraVisible.setBackgroundColor(0x0);
                        }
                    }, intervalValue / 5);
                    if (mProcessIndex < 5) {
                        handler.postDelayed(this, intervalValue);
                    }
                }
            };
            handler.postDelayed(runnable, intervalValue);
        }
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Records the size and applies it to cameraVisible. Its parent must use
     * RelativeLayout.LayoutParams, because the params are cast to that type.
     */
    public void setCameraVisibleLayout(int w, int h) {
        logger.d("[setCameraVisibleLayout]width=" + w + ",height=" + h);
        this.cameraWidth = w;
        this.cameraHeight = h;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraVisible
                .getLayoutParams();
        lp.width = cameraWidth;
        lp.height = cameraHeight;
        cameraVisible.setLayoutParams(lp);
    }

    /**
     * Reads the saved preference, not isFlipOpen. In mode 1, initValue forces the front camera
     * without saving it, so the two can differ.
     */
    public boolean isFrontCamera() {
        return PreferenceUtils.isCameraFlipOpen();
    }

    /**
     * Constant names are what the aspect-ratio preference stores for getCurrentAspectRation.
     * takeGifImmediate handles all three, while initAspectRatio only sizes the preview for AR_3_4.
     */
    public enum AspectRatio {
        AR_16_9,
        AR_1_1,
        AR_3_4
    }

    /**
     * Callbacks CameraManager calls on the camera it opened.
     */
    private class CameraControl implements CameraManager.ICameraControl {

        @Override
        public void updatePreviewAndPictureSize(Camera camera) {
            // Asks CameraParametersWrap for preview and picture sizes based on 720×960 and the
            // stored aspect ratio, then writes the parameters back to the camera.
            if (camera != null) {
                CameraParametersWrap parametersWrap = new CameraParametersWrap(camera.getParameters());
                parametersWrap.setPreviewSize(720, 960, getCurrentAspectRation());
                parametersWrap.setPictureSize(720, 960, getCurrentAspectRation());

                camera.setParameters(parametersWrap.getParameters());
            }
        }

        @Override
        public void onTakePicture(final byte[] data, Camera camera) {
            // Logs only the JPEG size, in whole kilobytes: 150000 bytes prints as 146.
            logger.d("[onTakePicture]data size=" + (data.length / 1024) + "kb");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroy, so SaveGallery events reach this fragment
        // while it exists.
        EventBus.getDefault().register(this);
    }

    /**
     * By EventBus naming, this runs on the main thread. It reloads the thumbnail after the gallery
     * saves a draft.
     */
    public void onEventMainThread(TimelineEvent.SaveGallery event) {
        initDraftPreview();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 24577 is the request code used when the collector listener opens the party editor.
        if (requestCode == 24577) {
            logger.d("onActivityResult:" + resultCode);
            // On cancel the camera is reopened on the saved side, the controls blocked during
            // capture are enabled again and the progress dots are reset. On success the party
            // camera dialog is closed.
            if (resultCode == Activity.RESULT_CANCELED) {

                if (mCameraManager != null) {
                    mCameraManager.setIsOpenFront(PreferenceUtils.isCameraFlipOpen());
                    mCameraManager.onResume(getBaseActivity());
                }

                enableCameraButton();
                resetView();
            } else if (resultCode == Activity.RESULT_OK) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof HiPartyCameraDialog) {
                    ((HiPartyCameraDialog) parentFragment).dismiss();
                }
            }
        }
    }
}
