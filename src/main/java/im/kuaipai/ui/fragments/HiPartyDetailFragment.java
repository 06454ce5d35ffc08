/*
 * Shows one party as a full-screen pager of timeline media that advances by itself, with header
 * buttons, an apply bar, a draggable camera window and a page indicator strip. Creating the view
 * loads the party detail once. That result sets the play mode (limited, past or latest), which
 * controls and camera are shown and which timeline feed is read, and it starts autoplay, music,
 * the server enter call and the first timeline load. mDataList holds drafts and timelines in
 * display order; the inner LivePagerAdapter reads it, an optional cover page sits before it, and
 * edits happen under mLock. EventBus events and IM messages update the detail, the drafts and the
 * new-timeline badge. setAllVisibility must run after any detail change because it recomputes
 * mPlayStatus, which the loaders check.
 */
package im.kuaipai.ui.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.address.Address;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.im.NotificationMessage;
import com.belvinor.live.top.im.PartyCloseMessage;
import com.belvinor.live.top.im.PartyNewTimelineMessage;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.component.camera.CameraParametersWrap;
import im.kuaipai.component.camera.CameraPreview;
import im.kuaipai.component.camera.CameraViewBean;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.manager.MediaManager;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.service.location.BiuLocation;
import im.kuaipai.service.location.BiuLocationManager;
import im.kuaipai.ui.dialog.HiPartyCameraDialog;
import im.kuaipai.ui.dialog.PartyDetailDialog;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.fragments.explore.PartyLiveFragment;
import im.kuaipai.ui.im.ImMessageSimpleListener;
import im.kuaipai.ui.im.ImParserImpl;
import im.kuaipai.ui.im.MessageWatcher;
import im.kuaipai.ui.task.HPTimelinePublishManager;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.ui.views.text.BalloonTextView;
import im.kuaipai.util.BaiduMapSDKUtil;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.LayoutUtil;
import im.kuaipai.util.LocationUtil;
import im.kuaipai.util.ObjectTransformUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.SubscriberCompact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Also receives the result of a boolean dialog; a positive answer marks the user as applied and
 * opens the camera.
 */
public class HiPartyDetailFragment extends BaseFragment implements BaseDialogFragment.NotifyDialogListener<Boolean> {

    private static final Logger logger = Logger.getInstance(HiPartyDetailFragment.class.getName());

    /**
     * Offscreen page limit for the pager, so one page on each side of the current one is kept
     * alive.
     */
    private final int LIVE_VIEW_PAGE_LIMIT = 1;

    /**
     * Delay in milliseconds before a failed enter-party call is tried again.
     */
    private final int Enter_Party_Retry_Interval = 5 * 1000;

    /**
     * Request code for the storage permission; the granted and denied handlers switch on this same
     * value.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE = 66;

    private View mFragmentView;

    private RelativeLayout mCameraLayout;

    /**
     * True while the header buttons are shown. In this mode the pager's touch listener consumes
     * events, so pages cannot be swiped. False hides the buttons and lets swipes and indicator
     * scrubbing through.
     */
    private boolean mIsCoverDisplay = true;

    private String mPartyId;

    private PartyDetail mPartyDetail;

    /**
     * Starting translationX of the indicator bar: the negative screen width, so at rest the bar
     * sits fully left of the screen.
     */
    private float mInitTranslationX;

    /**
     * Screen height, or the raw height when a navigation bar exists; initView also copies it into
     * Max_Height.
     */
    private float mInitTranslationY;

    /**
     * Height bound for sizing the pager by ratio. initView replaces it with the raw height before
     * the layout is applied.
     */
    private int Max_Height = DisplayUtil.getDisplayHeight();

    private int Max_Width = DisplayUtil.getDisplayWidth();

    /**
     * Part of the strip shown by a touch on the pager; the inner layout moves up by this much.
     */
    private int mInitLivePageHeight;

    /**
     * Three times the small height. All three indicator layouts are sized to it, and pressing the
     * strip raises the inner layout by this amount.
     */
    private int mMaxLivePageHeight;

    /**
     * Resting translationY of the inner indicator layout; the dismiss animation returns to it.
     */
    private float mInitLivePageIndicatorTY;

    private int mMinLiveViewHeight;

    private RelativeLayout mFragmentLayout;

    private ImageView mBack;

    private ImageView mShare;

    private ImageView mMoreInfo;

    private TextView mPartyMainHeaderTitle;

    private RoundTextView mNotifyIcon;

    private TextView mPartyNotify;

    private RelativeLayout mLivePageIndicatorLayout;

    private RelativeLayout mIndicatorInnerLayout;

    private View mLivePageIndicator;

    private ViewPager mLiveView;

    private UnlimitedSizeLayout mPartyLiveLayout;

    private LivePagerAdapter mLivePagerAdapter;

    /**
     * Adapter position currently shown. The autoplay task and setLivePagerCurrentIndex set it
     * before moving the pager.
     */
    private int mLivePlayIndex;

    /**
     * Created with the constructing thread's looper. It runs autoplay, indicator dismiss and
     * enter-party retries, so removeCallbacks on it cancels those.
     */
    private Handler mHandler = new Handler();

    /**
     * Hides the indicator strip again. It is posted 5 seconds after touches end and removed by a
     * new press on the strip.
     */
    private Runnable mLiveViewDismissTask = new Runnable() {
        @Override
        public void run() {
            postLivePageIndicatorDismissAnimation();
        }
    };

    // Auto-advances the live pager by mPlayStep every 2 seconds, wrapping within the playable range
    private Runnable mLiveViewPlay = new Runnable() {
        @Override
        public void run() {
            // The pages that take part are the adapter count capped by mPlayMaxIndex. With limited
            // play and 30 pages, only the first 20 loop.
            int count = mLivePagerAdapter.getCount();
            if (count > mPlayMaxIndex) {
                count = mPlayMaxIndex;
            }
            if (count > 0) {
                // Adding count until the sum is non-negative lets a negative step wrap as well;
                // index 0, step -1 and count 5 give 4.
                int cur = mLivePlayIndex + mPlayStep;
                while (cur < 0) {
                    cur += count;
                }
                // Example: count 5 and index 4 give 5 % 5 = 0, so play returns to the first page.
                cur %= count;
                logger.d("Live Play: " + mLivePlayIndex + " cur:" + cur + " count:" + count);
                // When the next index equals the current one, as with a single page, the task does
                // not post itself again, so autoplay stays stopped until startPlay runs.
                if (cur != mLivePlayIndex) {
                    logger.d("Live Play: in");
                    // mLivePlayIndex is set before setCurrentItem, so LivePageListener sees no
                    // change and the indicator does not animate during autoplay.
                    mLivePlayIndex = cur;
                    mLiveView.setCurrentItem(mLivePlayIndex, false);
                    mHandler.postDelayed(mLiveViewPlay, 2 * 1000);
                }
            }
        }
    };

    /**
     * Set once the adapter is installed; startPlay does nothing before that.
     */
    private boolean mIsPartyInited = false;

    private boolean mMusicVisibility;

    /**
     * Visibility flags recomputed by setBtnDisplayStatus from the detail; mCameraVisibility
     * decides whether the preview opens and its layout shows.
     */
    private boolean mCameraVisibility;

    private boolean mPartyNotifyVisibility;

    /**
     * Index shown before the last user page change; the indicator animates from this slot.
     */
    private int mPreIndex;

    private ImMessageSimpleListener mImMsgListener;

    /**
     * New timelines announced over IM since the badge was last cleared.
     */
    private int mNewTimelineCount = 0;

    /**
     * Play mode from getPlayStatus: 1 limited, 2 past feed, 3 latest feed. It picks the timeline
     * loader and gates prefetching in the adapter.
     */
    private int mPlayStatus = 1;

    /**
     * Autoplay step and page cap set by configPlay; the cap is 20 for limited play and unbounded
     * for the other modes.
     */
    private int mPlayStep = 1;

    private int mPlayMaxIndex = Integer.MAX_VALUE;

    private int mPlayMinIndex = 0;

    private BiuLocationManager mBiuLocationManager;

    /**
     * Latest fix from the location manager, copied into each published draft; null until the first
     * update arrives.
     */
    private BiuLocation mBiuLocation;

    /**
     * Pages after the cover, newest first, holding HPTimelineDraft and Timeline objects. The
     * adapter reads it directly and edits are made under mLock.
     */
    private List<Object> mDataList = new ArrayList<>();

    private Object mLock = new Object();

    /**
     * Cursor for the notify fetch; it is reset to 0 before each request and then set to the
     * response's max timestamp.
     */
    private long mNotifyTimestamp;

    /**
     * True from a Publish event until that draft succeeds or fails. While true, onResume and
     * closing the camera dialog do not restart autoplay.
     */
    private boolean mIsPublishing = false;

    // Touching the page indicator enlarges it; dragging horizontally scrubs through the pages
    private View.OnTouchListener mIndicatorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                // A press cancels the pending hide, pauses autoplay and grows the strip to its
                // large height.
                case MotionEvent.ACTION_DOWN:
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mLiveViewDismissTask);
                    }
                    stopPlay();
                    postLivePageIndicatorLargeAnimation();
                    break;
                // On release autoplay resumes and the strip hides after 5 seconds.
                case MotionEvent.ACTION_UP:
                    startPlay();
                    if (mHandler != null) {
                        mHandler.postDelayed(mLiveViewDismissTask, 5000);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mLiveView != null && mLiveView.getAdapter() != null && mLiveView.getAdapter().getCount() > 0) {
                        float curX = event.getRawX();
                        int itemCount = mLiveView.getAdapter().getCount();
                        // Each page owns an equal slice of the screen width. With width 1080 and
                        // 10 pages the slice is 108, so x = 500 selects page 4.
                        float step = (float) DisplayUtil.getDisplayWidth() / itemCount;
                        int nextIndex = (int) (curX / step);
                        // An x equal to the full width gives index 10 in that example, which
                        // setLivePagerCurrentIndex rejects as out of range.
                        setLivePagerCurrentIndex(nextIndex);
                        logger.d("Drag Live:" + nextIndex);
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the whole gesture coming to this listener.
            return true;
        }
    };

    // Lets the floating camera preview be dragged within bounds; a short tap opens the camera
    private View.OnTouchListener mDragListener = new View.OnTouchListener() {
        // Copy of the down event, used to measure the total move on release.
        private MotionEvent mDownEvent;
        private float mInitX;
        private float mInitY;
        private float mPrevX;
        private float mPrevY;
        // Press start and release time. Release resets them, so an up with no preceding down is
        // never taken as a tap.
        private long mStart = 0;
        private long mEnd = Long.MAX_VALUE;
        private boolean mHasMove = false;
        // Time of the last accepted tap; taps within 1 second of it are ignored.
        private long mLastClickTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPrevX = x;
                    mInitX = x;
                    mPrevY = y;
                    mInitY = y;
                    mStart = System.currentTimeMillis();
                    mDownEvent = MotionEvent.obtain(event);
                    break;
                case MotionEvent.ACTION_UP: {
                    mEnd = System.currentTimeMillis();
                    int touchSlop = ViewConfiguration.get(getBaseActivity()).getScaledTouchSlop();
                    // A move whose total distance stays within the touch slop still counts as a
                    // tap. Down at (100,100) and up at (104,103) is 5 px, a tap when the slop is
                    // 8.
                    if (touchSlop > 0 && mHasMove && mDownEvent != null) {
                        double distance = Math.sqrt((event.getRawX() - mDownEvent.getRawX()) * (event.getRawX() - mDownEvent.getRawX()) + (event.getRawY() - mDownEvent.getRawY()) * (event.getRawY() - mDownEvent.getRawY()));
                        if (distance <= touchSlop) {
                            mHasMove = false;
                        }
                    }
                    // A tap must also last at most 300 ms.
                    if (!mHasMove && mEnd - mStart <= 300) {
                        logger.d("Click Camera View");
                        long now = System.currentTimeMillis();
                        if (now - mLastClickTime > 1000) {
                            mLastClickTime = now;
                            // The first tap records that the camera tip was seen for this party.
                            if (mIsShowCameraTip) {
                                setShowedCameraTip();
                            }
                            // The dialog opens at once when the permission call returns true;
                            // otherwise a later PermissionGranted event with code 22 opens it.
                            tryShowCamera();
                        }
                    }
                    mHasMove = false;
                    mStart = 0;
                    mEnd = Long.MAX_VALUE;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    mHasMove = true;
                    // Delta since the previous move, clamped below so the view's rectangle stays
                    // inside 0 to screen width and 0 to screen height.
                    float dx = x - mPrevX;
                    float dy = y - mPrevY;
                    float tX = v.getTranslationX();
                    float tY = v.getTranslationY();
                    RectF rect = new RectF(LayoutUtil.getViewRect(v));
                    // Example: left edge at 10 and dx of -30 gives dx of -10, which stops the left
                    // edge at 0.
                    if (rect.left + dx < mMinDragX) {
                        dx = mMinDragX - rect.left;
                    } else if (rect.right + dx > mMaxDragX) {
                        dx = mMaxDragX - rect.right;
                    }
                    if (rect.top + dy < mMinDragY) {
                        dy = mMinDragY - rect.top;
                    } else if (rect.bottom + dy > mMaxDragY) {
                        dy = mMaxDragY - rect.bottom;
                    }
                    // The delta is added to the current translation, so the layout position itself
                    // never changes.
                    v.setTranslationX(tX + dx);
                    v.setTranslationY(tY + dy);
                    mPrevX = x;
                    mPrevY = y;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Drag bounds in screen pixels, set in initView to the full display size.
     */
    private float mMinDragX;
    private float mMinDragY;

    private float mMaxDragX;
    private float mMaxDragY;

    /**
     * Paging cursors: mMinTimestamp for the latest feed and mMaxTimestamp for the past feed. A
     * value of 0 asks for the first page.
     */
    private long mMinTimestamp = 0;
    private long mMaxTimestamp = 0;

    /**
     * Set by onActivityResult so the next onResume skips resuming music, since the result handler
     * deals with music itself.
     */
    private boolean fromActivityResult = false;

    /**
     * Set by the adapter's prefetch and cleared when any loader finishes or fails, so prefetches
     * do not overlap.
     */
    private boolean mIsLoading;

    private BalloonTextView mPartyMoreTip;
    private BalloonTextView mFloatCameraTip;
    /**
     * Whether each one-time tip is showing for the current party.
     */
    private boolean mIsShowMoreTip;
    private boolean mIsShowCameraTip;

    private ImageView mCameraLock;

    private CameraPreview mCameraPreview;

    private CameraManager mCameraManager;

    /**
     * Posted again by enterParty's error handler, so entering is retried until it succeeds or
     * leaveParty removes it.
     */
    private Runnable mEnterParty = new Runnable() {
        @Override
        public void run() {
            enterParty();
        }
    };

    /**
     * Uses the foreground activity for the permission request with code 22, and only when that
     * activity is a BaseActivity.
     */
    private void tryShowCamera() {
        if (ActivityManager.getInstance().currentActivity() instanceof BaseActivity
                && PermissionUtil.requestCameraPermission((BaseActivity) ActivityManager.getInstance().currentActivity(), 22)) {
            showCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired once per fragment instance. A later onCreateView returns
        // the same view without repeating loads or registrations.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty_detail, container, false);
            // initArgs runs first because initView starts the publish manager with mPartyId.
            initArgs();
            initView(mFragmentView);
            initFragment();
            initEvent();
            // mPartyDetail is still null here, so setBtnDisplayStatus falls back to play status 1
            // with the camera layout visible.
            setAllVisibility(mIsCoverDisplay);
            initLocation();
            initPublish();
            // The detail request drives the rest: pager, music, tips, camera, enter call and the
            // first timeline load.
            initPartyData();
            EventBus.getDefault().register(this);
            initImMessageListener();
        }
        return mFragmentView;
    }

    /**
     * Returns false for every party, so the lock icon stays hidden and the camera branches that
     * check it always run.
     */
    private boolean isPartyLockDisplay(PartyDetail partyDetail) {
        return false;
    }

    /**
     * Opens the front or back camera from the stored flip preference, with preview and picture
     * sized for a 72 x 96 dp window at 3:4.
     */
    private void initCameraPreview(View view) {
        mCameraPreview.init();
        // The drag listener is attached before the lock check, so the window can be moved either
        // way.
        mCameraLayout.setOnTouchListener(mDragListener);
        if (isPartyLockDisplay(mPartyDetail)) return;

        mCameraManager = new CameraManager(getActivity(), new CameraViewBean(mCameraPreview, null),
                new CameraManager.ICameraControl() {
                    @Override
                    public void onTakePicture(byte[] data, final Camera camera) {

                    }

                    @Override
                    public void updatePreviewAndPictureSize(Camera camera) {
                        if (camera != null) {
                            CameraParametersWrap cameraParams = new CameraParametersWrap(camera.getParameters());
                            cameraParams.setPreviewSize(DisplayUtil.dip2px(72), DisplayUtil.dip2px(96), CameraFragment.AspectRatio.AR_3_4);
                            cameraParams.setPictureSize(DisplayUtil.dip2px(72), DisplayUtil.dip2px(96), CameraFragment.AspectRatio.AR_3_4);
                            camera.setParameters(cameraParams.getParameters());
                        }
                    }
                });
        boolean isOpenSuccess = mCameraManager.openCamera(getActivity(), PreferenceUtils.isCameraFlipOpen());
        logger.d("Open Camera:" + isOpenSuccess);
    }

    /**
     * Without arguments mPartyId stays null and initPartyData loads nothing.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mPartyId = getArguments().getString("KEY_PARTY_ID");
        }
    }

    /**
     * Measures the screen and sizes the pager and indicator before any data arrives. When a
     * navigation bar exists, raw dimensions replace the display ones.
     */
    private void initView(View view) {

        mPartyLiveLayout = (UnlimitedSizeLayout) view.findViewById(R.id.party_live_layout);

        mFragmentLayout = (RelativeLayout) view.findViewById(R.id.party_fragment);
        mBack = (ImageView) view.findViewById(R.id.party_back);
        mShare = (ImageView) view.findViewById(R.id.party_share);
        mMoreInfo = (ImageView) view.findViewById(R.id.party_more);
        mPartyMainHeaderTitle = (TextView) view.findViewById(R.id.party_header_title);

        mLivePageIndicator = view.findViewById(R.id.live_page_indicator);
        mLivePageIndicatorLayout = (RelativeLayout) view.findViewById(R.id.live_page_indicator_layout);
        mIndicatorInnerLayout = (RelativeLayout) view.findViewById(R.id.live_page_inner_layout);
        mInitTranslationY = DisplayUtil.getDisplayHeight();
        mInitTranslationX = -DisplayUtil.getDisplayWidth();
        mMinLiveViewHeight = DisplayUtil.getDisplayWidth() / 2;

        if (DisplayUtil.hasNaviBar(getBaseActivity())) {
            mInitTranslationY = DisplayUtil.getRawHeight(getBaseActivity());
            mInitTranslationX = -DisplayUtil.getRawWidth(getBaseActivity());
            mMinLiveViewHeight = DisplayUtil.getRawWidth(getBaseActivity()) / 2;
        }
        mInitLivePageHeight = getResources().getDimensionPixelSize(R.dimen.height_small);
        // Example: if height_small is 40 px, the strip is laid out 120 px tall, shows 40 px on a
        // pager touch and all 120 px while pressed.
        mMaxLivePageHeight = mInitLivePageHeight * 3;
        // Max_Height must be set before setLiveViewLayoutByRatio, which bounds the pager by it.
        Max_Height = (int) mInitTranslationY;
        mInitLivePageIndicatorTY = getResources().getDimension(R.dimen.height_mini);
        mIndicatorInnerLayout.setTranslationY(mInitLivePageIndicatorTY);
        mLivePageIndicator.setTranslationX(mInitTranslationX);

        setLayout(mLivePageIndicatorLayout, DisplayUtil.getDisplayWidth(), mMaxLivePageHeight);
        setLayout(mIndicatorInnerLayout, DisplayUtil.getDisplayWidth(), mMaxLivePageHeight);
        setLayout(mLivePageIndicator, DisplayUtil.getDisplayWidth(), mMaxLivePageHeight);

        mLiveView = (ViewPager) view.findViewById(R.id.party_live_view);
        // Sizes the pager with ratio arguments 3 and 4 inside the Max_Width and Max_Height bounds.
        setLiveViewLayoutByRatio(3, 4);

        // Publish manager setup runs on the pool executor, off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HPTimelinePublishManager.getInstance().init(mPartyId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mNotifyIcon = (RoundTextView) view.findViewById(R.id.new_timeline_nofity_icon);
        mCameraPreview = (CameraPreview) view.findViewById(R.id.camera_preview);
        mCameraLayout = (RelativeLayout) view.findViewById(R.id.camera_layout);

        mCameraLock = (ImageView) view.findViewById(R.id.camera_lock);

        // The drag bounds use the display size, not the raw size.
        mMinDragY = 0f;
        mMinDragX = 0f;
        mMaxDragX = DisplayUtil.getDisplayWidth();
        mMaxDragY = DisplayUtil.getDisplayHeight();

        mPartyMoreTip = (BalloonTextView) view.findViewById(R.id.party_more_tip);
        mFloatCameraTip = (BalloonTextView) view.findViewById(R.id.float_camera_tip);

        mPartyNotify = (TextView) view.findViewById(R.id.party_notify);
    }

    /**
     * GONE removes the tip from layout, while the setShowed methods hide it with INVISIBLE.
     */
    private void showMoreTip(boolean isShow) {
        logger.d("showMoreTip:" + isShow);
        if (isShow) {
            mPartyMoreTip.setVisibility(View.VISIBLE);
        } else {
            mPartyMoreTip.setVisibility(View.GONE);
        }
    }

    private void showCameraTip(boolean isShow) {
        logger.d("showCameraTip:" + isShow);
        if (isShow) {
            mFloatCameraTip.setVisibility(View.VISIBLE);
        } else {
            mFloatCameraTip.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tip once per party: true unless the party id is already in the stored list, and
     * false while the detail or its id is missing. With a stored ["a","b"] and party "b" the
     * result is false.
     */
    private boolean isShowMoreTip() {
        if (mPartyDetail != null && (!TextUtils.isEmpty(mPartyDetail.getPartyId()))) {
            List<String> partyIds = getShowedMoreTipPartyList();
            if (partyIds != null && partyIds.size() > 0) {
                for (String partyId : partyIds) {
                    if (mPartyDetail.getPartyId().equals(partyId)) {
                        logger.d("showMoreTip:found:" + mPartyDetail.getPartyId());
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same rule as the more tip, checked against the camera tip's own stored list.
     */
    private boolean isShowCameraTip() {
        if (mPartyDetail != null && (!TextUtils.isEmpty(mPartyDetail.getPartyId()))) {
            List<String> partyIds = getShowedCameraTipPartyList();
            if (partyIds != null && partyIds.size() > 0) {
                for (String partyId : partyIds) {
                    if (mPartyDetail.getPartyId().equals(partyId)) {
                        logger.d("isShowCameraTip:found:" + mPartyDetail.getPartyId());
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the stored JSON array of party ids. An empty preference gives null, which callers
     * treat as an empty list.
     */
    private List<String> getShowedMoreTipPartyList() {
        String showPartyTip = PreferenceUtils.getShowPartyTip();
        logger.d("showMoreTip:getShowPartyTip:" + showPartyTip);

        if (TextUtils.isEmpty(showPartyTip)) {
            return null;
        } else {
            return JSON.parseArray(showPartyTip, String.class);
        }
    }

    private List<String> getShowedCameraTipPartyList() {
        String showPartyCameraTip = PreferenceUtils.getShowPartyCameraTip();
        logger.d("showMoreTip:getShowPartyTip:" + showPartyCameraTip);

        if (TextUtils.isEmpty(showPartyCameraTip)) {
            return null;
        } else {
            return JSON.parseArray(showPartyCameraTip, String.class);
        }
    }

    /**
     * Acts only while the tip is showing. It adds the party id once, writes the list back as JSON
     * and hides the tip, so isShowMoreTip is false for this party from then on.
     */
    private void setShowedMoreTip() {
        if (mPartyDetail != null && (!TextUtils.isEmpty(mPartyDetail.getPartyId())) && mIsShowMoreTip) {
            List<String> partyIds = getShowedMoreTipPartyList();
            if (partyIds == null) {
                partyIds = new ArrayList<>();
            }
            if (!partyIds.contains(mPartyDetail.getPartyId())) {
                partyIds.add(mPartyDetail.getPartyId());
            }
            String json = JSON.toJSONString(partyIds);
            logger.d("showMoreTip:setShowPartyTip" + json);
            PreferenceUtils.setShowPartyTip(json);
            mIsShowMoreTip = false;
            mPartyMoreTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Camera-tip counterpart of setShowedMoreTip, stored under its own preference.
     */
    private void setShowedCameraTip() {
        if (mPartyDetail != null && (!TextUtils.isEmpty(mPartyDetail.getPartyId())) && mIsShowCameraTip) {
            List<String> partyIds = getShowedCameraTipPartyList();
            if (partyIds == null) {
                partyIds = new ArrayList<>();
            }
            if (!partyIds.contains(mPartyDetail.getPartyId())) {
                partyIds.add(mPartyDetail.getPartyId());
            }
            String json = JSON.toJSONString(partyIds);
            logger.d("showMoreTip:setShowPartyTip" + json);
            PreferenceUtils.setShowPartyCameraTip(json);
            mIsShowCameraTip = false;
            mFloatCameraTip.setVisibility(View.INVISIBLE);
        }
    }


    private void initFragment() {

    }

    private void initEvent() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes the host activity.
                getBaseActivity().finish();
            }
        });

        mShare.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is built on the pool executor because Glide's get() blocks until the
                // cover bitmap has loaded.
                new AsyncTask<Void, Void, ShareMessage>() {
                    @Override
                    protected ShareMessage doInBackground(Void... params) {
                        ShareMessage shareMessage = null;
                        try {
                            if (mPartyDetail != null && mPartyDetail.getUser() != null) {
                                String nick = mPartyDetail.getUser().getNick();
                                // An empty nickname is replaced with the null_name string.
                                if (TextUtils.isEmpty(nick)) {
                                    nick = getString(R.string.null_name);
                                }
                                String shareString = getString(R.string.explore_party_share, mPartyDetail.getName());
                                String bitmapUrl = PhotoUtil.getLargeFirstPic(mPartyDetail.getCover(), mPartyDetail.getCWidth(), mPartyDetail.getCHeight(), mPartyDetail.getCFrames());
                                Bitmap bitmap = null;
                                try {
                                    // Integer.MIN_VALUE for both sizes is Glide's original-size
                                    // marker. A load failure leaves bitmap null and the message is
                                    // still built with the URL.
                                    bitmap = Glide.with(HiPartyDetailFragment.this).load(bitmapUrl).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                                } catch (Exception e) {
                                }
                                shareMessage = new ShareMessage(getString(R.string.hiparty_share), shareString, shareString, mPartyDetail.getShareUrl(), bitmap, bitmapUrl, false);
                                shareMessage.setMediaUrl(bitmapUrl);
                                shareMessage.width = mPartyDetail.getCWidth();
                                shareMessage.height = mPartyDetail.getCHeight();
                                shareMessage.frames = mPartyDetail.getCFrames();
                                shareMessage.isParty = true;
                                shareMessage.setNick(nick);
                            }
                        } catch (Exception e) {
                            // Any failure yields a null message, so onPostExecute shows no dialog.
                            logger.e(e.getMessage(), e);
                        }
                        return shareMessage;
                    }

                    @Override
                    protected void onPostExecute(ShareMessage shareMessage) {
                        if (shareMessage != null) {
                            ShareDialog dialog = new ShareDialog(getBaseActivity(), R.style.select_dialog, shareMessage);
                            dialog.getWindow().setGravity(Gravity.BOTTOM);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }));

        mPartyNotify.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply is sent only when the party allows it and the apply status is -1, 2 or 3,
                // the same statuses for which setBtnDisplayStatus shows the apply label.
                if (mPartyDetail != null && mPartyDetail.isAllowApply()
                        && (mPartyDetail.getApplyStatus() == -1 || mPartyDetail.getApplyStatus() == 2 || mPartyDetail.getApplyStatus() == 3)) {
                    getDataLayer().getPartyManager().applyAction(mPartyDetail.getPartyId())
                            .compose(bindToLifecycle())
                            .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                            .observeOn(Schedulers.io()).flatMap(new Func1<Boolean, Observable<PartyDetail>>() {
                        @Override
                        public Observable<PartyDetail> call(Boolean aBoolean) {
                            // After a successful apply, the detail is fetched again.
                            return getDataLayer().getPartyManager().partyDetailRequest(mPartyDetail.getPartyId());
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<PartyDetail>() {
                                @Override
                                public void call(final PartyDetail partyDetail) {
                                    // The new detail is applied through mHandler, so the views
                                    // change on the handler's thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (partyDetail != null) {
                                                mPartyDetail = partyDetail;
                                                setAllVisibility(mIsCoverDisplay);
                                            }
                                        }
                                    });
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    logger.d(throwable.getMessage());
                                }
                            });
                }
            }
        }));


        // Tells taps from drags on the pager; its return value decides whether the pager itself
        // sees the touch.
        mLiveView.setOnTouchListener(new View.OnTouchListener() {
            private long start = 0;
            private long end = Long.MAX_VALUE;
            private MotionEvent downEvent;
            private boolean hasMove = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    end = System.currentTimeMillis();
                    int touchSlop = ViewConfiguration.get(getBaseActivity()).getScaledTouchSlop();
                    // Same rule as the camera drag: a move that stays within the touch slop still
                    // counts as a tap.
                    if (touchSlop > 0 && hasMove && downEvent != null) {
                        double distance = Math.sqrt((motionEvent.getRawX() - downEvent.getRawX()) * (motionEvent.getRawX() - downEvent.getRawX()) + (motionEvent.getRawY() - downEvent.getRawY()) * (motionEvent.getRawY() - downEvent.getRawY()));
                        if (distance <= touchSlop) {
                            hasMove = false;
                        }
                    }
                    // A real move or a press longer than 300 ms counts as browsing: autoplay
                    // resumes and the indicator hides after 5 seconds.
                    if (hasMove || (end - start > 300)) {
                        logger.d("Touch Live View");
                        startPlay();
                        if (mHandler != null) {
                            mHandler.postDelayed(mLiveViewDismissTask, 5000);
                        } else {
                            postLivePageIndicatorDismissAnimation();
                        }
                    } else {
                        logger.d("Click Live View");
                        // A tap toggles cover mode. Page user info is shown only while the cover
                        // controls are hidden.
                        mIsCoverDisplay = !mIsCoverDisplay;
                        setAllVisibility(mIsCoverDisplay);
                        if (mIsCoverDisplay) {
                            hideLiveUserInfo();
                        } else {
                            showLiveUserInfo();
                        }
                        postLivePageIndicatorDismissAnimation();
                    }
                    hasMove = false;
                    start = 0;
                    end = Long.MAX_VALUE;
                } else if (action == MotionEvent.ACTION_DOWN) {
                    start = System.currentTimeMillis();
                    // A press pauses autoplay and raises the indicator strip to its small height.
                    downEvent = MotionEvent.obtain(motionEvent);
                    stopPlay();
                    postLivePageIndicatorAppearAnimation();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    hasMove = true;
                }
                // Returning true in cover mode consumes the event, so the ViewPager does not
                // swipe. In full-screen mode it returns false and swiping works.
                return mIsCoverDisplay;
            }
        });

        mNotifyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Autoplay pauses while new timelines are fetched; addNewTimelines restarts it.
                stopPlay();
                loadTimelinesWhenNotify();
                mNewTimelineCount = 0;
                mNotifyIcon.setText(String.valueOf(mNewTimelineCount));
                mNotifyIcon.setVisibility(View.GONE);
            }
        });

        mMoreInfo.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPartyDetail != null) {
                    // Opening the detail dialog counts as having seen the more tip.
                    if (mIsShowMoreTip) {
                        setShowedMoreTip();
                    }
                    PartyDetailDialog partyDetailDialog = new PartyDetailDialog(getBaseActivity(), R.style.party_detail_dialog, mPartyDetail);
                    partyDetailDialog.show();
                }
            }
        }));
    }

    /**
     * isSetFlip applies the stored front or back choice before resuming. onResume passes false, so
     * the current choice is kept.
     */
    private void resumeCamera(boolean isSetFlip, boolean isCameraFlipOpen) {
        if (mCameraManager != null && (!isPartyLockDisplay(mPartyDetail))) {
            if (isSetFlip) {
                mCameraManager.setIsOpenFront(isCameraFlipOpen);
            }
            mCameraManager.onResume(getBaseActivity());
        }
    }

    private void pauseCamera() {
        if (mCameraManager != null && (!isPartyLockDisplay(mPartyDetail))) {
            mCameraManager.onPause();
        }
    }

    /**
     * Hides the header, pauses autoplay and releases the preview camera, then shows the camera
     * dialog under the tag HiParty. Any fragment already holding that tag is removed in the same
     * transaction.
     */
    public void showCamera() {
        hideAll();
        stopPlay();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("HiParty");
        if (prev != null) {
            ft.remove(prev);
        }
        pauseCamera();
        HiPartyCameraDialog hiPartyCameraDialog = HiPartyCameraDialog.newInstance(mPartyDetail, 2);
        if (hiPartyCameraDialog != null) {
            hiPartyCameraDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.hiparty_camera_dialog);
            hiPartyCameraDialog.setOnDismissListener(new HiPartyCameraDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the dialog restarts autoplay only when no publish is in progress, so
                    // a publish keeps the pager on its draft.
                    if (!mIsPublishing) {
                        startPlay();
                    }
                    setAllVisibility(mIsCoverDisplay);
                    // The preview resumes and reads the stored flip preference again.
                    resumeCamera(true, PreferenceUtils.isCameraFlipOpen());

                }
            });
            hiPartyCameraDialog.show(ft, "HiParty");
        }
        AnalyseUtil.onEvent(getBaseActivity(), "PARTY_SHOOT_CLICK");
    }

    private void initImMessageListener() {
        // Each callback returns true only for messages about this party, matched against the id
        // from the arguments.
        mImMsgListener = new ImMessageSimpleListener(new ImParserImpl() {
            @Override
            public boolean onPartyClose(PartyCloseMessage msg) {
                if ((msg != null) && (!TextUtils.isEmpty(msg.getPartyId()))) {
                    if (msg.getPartyId().equals(mPartyId)) {
                        ToastUtil.showToast(getResources().getString(R.string.hiparty_closed));
                        if (mPartyDetail != null) {
                            // Status 0 is the closed state in getPlayStatus and
                            // setBtnDisplayStatus, so the refresh below hides the camera.
                            mPartyDetail.setStatus(0);
                        }
                        setAllVisibility(mIsCoverDisplay);
                        if (mPartyDetail != null) {
                            logger.d("Party:" + mPartyDetail.getName() + " closed");
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onPartyNewTimeline(PartyNewTimelineMessage msg) {
                if ((msg != null) && (!TextUtils.isEmpty(msg.getPartyId()))) {
                    if (msg.getPartyId().equals(mPartyId)) {
                        notifyNewTimeline();
                        if (mPartyDetail != null) {
                            logger.d("Party:" + mPartyDetail.getName() + " have new timeline");
                        }
                        return true;
                    }
                }
                return false;
            }

            // Notifications are only logged and reported as not handled.
            @Override
            public boolean onNotification(NotificationMessage msg) {
                if ((msg != null)) {
                    logger.d("PartyId:" + msg.getPartyId() + " subType:" + msg.getSubType());
                }
                return false;
            }
        });

        // Removed again in onDestroy.
        MessageWatcher.getInstance().addListener(mImMsgListener);
    }

    private void releaseImMessageListener() {
        if (mImMsgListener != null) {
            MessageWatcher.getInstance().removeListener(mImMsgListener);
        }
    }


    /**
     * The counter always grows. The badge appears only in full-screen mode, and setAllVisibility
     * shows it when cover mode is left with a non-zero count.
     */
    private void notifyNewTimeline() {
        mNewTimelineCount++;
        if (!mIsCoverDisplay) {
            mNotifyIcon.setVisibility(View.VISIBLE);
        }
        mNotifyIcon.setText(String.valueOf(mNewTimelineCount));
    }

    /**
     * Builds the adapter over mDataList with an optional cover page, goes to page 0 and starts
     * autoplay. It must run before any timeline load, because the load callbacks call the adapter.
     */
    private void initLivePlay() {
        try {
            mLivePagerAdapter = new LivePagerAdapter(getChildFragmentManager());
            if (mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getCover())) {
                mLivePagerAdapter.setCover(mPartyDetail.getCover(), mPartyDetail.getCWidth(), mPartyDetail.getCHeight(), mPartyDetail.getCFrames(), null);
            }
            mLiveView.setAdapter(mLivePagerAdapter);
            mLiveView.setOffscreenPageLimit(LIVE_VIEW_PAGE_LIMIT);
            mLiveView.setCurrentItem(0);
            mLiveView.setOnPageChangeListener(new LivePageListener());
            // Set before startPlay, which ignores calls until this flag is true.
            mIsPartyInited = true;
            configPlay();
            startPlay();
            // New pages start with user info hidden, matching cover mode.
            hideLiveUserInfo();
        } catch (Exception e) {
            logger.d(e.getMessage(), e);
        }
    }

    /**
     * Maps the detail to a play mode. Closed (status 0) gives 3; open (status 1) with apply status
     * 1 or public pictures gives 2; anything else, null included, gives 1. An open party with
     * apply status 0 and no public pictures gives 1.
     */
    private int getPlayStatus(PartyDetail partyDetail) {
        if (partyDetail != null) {
            int partyStatus = partyDetail.getStatus();
            switch (partyStatus) {
                case 0:
                    return 3;
                case 1:
                    int applyStatus = partyDetail.getApplyStatus();
                    switch (applyStatus) {
                        case 1:
                            return 2;
                        default:
                            if (partyDetail.isPublicImg()) {
                                return 2;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * The step is 1 in every mode; only the cap differs, and limited play loops over at most 20
     * pages.
     */
    private void configPlay() {
        int playStatus = getPlayStatus(mPartyDetail);
        switch (playStatus) {
            case 1:
                mPlayStep = 1;
                mPlayMaxIndex = 20;
                break;
            case 2:
                mPlayStep = 1;
                mPlayMaxIndex = Integer.MAX_VALUE;
                break;
            case 3:
                mPlayStep = 1;
                mPlayMaxIndex = Integer.MAX_VALUE;
                break;
            default:
                break;
        }
    }

    /**
     * Removing first keeps a single pending tick, so repeated calls do not speed up autoplay; the
     * first move comes 2 seconds later.
     */
    private void startPlay() {
        if (mIsPartyInited) {
            mHandler.removeCallbacks(mLiveViewPlay);
            mHandler.postDelayed(mLiveViewPlay, 2 * 1000);
        }
    }

    public void stopPlay() {
        mHandler.removeCallbacks(mLiveViewPlay);
    }

    /**
     * Plays only when a music id is set, but it is the song id that goes to the player.
     */
    private void initMusicPlay() {
        if (mPartyDetail != null && mPartyDetail.getMusic() != null && (!TextUtils.isEmpty(mPartyDetail.getMusic().getMusicId()))) {
            MediaManager.getInstance().playMusic(mPartyDetail.getMusic().getSongId(), true);
        }
    }

    private void hideLiveUserInfo() {
        if (mLiveView != null && mLiveView.getAdapter() != null && mLiveView.getAdapter() instanceof LivePagerAdapter) {
            ((LivePagerAdapter) mLiveView.getAdapter()).setHideUserInfo(true);
            EventBus.getDefault().post(new PartyEvent.HideUserInfo());
        }
    }

    private void showLiveUserInfo() {
        if (mLiveView != null && mLiveView.getAdapter() != null && mLiveView.getAdapter() instanceof LivePagerAdapter) {
            ((LivePagerAdapter) mLiveView.getAdapter()).setHideUserInfo(false);
            EventBus.getDefault().post(new PartyEvent.ShowUserInfo());
        }
    }

    /**
     * Edits the view's existing layout params in place and sets them back so the new size takes
     * effect.
     */
    private void setLayout(View view, int width, int height) {
        if (view != null) {
            ViewGroup.LayoutParams rlp = view.getLayoutParams();
            rlp.width = width;
            rlp.height = height;
            view.setLayoutParams(rlp);
        }
    }

    private void setLiveViewLayoutByRatio(int rW, int rH) {
        if (mLiveView != null && mPartyLiveLayout != null) {
            LayoutUtil.setLayoutByRatio(mLiveView, (UnlimitedSizeLayout.LayoutParams) mLiveView.getLayoutParams(), mPartyLiveLayout, mPartyLiveLayout.getLayoutParams(), rW, rH, Max_Width, Max_Height);
        }
    }

    private void initPartyData() {
        if (!TextUtils.isEmpty(mPartyId)) {
            getDataLayer().getPartyManager()
                    .partyDetailRequest(mPartyId)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                    .subscribe(new Action1<PartyDetail>() {
                        @Override
                        public void call(PartyDetail partyDetail) {
                            if (partyDetail != null) {
                                mPartyDetail = partyDetail;
                                logPartyDetail(mPartyDetail);
                                // initLivePlay must come before the loads below, because their
                                // callbacks use mLivePagerAdapter.
                                initLivePlay();
                                initMusicPlay();
                                // setAllVisibility also sets mPlayStatus and mCameraVisibility,
                                // which the camera check and the timeline loader read next.
                                setAllVisibility(mIsCoverDisplay);
                                mIsShowMoreTip = isShowMoreTip();
                                mIsShowCameraTip = isShowCameraTip();
                                showMoreTip(mIsShowMoreTip);
                                showCameraTip(mIsShowCameraTip);
                                // The preview starts now only if the camera is allowed and the
                                // permission call returns true; otherwise a grant with code 23
                                // starts it.
                                if (mCameraVisibility) {
                                    if (PermissionUtil.requestCameraPermission(getBaseActivity(), 23)) {
                                        initCameraPreview(mFragmentView);
                                    }
                                }
                                enterParty();
                                // Without storage permission, timelines load when the grant with
                                // this code arrives.
                                if (PermissionUtil.requestStoragePermission(getBaseActivity(), STORAGE_PERMISSION_REQUEST_CODE)) {
                                    initTimelinesAndDraft();
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            ErrorCodeUtil.getInstance().handleError(throwable);
                        }
                    });
        }
    }

    /**
     * Loads the first page with refresh. The loader's doOnNext clears the list and then calls back
     * here before the page is appended, so stored drafts end up first, followed by the timelines.
     */
    private void initTimelinesAndDraft() {
        loadTimelines(true, new BaseManager.CallBack<TimelineResponse>() {
            @Override
            public void onSuccess(TimelineResponse result) {
                synchronized (mLock) {
                    // Under mLock because the list is shared with the adapter and the other
                    // loaders.
                    mDataList.addAll(0, HPTimelinePublishManager.getInstance().getDraftList());
                    mLivePagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initPublish() {
        if (!TextUtils.isEmpty(getPartyId())) {
            HPTimelinePublishManager.getInstance().init(getPartyId());
        }
    }

    /**
     * Prefers the loaded detail's id and falls back to the id from the arguments.
     */
    private String getPartyId() {
        if (mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            return mPartyDetail.getPartyId();
        }
        return mPartyId;
    }

    private void logPartyDetail(PartyDetail partyDetail) {
        if (partyDetail != null) {
            logger.d("initPartyData:" + mPartyDetail.getName() +
                    " id:" + mPartyDetail.getPartyId() +
                    "\ndesc:" + mPartyDetail.getDesc() + " isPrivacy:" + mPartyDetail.isPrivacy() +
                    "\nisMaster:" + mPartyDetail.isMaster() + " isAllowApply:" + mPartyDetail.isAllowApply() +
                    "\nisPubPic:" + mPartyDetail.isPublicImg() + " status:" + mPartyDetail.getStatus() +
                    "\napplyStatus:" + mPartyDetail.getApplyStatus() + " gKey:" + mPartyDetail.getGkeys());
        }
    }

    /**
     * Hides the header while the camera dialog is open; setAllVisibility shows it again.
     */
    public void hideAll() {
        mBack.setVisibility(View.INVISIBLE);
        mShare.setVisibility(View.INVISIBLE);
        mMoreInfo.setVisibility(View.INVISIBLE);
        mPartyMoreTip.setVisibility(View.INVISIBLE);
    }

    /**
     * Recomputes flags and play status from the detail. Cover mode shows the header; full-screen
     * mode hides it and enables indicator scrubbing. The camera window shows only in cover mode
     * and only when the camera flag allows it.
     */
    private void setAllVisibility(boolean isCoverDisplay) {
        setBtnDisplay();
        if (isCoverDisplay) {
            mBack.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.VISIBLE);
            mMoreInfo.setVisibility(View.VISIBLE);
            mPartyMoreTip.setVisibility(mIsShowMoreTip ? View.VISIBLE : View.INVISIBLE);
            // In cover mode the strip takes no touches, so scrubbing works only in full-screen
            // mode.
            mLivePageIndicatorLayout.setOnTouchListener(null);
            mNotifyIcon.setVisibility(View.INVISIBLE);
            mCameraLock.setVisibility(mCameraVisibility && isPartyLockDisplay(mPartyDetail) ? View.VISIBLE : View.GONE);
        } else {
            mBack.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mMoreInfo.setVisibility(View.GONE);
            mPartyMoreTip.setVisibility(View.INVISIBLE);
            mLivePageIndicatorLayout.setOnTouchListener(mIndicatorTouchListener);
            if (mNewTimelineCount > 0) {
                mNotifyIcon.setVisibility(View.VISIBLE);
            } else {
                mNotifyIcon.setVisibility(View.INVISIBLE);
            }
            mCameraLock.setVisibility(View.GONE);
        }
        mCameraLayout.setVisibility(mCameraVisibility && isCoverDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Animates only when the strip is above its rest position, so repeated calls do nothing once
     * it has settled.
     */
    private void postLivePageIndicatorDismissAnimation() {
        if (mIndicatorInnerLayout != null) {
            float curTranslateY = mIndicatorInnerLayout.getTranslationY();
            if (curTranslateY < mInitLivePageIndicatorTY) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY", curTranslateY, mInitLivePageIndicatorTY);
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    /**
     * Raises the strip to show mInitLivePageHeight, and does nothing if it is already that high or
     * higher.
     */
    private void postLivePageIndicatorAppearAnimation() {
        if (mIndicatorInnerLayout != null) {
            float curTranslateY = mIndicatorInnerLayout.getTranslationY();
            if (curTranslateY > mInitLivePageIndicatorTY - mInitLivePageHeight) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY", curTranslateY, mInitLivePageIndicatorTY - mInitLivePageHeight);
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    /**
     * The appear animation and this one both start from the same current position; this one goes
     * to the full large height.
     */
    private void postLivePageIndicatorLargeAnimation() {
        if (mIndicatorInnerLayout != null) {
            float curTranslateY = mIndicatorInnerLayout.getTranslationY();
            postLivePageIndicatorAppearAnimation();
            if (curTranslateY > mInitLivePageIndicatorTY - mMaxLivePageHeight) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY", curTranslateY, mInitLivePageIndicatorTY - mMaxLivePageHeight);
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    /**
     * Loads without a callback; the adapter's prefetch uses this form.
     */
    private void loadTimelines(boolean refresh) {
        String pid = null;
        if (mPartyDetail != null) {
            pid = mPartyDetail.getPartyId();
        } else if (mPartyId != null) {
            pid = mPartyId;
        }
        loadTimelines(refresh, null);
    }

    /**
     * Dispatches on mPlayStatus to the limited, past or latest loader. Each loader checks the
     * status again and needs a non-empty id, so an empty id loads nothing.
     */
    private void loadTimelines(boolean refresh, BaseManager.CallBack<TimelineResponse> callBack) {
        String pid = null;
        if (mPartyDetail != null) {
            pid = mPartyDetail.getPartyId();
        } else if (mPartyId != null) {
            pid = mPartyId;
        }
        switch (mPlayStatus) {
            case 1:
                loadLimitedTimelines(refresh, pid, callBack);
                break;
            case 2:
                loadPastTimelines(refresh, pid, callBack);
                break;
            case 3:
                loadLatestTimeline(refresh, pid, callBack);
                break;
            default:
                break;
        }
    }

    /**
     * Only the past feed is refreshed on notify. It fetches from timestamp 0 and hands the result
     * to addNewTimelines, which drops anything not newer than the list.
     */
    private void loadTimelinesWhenNotify() {
        if (mPlayStatus == 2 && (!TextUtils.isEmpty(getPartyId()))) {
            mNotifyTimestamp = 0;
            getDataLayer().getPartyManager().pastTimelinesRequest(getPartyId(), mNotifyTimestamp)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                    .subscribe(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            if (timelineResponse != null && timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                mNotifyTimestamp = timelineResponse.getMaxTimestamp();
                                addNewTimelines(Arrays.asList(timelineResponse.getTimelines()));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * Keeps only timelines newer than the newest ctime already listed and puts them at the front,
     * other users' before the current user's. With list [T1 at 100] and incoming A (other, 120), B
     * (own, 130) and C (90), C is dropped and the list becomes [A, B, T1].
     */
    private void addNewTimelines(List<Timeline> timelines) {
        if (timelines != null && mDataList != null) {
            List<Timeline> newNotMeList = new ArrayList<>();
            List<Timeline> newButMeList = new ArrayList<>();
            // Starting at Integer.MIN_VALUE means that, with no timelines listed, every incoming
            // one counts as newer.
            long maxTimestamp = Integer.MIN_VALUE;
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i) instanceof Timeline) {
                    long ctime = ((Timeline) mDataList.get(i)).getCtime();
                    if (ctime > maxTimestamp) {
                        maxTimestamp = ctime;
                    }
                }
            }
            String uid = KuaipaiService.getInstance().getUserId();
            // Without a user id, no timeline is added.
            if (!TextUtils.isEmpty(uid)) {
                for (int j = 0; j < timelines.size(); j++) {
                    if (timelines.get(j).getCtime() > maxTimestamp) {
                        if (timelines.get(j).getUser() != null && uid.equals(timelines.get(j).getUser().getUid())) {
                            newButMeList.add(timelines.get(j));
                        } else {
                            newNotMeList.add(timelines.get(j));
                        }
                    }
                }
            }
            synchronized (mLock) {
                // Published drafts are removed from the list and from the publish manager before
                // the new items go in.
                mLivePagerAdapter.removeSuccessDraft();
                mDataList.addAll(0, newButMeList);
                mDataList.addAll(0, newNotMeList);
                mLivePagerAdapter.notifyDataSetChanged();
            }
            // Jumps to the first page after the cover, where the newest item now sits.
            setLivePagerCurrentIndex(mLivePagerAdapter.getCoverCount());
            startPlay();
        }
    }

    /**
     * Pages through the past feed with mMaxTimestamp as the cursor. Refresh resets the cursor to 0
     * and clears the list in doOnNext before the callback runs, so items the callback adds land
     * ahead of the page appended in subscribe.
     */
    private void loadPastTimelines(final boolean refresh, String pid, final BaseManager.CallBack<TimelineResponse> callBack) {
        if (mPlayStatus == 2 && !TextUtils.isEmpty(pid)) {
            if (refresh) {
                mMaxTimestamp = 0;
            }
            logger.d("loadPastTimelines: " + mMaxTimestamp);
            getDataLayer().getPartyManager().pastTimelinesRequest(pid, mMaxTimestamp)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                    .doOnNext(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            logger.d("loadPastTimelines doOnNext:" + refresh);
                            synchronized (mLock) {
                                if (refresh) {
                                    mDataList.clear();
                                    mLivePagerAdapter.notifyDataSetChanged();
                                }
                            }
                            if (callBack != null && timelineResponse != null) {
                                logger.d("callback on loadPastTimelines");
                                callBack.onSuccess(timelineResponse);
                            }
                        }
                    })
                    .subscribe(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            if (timelineResponse != null) {
                                // The response's max timestamp becomes the cursor for the next
                                // page, even when no timelines came back.
                                mMaxTimestamp = timelineResponse.getMaxTimestamp();
                                if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                    synchronized (mLock) {
                                        logger.d("loadPastTimelines success:" + refresh);
                                        mDataList.addAll(Arrays.asList(timelineResponse.getTimelines()));
                                        mLivePagerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            mIsLoading = false;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mIsLoading = false;
                        }
                    });
        }
    }

    /**
     * Same shape as the past loader, but with mMinTimestamp as the cursor and the latest-timelines
     * request.
     */
    private void loadLatestTimeline(final boolean refresh, String pid, final BaseManager.CallBack<TimelineResponse> callBack) {
        if (mPlayStatus == 3 && !TextUtils.isEmpty(pid)) {
            if (refresh) {
                mMinTimestamp = 0;
            }
            logger.d("loadLatestTimeline: " + mMinTimestamp);
            getDataLayer().getPartyManager().latestTimelinesRequest(pid, mMinTimestamp)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                    .doOnNext(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            if (refresh) {
                                synchronized (mLock) {
                                    mDataList.clear();
                                    mLivePagerAdapter.notifyDataSetChanged();
                                }
                            }
                            if (callBack != null && timelineResponse != null) {
                                callBack.onSuccess(timelineResponse);
                            }
                        }
                    })
                    .subscribe(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            if (timelineResponse != null) {
                                mMinTimestamp = timelineResponse.getMinTimestamp();
                                if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                    synchronized (mLock) {
                                        mDataList.addAll(Arrays.asList(timelineResponse.getTimelines()));
                                        mLivePagerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            mIsLoading = false;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mIsLoading = false;
                        }
                    });
        }
    }

    /**
     * The limited feed has no cursor: every response clears the list and replaces its contents.
     */
    private void loadLimitedTimelines(boolean refresh, String pid, final BaseManager.CallBack<TimelineResponse> callBack) {
        if (mPlayStatus == 1 && !TextUtils.isEmpty(pid)) {
            getDataLayer().getPartyManager().limitedTimelinesRequest(pid)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                    .doOnNext(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            synchronized (mLock) {
                                mDataList.clear();
                                mLivePagerAdapter.notifyDataSetChanged();
                            }
                            if (callBack != null && timelineResponse != null) {
                                callBack.onSuccess(timelineResponse);
                            }
                        }
                    })
                    .subscribe(new Action1<TimelineResponse>() {
                        @Override
                        public void call(TimelineResponse timelineResponse) {
                            if (timelineResponse != null && timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                synchronized (mLock) {
                                    mDataList.addAll(Arrays.asList(timelineResponse.getTimelines()));
                                    mLivePagerAdapter.notifyDataSetChanged();
                                }
                            }
                            mIsLoading = false;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mIsLoading = false;
                        }
                    });
        }
    }

    private void setBtnDisplay() {
        setBtnDisplayStatus(mPartyDetail);
    }

    /**
     * Starts from camera shown and notify bar hidden, then applies the party status: closed hides
     * the camera, open shows camera and notify bar. Non-masters are then narrowed by apply
     * permission and apply status. An open party, not master, apply allowed and apply status 0
     * gives no camera and a visible waiting label.
     */
    private void setBtnDisplayStatus(PartyDetail partyDetail) {
        mPlayStatus = getPlayStatus(partyDetail);
        mCameraVisibility = true;
        mPartyNotifyVisibility = false;
        mMusicVisibility = false;
        // A null detail keeps the defaults: camera shown and play status 1.
        if (partyDetail != null) {
            boolean isMaster = partyDetail.isMaster();
            boolean isAllowApply = partyDetail.isAllowApply();
            int applyStatus = partyDetail.getApplyStatus();
            int partyStatus = partyDetail.getStatus();
            switch (partyStatus) {
                case 0:
                    mMusicVisibility = true;
                    mCameraVisibility = false;
                    mPartyNotifyVisibility = false;
                    break;
                case 1:
                    mMusicVisibility = true;
                    mCameraVisibility = true;
                    mPartyNotifyVisibility = true;
                    break;
                default:
                    break;
            }
            if (isMaster) {
                mPartyNotifyVisibility = false;
            } else {
                // When applying is not allowed, the camera shows only for apply status 1, even
                // when the party is closed.
                if (!isAllowApply) {
                    mMusicVisibility = false;
                    mCameraVisibility = applyStatus == 1;
                    mPartyNotifyVisibility = false;
                    mPartyNotify.setVisibility(View.GONE);
                } else {
                    // Apply statuses -1, 2 and 3 show the apply label if the party is open; 0
                    // shows the waiting label; 1 keeps the camera choice from the party status.
                    switch (applyStatus) {
                        case -1:
                        case 2:
                        case 3:
                            mMusicVisibility = false;
                            mCameraVisibility = false;
                            mPartyNotify.setVisibility(mPartyNotifyVisibility ? View.VISIBLE : View.INVISIBLE);
                            mPartyNotifyVisibility = mPartyNotifyVisibility;
                            mPartyNotify.setText(getString(R.string.hiparty_apply));
                            // The colours are set only while the fragment is attached.
                            if (isAdded()) {
                                mPartyNotify.setTextColor(Color.BLACK);
                                mPartyNotify.setBackgroundColor(getResources().getColor(R.color.base_cyan));
                            }
                            break;
                        case 0:
                            mMusicVisibility = false;
                            mCameraVisibility = false;
                            mPartyNotify.setVisibility(View.VISIBLE);
                            mPartyNotifyVisibility = mPartyNotifyVisibility;
                            mPartyNotify.setText(getString(R.string.hiparty_apply_waiting));
                            mPartyNotify.setTextColor(Color.WHITE);
                            mPartyNotify.setBackgroundColor(Color.BLACK);
                            break;
                        case 1:
                            mMusicVisibility = false;
                            mCameraVisibility = mCameraVisibility;
                            mPartyNotify.setVisibility(View.GONE);
                            mPartyNotifyVisibility = false;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks the draft as published, with its final media URL, in both the adapter list and the
     * publish manager. It refreshes the cover when the party had no pictures, then starts the next
     * queued publish.
     */
    public void onEventMainThread(HiPartyEvent.PublishSuccess event) {
        logger.d("onEventMainThread:PublishSuccess:" + event.getDraftId());
        if (event != null && event.getTimelineDetail() != null && (!TextUtils.isEmpty(event.getDraftId()))) {
            HPTimelinePublishManager.getInstance().setTaskStatus(event.getDraftId(), 0);
            mLivePagerAdapter.markDraftSuccess(event.getDraftId(), event.getTimelineDetail().getMediaurl());
            HPTimelinePublishManager.getInstance().markDraftSuccess(event.getDraftId(), event.getTimelineDetail().getMediaurl());
            if (mPartyDetail != null && mPartyDetail.getPicnum() == 0) {
                refreshCover();
            }
            mIsPublishing = false;
            HPTimelinePublishManager.getInstance().startNextTask();
        }
    }

    /**
     * Fetches the detail again and swaps the cover page only when the new cover URL is non-empty
     * and different; the detail is replaced either way.
     */
    private void refreshCover() {
        if (!TextUtils.isEmpty(mPartyId)) {
            getDataLayer().getPartyManager()
                    .partyDetailRequest(mPartyId)
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                    .subscribe(new Action1<PartyDetail>() {
                        @Override
                        public void call(PartyDetail partyDetail) {
                            if (partyDetail != null) {
                                if ((!TextUtils.isEmpty(partyDetail.getCover())) && (!partyDetail.getCover().equals(mPartyDetail.getCover()))) {
                                    mLivePagerAdapter.setCover(partyDetail.getCover(), partyDetail.getCWidth(), partyDetail.getCHeight(), partyDetail.getCFrames(), null);
                                }
                                mPartyDetail = partyDetail;
                                logPartyDetail(mPartyDetail);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * Ends the publishing state and resets the task status, so autoplay can resume again.
     */
    public void onEventMainThread(HiPartyEvent.PublishFailed event) {
        logger.d("onEventMainThread:PublishFailed:" + event.getDraftId());
        if (event != null) {
            mIsPublishing = false;
            HPTimelinePublishManager.getInstance().setTaskStatus(event.getDraftId(), 0);
        }
    }

    /**
     * Stamps a new draft with this party and the last known location, adds it to the publish
     * manager and to the front of the pager list, starts publishing and jumps to the draft's page.
     */
    public void onEventMainThread(HiPartyEvent.Publish event) {
        logger.d("onEventMainThread:Publish:" + event.getDraft().getId());
        if (event != null && mPartyDetail != null) {
            HPTimelineDraft draft = event.getDraft();
            setAllVisibility(mIsCoverDisplay);
            // Closes the camera dialog if it is still open.
            hideCamera();
            if (draft != null) {
                mIsPublishing = true;
                draft.setPartyId(mPartyDetail.getPartyId());
                Address address = LocationUtil.locationToAddress(mBiuLocation);
                draft.setLat(address.getLat());
                draft.setLng(address.getLng());
                draft.setCity(address.getCity());
                // Both lists change under one lock. addDraft takes mLock again, which Java allows
                // on the same thread.
                synchronized (mLock) {
                    HPTimelinePublishManager.getInstance().addDraft(draft);
                    mLivePagerAdapter.addDraft(draft);
                }
                HPTimelinePublishManager.getInstance().start();
                playPublishTimeline(draft);
            }
        }
    }

    /**
     * Request codes match the ones used when asking: 22 opens the camera dialog, 23 the preview,
     * 35 location and STORAGE_PERMISSION_REQUEST_CODE the timeline load.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case 22:
                showCamera();
                break;
            case 23:
                initCameraPreview(mFragmentView);
                break;
            case 35:
                innerInitLocation();
                break;
            case STORAGE_PERMISSION_REQUEST_CODE:
                initTimelinesAndDraft();
                break;
        }
    }

    /**
     * Each denied request shows the explanation for its permission; camera codes 22 and 23 share
     * one message.
     */
    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case 22:
            case 23:
                ToastUtil.showToast(R.string.permission_explanation_camera);
                break;
            case 35:
                ToastUtil.showToast(R.string.permission_explanation_location);
                break;
            case STORAGE_PERMISSION_REQUEST_CODE:
                ToastUtil.showToast(R.string.permission_explanation_storage);
                break;
        }
    }

    /**
     * Indexes outside the adapter range are ignored. mLivePlayIndex is set first, so the page
     * listener sees no change and the indicator does not animate.
     */
    private void setLivePagerCurrentIndex(int index) {
        if (index >= 0 && index < mLivePagerAdapter.getCount()) {
            mLivePlayIndex = index;
            mLiveView.setCurrentItem(mLivePlayIndex, false);
        }
    }

    /**
     * Pauses autoplay and selects the draft's page. getDraftPosition returns -2 when the draft is
     * missing, which the positive check rejects; position 0 is skipped as well.
     */
    private void playPublishTimeline(HPTimelineDraft draft) {
        if (draft != null) {
            try {
                stopPlay();
                int position = mLivePagerAdapter.getDraftPosition(draft.getId());
                if (position > 0 && position < mLivePagerAdapter.getCount()) {
                    setLivePagerCurrentIndex(position);
                }
            } catch (Exception e) {
                logger.d(e.getMessage(), e);
            }
        }
    }

    /**
     * Dismisses the camera dialog and removes its fragment in one commit; any exception from the
     * transaction is caught.
     */
    private void hideCamera() {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("HiParty");
            if (prev != null) {
                if (prev instanceof HiPartyCameraDialog) {
                    ((HiPartyCameraDialog) prev).dismiss();
                }
                ft.remove(prev);
            }
            ft.commit();
        } catch (Exception e) {

        }
    }

    /**
     * The activity finishes only when the party turns private; other privacy changes reconfigure
     * play and controls.
     */
    public void onEventMainThread(HiPartyEvent.PrivacyChanged event) {
        if (event != null) {
            if (event.getParty() != null && mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getPartyId())
                    && mPartyDetail.getPartyId().equals(event.getParty().getPartyId())) {
                if (mPartyDetail.isPrivacy() != event.getParty().isPrivacy() && event.getParty().isPrivacy()) {
                    getBaseActivity().finish();
                } else {
                    configPlay();
                    setAllVisibility(mIsCoverDisplay);
                }
            }
        }
    }

    public void onEventMainThread(HiPartyEvent.PubPicChanged event) {

    }

    public void onEventMainThread(HiPartyEvent.NameChanged event) {
        if (event != null && event.getParty() != null) {

        }
    }

    /**
     * Copies the new apply permission only when it differs, then reconfigures play and controls.
     */
    public void onEventMainThread(HiPartyEvent.AllowApplyChanged event) {
        if (event != null && event.getParty() != null && mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getPartyId())
                && mPartyDetail.getPartyId().equals(event.getParty().getPartyId())
                && mPartyDetail.isAllowApply() != event.getParty().isAllowApply()) {
            mPartyDetail.setAllowApply(event.getParty().isAllowApply());
            configPlay();
            setAllVisibility(mIsCoverDisplay);
        }
    }

    /**
     * Reacts only to an open party becoming closed. Status 0 gives play status 3, which lifts the
     * 20-page cap.
     */
    public void onEventMainThread(HiPartyEvent.Closed event) {
        if (event != null && event.getParty() != null && mPartyDetail != null && !TextUtils.isEmpty(mPartyDetail.getPartyId())
                && mPartyDetail.getPartyId().equals(event.getParty().getPartyId())
                && event.getParty().getStatus() == 0
                && mPartyDetail.getStatus() != 0) {
            mPartyDetail.setStatus(0);
            configPlay();
            setAllVisibility(mIsCoverDisplay);
        }
    }

    /**
     * Removes the draft from the manager and the list together, then rebuilds the pages.
     */
    public void onEventMainThread(HiPartyEvent.DraftRemoved event) {
        if (event != null) {
            synchronized (mLock) {
                HPTimelinePublishManager.getInstance().removeDraft(event.getDraftId());
                mLivePagerAdapter.removeDraft(event.getDraftId());
                mLivePagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests fine and coarse location with code 35; if the permission is not yet held, the grant
     * event calls innerInitLocation.
     */
    private void initLocation() {
        if (PermissionUtil.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, getBaseActivity(), 35, R.string.permission_explanation_location_when_add_tag)) {
            innerInitLocation();
        }
    }

    /**
     * Initialises the map SDK once, then keeps the newest location in mBiuLocation for use in
     * drafts.
     */
    public void innerInitLocation() {
        if (!BaiduMapSDKUtil.isInitialized()) {
            BaiduMapSDKUtil.init();
        }
        mBiuLocationManager = new BiuLocationManager(getBaseActivity(), new BiuLocationManager.BiuLocationListener() {
            @Override
            public void onLocationChanged(BiuLocation location) {
                logger.d("[onLocationChanged]");
                mBiuLocation = location;
            }
        });
        mBiuLocationManager.activate(true);
    }

    /**
     * Slides the bar from the previous page's slot to the current one. The bar is screen-wide and
     * starts one width to the left, so at index i its right edge sits at i+1 slices. Width 1080
     * and 4 pages give 270 px slices; index 1 means translationX -1080 + 540 = -540, half the
     * screen covered.
     */
    private void postIndicatorAnimation() {
        if (mLivePlayIndex != mPreIndex && mLivePageIndicator != null && mLiveView != null && mLiveView.getAdapter() != null) {
            int currentItemCount = mLiveView.getAdapter().getCount();
            if (currentItemCount > 0) {
                float step = (float) DisplayUtil.getDisplayWidth() / currentItemCount;
                ObjectAnimator animator = ObjectAnimator.ofFloat(mLivePageIndicator, "translationX",
                        mInitTranslationX + (mPreIndex + 1) * step, mInitTranslationX + (mLivePlayIndex + 1) * step);
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set first, so the onResume that follows the result does not resume music.
        fromActivityResult = true;
        super.onActivityResult(requestCode, resultCode, data);
        // Request 204 with RESULT_OK and data returns a chosen music. It is stored in the detail,
        // sent to the server (an empty id when none was chosen) and played when it has a song id.
        if (resultCode == Activity.RESULT_OK && requestCode == 204) {
            if (data != null) {
                BiuMusic music = data.getParcelableExtra("music");
                mPartyDetail.setMusic(ObjectTransformUtil.getMusic(mPartyDetail.getMusic(), music));
                getDataLayer().getPartyManager().useMusicAction(mPartyDetail.getPartyId(), music == null ? "" : music.getMusicId())
                        .compose(bindToLifecycle())
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                if (aBoolean) {
                                    ToastUtil.showToast(R.string.apply_music_success);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
                if (music != null && (!TextUtils.isEmpty(music.getSongId()))) {
                    MediaManager.getInstance().playMusic(music.getSongId());
                }
            }
        } else {
            // Any other result replays the party's current song.
            if (mPartyDetail != null && mPartyDetail.getMusic() != null && (!TextUtils.isEmpty(mPartyDetail.getMusic().getSongId()))) {
                MediaManager.getInstance().playMusic(mPartyDetail.getMusic().getSongId());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus and IM, stops music and stops location updates.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        releaseImMessageListener();
        MediaManager.getInstance().stopMusic();
        if (mBiuLocationManager != null) {
            mBiuLocationManager.deactive();
        }
    }

    @Override
    public void onPause() {
        pauseCamera();
        // Leaving also cancels any pending enter retry.
        leaveParty();
        stopPlay();
        MediaManager.getInstance().pauseMusic();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Music is resumed only when the screen is not returning from an activity result.
        if (!fromActivityResult) {
            MediaManager.getInstance().resumeMusic();
        }
        resumeCamera(false, false);
        fromActivityResult = false;
        if (!mIsPublishing) {
            startPlay();
        }
        // The party is entered again on every resume; only play status 2 sends the request.
        enterParty();
    }

    /**
     * Tells the server the user is in the party when play status is 2. A failure schedules
     * mEnterParty, which retries every 5 seconds until a call succeeds or leaveParty removes it.
     */
    private void enterParty() {
        if ((mPartyDetail != null) && (this.getPlayStatus(mPartyDetail) == 2) && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            getDataLayer().getPartyManager().enterPartyAction(mPartyDetail.getPartyId())
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<Void>applyIoSchedulers())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            logger.e("enter");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mHandler.postDelayed(mEnterParty, Enter_Party_Retry_Interval);
                        }
                    });
        }
    }

    /**
     * Cancels pending retries, then sends leave for the same play-status-2 parties.
     */
    private void leaveParty() {
        mHandler.removeCallbacks(mEnterParty);
        if ((mPartyDetail != null) && (this.getPlayStatus(mPartyDetail) == 2) && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            getDataLayer().getPartyManager().leavePartyAction(mPartyDetail.getPartyId())
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<Void>applyIoSchedulers())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            logger.e("leave");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * A true value marks the user as applied (status 1), enters the party and opens the camera;
     * false does nothing.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment, Boolean value) {
        if (value) {
            ToastUtil.showToast(R.string.apply_party_success);
            mPartyDetail.setApplyStatus(1);
            getDataLayer().getPartyManager().enterPartyAction(mPartyDetail.getPartyId())
                    .compose(bindToLifecycle())
                    .compose(SchedulersCompat.<Void>applyIoSchedulers())
                    .subscribe(SubscriberCompact.<Void>getBlankSubscriber());
            showCamera();
        }
    }

    private class LivePageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Only changes the index does not already hold animate the indicator. Autoplay and
         * programmatic jumps set mLivePlayIndex first and skip it, so only user swipes animate.
         */
        @Override
        public void onPageSelected(int position) {
            if (mLivePlayIndex != position) {
                logger.d("onPageSelected:Live View:" + position + " PI:" + mLivePlayIndex);
                mPreIndex = mLivePlayIndex;
                mLivePlayIndex = position;
                postIndicatorAnimation();
            }
        }
    }

    /**
     * Pages are an optional cover page followed by the mDataList items. getItemPosition always
     * returns POSITION_NONE, so every notifyDataSetChanged rebuilds all page fragments.
     */
    private class LivePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * List size last seen by getCount.
         */
        private int mSize;

        /**
         * Cover page data. Null means there is no cover page, and positions map straight to
         * mDataList.
         */
        private Timeline mCover;

        /**
         * Time of the last prefetch. Starting at Integer.MIN_VALUE lets the first prefetch happen
         * at once.
         */
        private long mLastLoadTime = Integer.MIN_VALUE;

        /**
         * Passed to new pages as their hide-user-info flag.
         */
        private boolean mHideUserInfo = true;


        public LivePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the cover count plus the list size, so a cover plus 12 items gives 13. When the
         * list size differs from mSize, mSize is updated and notifyDataSetChanged is called first.
         */
        @Override
        public int getCount() {
            int count = 0;
            int coverCount = getCoverCount();
            if (mDataList != null) {
                if (mDataList.size() != mSize) {
                    mSize = mDataList.size();
                    notifyDataSetChanged();
                }
                count = count + mSize;
            }
            return coverCount + count;
        }

        public int getCoverCount() {
            return mCover == null ? 0 : 1;
        }

        public int getLivePageCount() {
            return mDataList != null ? mDataList.size() : 0;
        }

        /**
         * A position below the cover count gives the cover; other positions map to list index
         * position minus cover count. Out-of-range indexes, and items that are neither drafts nor
         * timelines, give an empty page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            int coverCount = getCoverCount();
            if (position >= 0) {
                if (position < coverCount) {
                    fragment = PartyLiveFragment.newInstance(mCover, true);
                } else {
                    if (mDataList != null) {
                        int adjustedPos = position - coverCount;
                        long currentTime = System.currentTimeMillis();
                        // Prefetch more timelines when nearing the loaded edge, at most once every 10 seconds
                        if (mDataList.size() > 5 && currentTime - mLastLoadTime > 10 * 1000) {
                            // The latest feed prefetches within 5 of the front and the past feed
                            // within 5 of the end; with 20 items, the past feed triggers from
                            // index 15.
                            if ((adjustedPos < 5 && mPlayStatus == 3) || (adjustedPos >= mDataList.size() - 5 && mPlayStatus == 2)) {
                                if (!mIsLoading) {
                                    mIsLoading = true;
                                    mLastLoadTime = currentTime;
                                    loadTimelines(false);
                                    logger.d(String.format("getItem: [%1$s]", position));
                                }
                            }
                        }
                        if (adjustedPos < mDataList.size() && adjustedPos >= 0) {
                            if (mDataList.get(adjustedPos) instanceof HPTimelineDraft) {
                                // Position 0 reaches here only when there is no cover, and that
                                // first page always hides user info.
                                return PartyLiveFragment.newInstance((HPTimelineDraft) mDataList.get(adjustedPos), position == 0 ? true : mHideUserInfo);
                            } else if (mDataList.get(adjustedPos) instanceof Timeline) {
                                return PartyLiveFragment.newInstance((Timeline) mDataList.get(adjustedPos), position == 0 ? true : mHideUserInfo);
                            }
                        }
                    }
                    fragment = PartyLiveFragment.newInstance(null);
                }
            }
            return fragment;
        }


        @Override
        public int getItemPosition(Object object) {
            logger.d("getItemPosition:CC:" + getCoverCount() + " LC:" + getLivePageCount());
            if (object != null) {
                if (getCoverCount() == 1 && object == mCover) {
                    logger.d("getItemPosition: cover");
                }
            }
            return POSITION_NONE;
        }

        /**
         * Returns the pager position of the draft with the cover counted, or -2 when the id is
         * empty or not found.
         */
        public int getDraftPosition(String draftId) {
            int position = -2;
            if (TextUtils.isEmpty(draftId)) {
                return position;
            }
            int coverCount = getCoverCount();
            if (mDataList != null && mDataList.size() > 0) {
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof HPTimelineDraft) {
                        if (draftId.equals(((HPTimelineDraft) mDataList.get(i)).getId())) {
                            return i + coverCount;
                        }
                    }
                }
            }
            return position;
        }

        /**
         * Timeline counterpart of getDraftPosition, matched by timeline id, with -2 for empty ids,
         * an empty list or no match.
         */
        public int getTimelinePosition(String timelineId) {
            int position = -2;
            if (TextUtils.isEmpty(timelineId)) {
                return position;
            }
            if (mDataList == null || mDataList.size() == 0) {
                return position;
            }
            int coverCount = getCoverCount();
            if (mDataList != null) {
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof Timeline && timelineId.equals(((Timeline) mDataList.get(i)).getTimelineId())) {
                        return i + coverCount;
                    }
                }
            }

            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Replaces the cover page only when the URL is non-empty and width, height and frames are
         * all positive; otherwise the old cover stays.
         */
        public void setCover(String cover, int width, int height, int frames, String id) {
            synchronized (mLock) {
                if (!TextUtils.isEmpty(cover) && width > 0 && height > 0 && frames > 0) {
                    Timeline timeline = new Timeline();
                    timeline.setWidth(width);
                    timeline.setHeight(height);
                    timeline.setFrames(frames);
                    timeline.setMediaurl(cover);
                    timeline.setTimelineId(id);
                    mCover = timeline;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Indexes are inserted at the front, so removal runs from highest to lowest and earlier
         * removals do not shift later ones; published drafts at 1 and 3 are removed as 3, then 1.
         * The int cast selects removal by index rather than by object.
         */
        public void removeSuccessDraft() {
            if (mDataList != null) {
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof HPTimelineDraft) {
                        if (((HPTimelineDraft) mDataList.get(i)).getIsPublishSuccess()) {
                            HPTimelinePublishManager.getInstance().removeDraft(((HPTimelineDraft) mDataList.get(i)).getId());
                            indexes.add(0, i);
                        }
                    }
                }
                for (int j = 0; j < indexes.size(); j++) {
                    mDataList.remove((int) indexes.get(j));
                }
            }
        }

        /**
         * Flags the draft as uploaded and published and points it at the final media URL; an
         * unknown id changes nothing.
         */
        public void markDraftSuccess(String draftId, String mediaUrl) {
            if ((!TextUtils.isEmpty(draftId)) && mDataList != null) {
                int index = findDraft(draftId);
                if (index >= 0 && index < getCount()) {
                    Object draft = mDataList.get(index);
                    if (draft instanceof HPTimelineDraft) {
                        ((HPTimelineDraft) draft).setIsPublishSuccess(true);
                        ((HPTimelineDraft) draft).setIsUploadSuccess(true);
                        ((HPTimelineDraft) draft).setMediaURL(mediaUrl);
                    }
                }
            }
        }

        /**
         * Removes the first draft with that id without notifying; callers rebuild the pages
         * themselves.
         */
        public void removeDraft(String draftId) {
            if ((!TextUtils.isEmpty(draftId)) && mDataList != null) {
                int index = findDraft(draftId);
                if (index >= 0 && index < getCount()) {
                    mDataList.remove(index);
                }
            }
        }

        /**
         * Returns the list index of the first draft with that id, with the cover not counted, or
         * -1.
         */
        public int findDraft(String draftId) {
            if (TextUtils.isEmpty(draftId)) {
                return -1;
            }
            if (mDataList != null) {
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof HPTimelineDraft) {
                        if (draftId.equals(((HPTimelineDraft) mDataList.get(i)).getId())) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Replaces a draft with the same id in place or puts it first, then rebuilds the pages.
         */
        public void addDraft(HPTimelineDraft draft) {
            if (draft != null && mDataList != null) {
                synchronized (mLock) {
                    int index = findDraft(draft.getId());
                    if (index >= 0 && index < getCount()) {
                        mDataList.set(index, draft);
                    } else {
                        mDataList.add(0, draft);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Affects only pages created after the call; showLiveUserInfo and hideLiveUserInfo post
         * events for the pages that already exist.
         */
        public void setHideUserInfo(boolean hideUserInfo) {
            mHideUserInfo = hideUserInfo;
        }
    }
}
