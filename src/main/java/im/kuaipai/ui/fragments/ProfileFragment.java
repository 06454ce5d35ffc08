/*
 * Shows one user's profile: an avatar header with a parallax effect, above one SuperRecyclerView
 * that switches among four tabs. The tabs are the user's GIF timelines, the accounts they follow,
 * their followers and the timelines they favoured. onCreateView builds and caches the view once,
 * picks the uid and starts loading both the user detail and the first page of the active tab.
 * mCurIndex (tab 0–3) and mTimestamp (paging cursor) are shared by the tab click handler,
 * loadListData and the EventBus handlers. Each response handler checks mCurIndex first, so a late
 * reply for a tab that is no longer shown is dropped. List scrolling adds up into
 * mTotalTranslationY, which scrollViews turns into the header, action bar and avatar offsets and
 * fades.
 */
package im.kuaipai.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.dto.user.FlwResponse;
import com.belvinor.live.top.dto.user.UserConfig;
import com.belvinor.live.top.dto.user.UserDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.event.ProfileEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.event.UserEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.BindPhoneActivity;
import im.kuaipai.ui.activity.HiPartyMineActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.activity.YourCardActivity;
import im.kuaipai.ui.adapter.BaseUserAdapter;
import im.kuaipai.ui.adapter.ProfileGifAdapter;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.profile.BounceScroller;
import im.kuaipai.ui.views.profile.ProfileCard;
import im.kuaipai.ui.views.profile.ProfileFollowButton;
import im.kuaipai.ui.views.profile.ProfileParallaxHeaderView;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.ShareTitleUtil;
import im.kuaipai.util.ViewUtil;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Handles clicks on the share button and the four tab headers. As a TimelineSlider it gives the
 * detail screen the current GIF list and paging.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, TimelineDetailActivity.TimelineSlider {
    private final Logger logger = Logger.getInstance(ProfileFragment.class.getSimpleName());
    private static final int SPACING = DisplayUtil.dip2px(3.0f);
    private View mFragmentView, mTopLayout, mProfileHeader, mActionLayout,
            mGifHeader, mFollowingHeader, mFansHeader, mFavorHeader,
            mBindPhone;
    private SuperRecyclerView mListView;
    private ProfileGifAdapter mGifAdapter;
    private BaseUserAdapter mUserAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    private ImageView mBackBtn, mShareBtn;
    private TextView mFollowingNum, mFansNum, mGifNum, mFavorNum, mSubTitle, mNickTv;
    private ProfileCard mYourCard;
    private ImageButton mParty;
    private ProfileFollowButton mFollowBtn;
    private ProfileParallaxHeaderView mAvatarHeader;
    private BounceScroller mBounceScroller;
    /**
     * Starts as the display width, giving a square header. setHeaderLayoutParams later recomputes
     * it from the avatar's aspect ratio, and scrollViews uses it as the collapse range.
     */
    private int headerHeight = DisplayUtil.getDisplayWidth();
    /**
     * Cumulative list scroll, with its sign flipped: scrolling down makes it more negative. It is
     * clamped so it never goes above 0, and 0 means the list is at its top.
     */
    private int mTotalTranslationY = 0;
    private Handler mHandler = new Handler();
    /**
     * Active tab: 0 is own GIFs, 1 is following, 2 is fans, 3 is favoured timelines.
     */
    private int mCurIndex = 0;
    /**
     * Paging cursor sent with each list request. -1 marks the first load of a tab. Events set it
     * to 0 to reload from the top, and it otherwise holds the max timestamp of the last page
     * received.
     */
    private long mTimestamp = -1;
    private String mUid = "";
    private UserDetail mUserDetail;
    /**
     * Stays false until the GIF tab's first response is handled. While it is false, an initial GIF
     * response with no timelines redirects to the favoured tab.
     */
    private boolean mFirstEnter = false;
    private boolean mFromInit = true;
    private boolean mSetParams = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and set up only on the first call; later calls return the cached
        // view. This keeps the list, tab state and EventBus registration across view recreation.
        // There is a single register here, paired with the unregister in onDestroy. initVal must
        // run before any loading because it sets mUid and the cursor.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_profile, container, false);
            initVal();
            initTopLayout();
            initActionLayout();
            initListView();
            initListHeader();
            loadListData();
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    private void initVal() {
        mCurIndex = 0;
        mTimestamp = -1;
        // A missing or empty "uid" argument means the profile of the signed-in user.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("uid"))) {
            mUid = getArguments().getString("uid");
        } else {
            mUid = KuaipaiService.getInstance().getUserId();
        }
    }

    private void initTopLayout() {
        mTopLayout = mFragmentView.findViewById(R.id.top_layout);
        mBackBtn = (ImageView) mFragmentView.findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole hosting activity, not just this fragment.
                getBaseActivity().finish();
            }
        });
        mShareBtn = (ImageView) mFragmentView.findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(this);
        mNickTv = (TextView) mFragmentView.findViewById(R.id.user_nick);
        mSubTitle = (TextView) mFragmentView.findViewById(R.id.sub_title);
        RippleUtil.setRippleBackground(getContext(), mShareBtn, mBackBtn);
    }

    private void initListView() {
        mBounceScroller = (BounceScroller) mFragmentView.findViewById(R.id.scrollView);
        // Bounce is off at start. scrollViews turns the header bounce on whenever the list is back
        // at its top.
        mBounceScroller.enableFooter(false).enableHeader(false);
        mLinearLayoutManager = new LinearLayoutManager(getBaseActivity());
        mGridLayoutManager = new GridLayoutManager(getBaseActivity(), 3);
        mGridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Position 0 fills all three columns. Every other item takes one column, giving rows of
        // three below it.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 3;
                }
                return 1;
            }
        });
        mListView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
        mListView.setLayoutManager(mGridLayoutManager);
        mListView.getRecyclerView().setHasFixedSize(false);
        RecyclerView.ItemAnimator animator = mListView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
        // The header view must exist before the adapters are created, because both adapters get
        // the same instance as their head view.
        initAvatarHeader();
        mGifAdapter = new ProfileGifAdapter(getBaseActivity());
        mGifAdapter.setMyHeadView(mAvatarHeader);
        mGifAdapter.setTimelineSlider(this);
        mUserAdapter = new BaseUserAdapter(getBaseActivity());
        mUserAdapter.setMyHeadView(mAvatarHeader);
        mListView.setAdapter(mGifAdapter);
        // Each load-more request calls loadListData, which fetches the next page of whichever tab
        // is active, using the current mTimestamp cursor.
        mListView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int page, int itemCount, int lastPosition) {
                loadListData();
            }
        }, 15);
        mListView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when the content moves up. Example: dy = 40 gives -40; then dy =
                // -60 gives +20, which is clamped back to 0.
                mTotalTranslationY = mTotalTranslationY - dy;
                if (mTotalTranslationY >= 0) {
                    mTotalTranslationY = 0;
                }
                scrollViews();
            }
        });
        mListView.getRecyclerView().setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    private void initAvatarHeader() {
        mAvatarHeader = new ProfileParallaxHeaderView(getBaseActivity());
    }

    private void initActionLayout() {
        mActionLayout = mFragmentView.findViewById(R.id.action_layout);
        mYourCard = (ProfileCard) mFragmentView.findViewById(R.id.user_card);
        mParty = (ImageButton) mFragmentView.findViewById(R.id.party_button);
        mFollowBtn = (ProfileFollowButton) mFragmentView.findViewById(R.id.follow_btn);
    }

    private void initListHeader() {
        mProfileHeader = mFragmentView.findViewById(R.id.profile_header);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mProfileHeader.getLayoutParams();
        // Starts the profile header one screen width down, matching the initial square
        // headerHeight. setHeaderLayoutParams moves it once the user detail arrives.
        params.topMargin = DisplayUtil.getDisplayWidth();
        mProfileHeader.setLayoutParams(params);
        mProfileHeader.setBackground(ViewUtil.getLinearGradient(Color.BLACK, 50, 10));
        mGifHeader = mFragmentView.findViewById(R.id.profile_gif_header);
        mFollowingHeader = mFragmentView.findViewById(R.id.profile_following_header);
        mFansHeader = mFragmentView.findViewById(R.id.profile_fans_header);
        mFavorHeader = mFragmentView.findViewById(R.id.profile_favor_header);
        mGifNum = (TextView) mFragmentView.findViewById(R.id.profile_gif_num);
        mFollowingNum = (TextView) mFragmentView.findViewById(R.id.profile_following_num);
        mFansNum = (TextView) mFragmentView.findViewById(R.id.profile_fans_num);
        mFavorNum = (TextView) mFragmentView.findViewById(R.id.profile_favor_num);
        mBindPhone = mFragmentView.findViewById(R.id.bind_phone_view);
        initProfileHeader();
        // isFirstInit = true also makes loadUserData check the bind-phone config when this is the
        // signed-in user's own profile.
        loadUserData(true, true);
    }

    private void initProfileHeader() {
        mGifHeader.setOnClickListener(this);
        mFollowingHeader.setOnClickListener(this);
        mFansHeader.setOnClickListener(this);
        mFavorHeader.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showHdNotice();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A View can have only one parent. Detaching the cached view here lets onCreateView return
        // it into a new container later.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped only for a multi-frame avatar (size above 1); a static avatar has
        // size 1.
        if (mAvatarHeader != null && mAvatarHeader.avatar != null && mAvatarHeader.avatar.getSize() > 1) {
            mAvatarHeader.avatar.customizeStopPlay();

        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Clicking a different tab does several things: it dims the old header and highlights the
        // new one, and clears the adapter without notifying it. It then resets the cursor to -1
        // and refreshes the detail, whose subtitle depends on mCurIndex. Finally it loads the
        // first page, swaps in the matching layout manager and adapter, and resets the header
        // offsets. Clicking the active tab while the list is idle only scrolls back to the top.
        switch (v.getId()) {
            case R.id.share_btn:
                showShareProfilePage();
                break;
            case R.id.profile_gif_header:
                if (mCurIndex != 0) {
                    AnalyseUtil.onEvent(getBaseActivity(), "PROFILE_TITLE_CLICK", getString(R.string.profile_gif_title));
                    changeHeader(mCurIndex);
                    // mCurIndex must be updated before loadUserData and loadListData, because both
                    // their callbacks read it to choose what to show.
                    mCurIndex = 0;
                    setSelectedColor(mGifHeader, Color.WHITE, 1f);
                    // No notify is needed here, because setAdapter below rebinds the list anyway.
                    mGifAdapter.clearListWithoutNotify();
                    mTimestamp = -1;
                    loadUserData(false, false);
                    loadListData();
                    mListView.setLayoutManager(mGridLayoutManager);
                    mListView.setAdapter(mGifAdapter);
                    mTotalTranslationY = 0;
                    scrollViews();
                } else {
                    // The jump to the top is skipped while a drag or fling is running, so the
                    // click does not fight the ongoing scroll.
                    if (mListView.getRecyclerView().getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        mTotalTranslationY = 0;
                        scrollViews();
                        mGridLayoutManager.scrollToPosition(0);
                    }
                }
                break;
            case R.id.profile_following_header:
                if (mCurIndex != 1) {
                    AnalyseUtil.onEvent(getBaseActivity(), "PROFILE_TITLE_CLICK", getString(R.string.profile_following_title));
                    changeHeader(mCurIndex);
                    mCurIndex = 1;
                    setSelectedColor(mFollowingHeader, Color.WHITE, 1f);
                    // Following and fans share mUserAdapter and the linear layout. Only the
                    // request that loadListData makes differs between them.
                    mUserAdapter.clearListWithoutRefresh();
                    mTimestamp = -1;
                    loadUserData(false, false);
                    loadListData();
                    mListView.setLayoutManager(mLinearLayoutManager);
                    mListView.setAdapter(mUserAdapter);
                    mTotalTranslationY = 0;
                    scrollViews();
                } else {
                    if (mListView.getRecyclerView().getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        mTotalTranslationY = 0;
                        scrollViews();
                        mLinearLayoutManager.scrollToPosition(0);
                    }
                }
                break;
            case R.id.profile_fans_header:
                if (mCurIndex != 2) {
                    AnalyseUtil.onEvent(getBaseActivity(), "PROFILE_TITLE_CLICK", getString(R.string.profile_fans_title));
                    changeHeader(mCurIndex);
                    mCurIndex = 2;
                    setSelectedColor(mFansHeader, Color.WHITE, 1f);
                    // Same sequence as the following tab, but loadListData will ask for followers
                    // because mCurIndex is now 2.
                    mUserAdapter.clearListWithoutRefresh();
                    mTimestamp = -1;
                    loadUserData(false, false);
                    loadListData();
                    mListView.setLayoutManager(mLinearLayoutManager);
                    mListView.setAdapter(mUserAdapter);
                    mTotalTranslationY = 0;
                    scrollViews();
                } else {
                    if (mListView.getRecyclerView().getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        mTotalTranslationY = 0;
                        scrollViews();
                        mLinearLayoutManager.scrollToPosition(0);
                    }
                }
                break;
            case R.id.profile_favor_header:
                if (mCurIndex != 3) {
                    AnalyseUtil.onEvent(getBaseActivity(), "PROFILE_TITLE_CLICK", getString(R.string.profile_favor_title));
                    changeHeader(mCurIndex);
                    mCurIndex = 3;
                    setSelectedColor(mFavorHeader, Color.WHITE, 1f);
                    // Favoured timelines reuse mGifAdapter and the three-column grid, like the GIF
                    // tab.
                    mGifAdapter.clearListWithoutNotify();
                    mTimestamp = -1;
                    loadUserData(false, false);
                    loadListData();
                    mListView.setLayoutManager(mGridLayoutManager);
                    mListView.setAdapter(mGifAdapter);
                    mTotalTranslationY = 0;
                    scrollViews();
                } else {
                    if (mListView.getRecyclerView().getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        mTotalTranslationY = 0;
                        scrollViews();
                        mGridLayoutManager.scrollToPosition(0);
                    }
                }
                break;
        }
    }

    /**
     * Dims the header of the tab at index pre to half alpha. An index outside 0–3 changes nothing.
     */
    private void changeHeader(int pre) {
        int color = Color.WHITE;
        switch (pre) {
            case 0:
                setSelectedColor(mGifHeader, color, 0.5f);
                break;
            case 1:
                setSelectedColor(mFollowingHeader, color, 0.5f);
                break;
            case 2:
                setSelectedColor(mFansHeader, color, 0.5f);
                break;
            case 3:
                setSelectedColor(mFavorHeader, color, 0.5f);
                break;
        }
    }

    /**
     * Only ViewGroups are styled: alpha goes on the group and the color on each child. Every child
     * is cast to TextView, so a header may contain nothing else.
     */
    private void setSelectedColor(View view, int color, float alpha) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setAlpha(alpha);
            for (int i = 0; i < group.getChildCount(); i++) {
                ((TextView) group.getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * The collapse range is from 0 down to 108dp minus headerHeight. Example: headerHeight 1080 px
     * and 108dp = 324 px give a limit of -756. At -378, percent is 50. The profile header and
     * action layout then move up 378 px at half alpha, and the avatar shifts down 189 px and is
     * clipped, so it appears to move at half speed. Past -756, the else branch pins everything in
     * its collapsed state.
     */
    private void scrollViews() {
        if (mTotalTranslationY >= 0) {
            mBounceScroller.enableHeader(true);
        } else {
            mBounceScroller.enableHeader(false);
        }
        if (mTotalTranslationY >= DisplayUtil.dip2px(108) - headerHeight) {
            mProfileHeader.setTranslationY(mTotalTranslationY);
            // Both operands are negative, so percent runs from 0 at the top to 100 at the limit.
            // Integer division drops fractions.
            int percent = mTotalTranslationY * 100 / (DisplayUtil.dip2px(108) - headerHeight);
            mProfileHeader.setBackground(ViewUtil.getLinearGradient(percent));

            mAvatarHeader.setTranslationY(-mTotalTranslationY / 2.0f);
            mAvatarHeader.setClipY(-mTotalTranslationY / 2.0f);
            mAvatarHeader.setAlpha(1.0f - percent / 100.0f);

            mTopLayout.setBackgroundResource(R.drawable.shape_widget_gradient);
            mActionLayout.setTranslationY(mTotalTranslationY);
            mActionLayout.setAlpha(1.0f - percent / 100.0f);

            mBindPhone.setAlpha(1.0f - percent / 100.0f);
        } else {
            mBindPhone.setAlpha(0.0f);
            mTopLayout.setBackgroundResource(R.color.base_dark);
            mProfileHeader.setTranslationY(DisplayUtil.dip2px(108) - headerHeight);
            mProfileHeader.setBackground(ViewUtil.getLinearGradient(100));

            mAvatarHeader.setClipY(headerHeight / 2 - DisplayUtil.dip2px(156));
            mAvatarHeader.setTranslationY(headerHeight / 2 - DisplayUtil.dip2px(156));
            mAvatarHeader.setAlpha(0.0f);

            mActionLayout.setTranslationY(DisplayUtil.dip2px(108) - headerHeight);
            mActionLayout.setAlpha(0.0f);
        }
    }

    /**
     * The detail request gets true as its second argument on every call after the first. The
     * result is kept in mUserDetail, which sharing and avatar updates need, and then rendered. On
     * error nothing on screen changes. fromResume is not read.
     */
    private void loadUserData(boolean isFirstInit, boolean fromResume) {
        getDataLayer().getUserManager().userDetailRequest(mUid, !isFirstInit)
                .compose(this.<UserDetail>bindToLifecycle())
                .compose(SchedulersCompat.<UserDetail>applyIoSchedulers())
                .subscribe(new Action1<UserDetail>() {
                    @Override
                    public void call(UserDetail userDetail) {
                        mUserDetail = userDetail;
                        setDetail(userDetail);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
        // The bind-phone config is checked only once, on first init, and only on the signed-in
        // user's own profile.
        if (isFirstInit && KuaipaiService.getInstance().getUserId().equals(mUid)) {
            getDataLayer().getUserManager().userConfigRequest()
                    .compose(this.<UserConfig>bindToLifecycle())
                    .compose(SchedulersCompat.<UserConfig>applyIoSchedulers())
                    .subscribe(new Action1<UserConfig>() {
                        @Override
                        public void call(UserConfig userConfig) {
                            // A null config or an already bound phone returns early, so the
                            // banner's visibility and click handlers are left as they are.
                            if (userConfig == null || userConfig.isBindedPhone()) {
                                return;
                            }
                            ImageView close = (ImageView) mBindPhone.findViewById(R.id.close_button);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closing only hides the banner in this view; the config check
                                    // runs again whenever the view is built again.
                                    mBindPhone.setVisibility(View.GONE);
                                }
                            });
                            mBindPhone.setVisibility(View.VISIBLE);
                            mBindPhone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getBaseActivity().startActivity(BindPhoneActivity.class);
                                }
                            });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * Loads one page of 30 items for the tab in mCurIndex, starting after the mTimestamp cursor.
     * Each result handler first drops replies for a tab that is no longer active. Every path,
     * success or error, hides the load-more progress, except the GIF tab's redirect and drop
     * paths.
     */
    private void loadListData() {
        Observable<TimelineResponse> mainTimelineObservable;
        switch (mCurIndex) {
            case 0:
                // For a first page (cursor -1 or 0), a cached page for this uid is emitted first,
                // and only if it holds timelines. Later pages skip the cache.
                mainTimelineObservable = mTimestamp <= 0 ?
                        getDataLayer().getTimelineManager().getTimelineCache("CACHE_USER_KEY" + mUid)
                                .filter(new Func1<TimelineResponse, Boolean>() {
                                    @Override
                                    public Boolean call(TimelineResponse timelineResponse) {
                                        return timelineResponse != null && timelineResponse.getTimelines() != null;
                                    }
                                }) : Observable.<TimelineResponse>empty();
                // takeLast(1) waits for both sources to complete and passes on only the final
                // item. So the cached page reaches the subscriber only when the network request
                // completes without emitting anything.
                Observable.concat(mainTimelineObservable,
                        getDataLayer().getTimelineManager().userTimelinesRequest(mUid, mTimestamp, 30))
                        .takeLast(1)
                        .compose(this.<TimelineResponse>bindToLifecycle())
                        .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                        .subscribe(new Action1<TimelineResponse>() {
                            @Override
                            public void call(TimelineResponse timelineResponse) {
                                // The GIF reply arrived after a tab switch, so it is dropped. The
                                // flag is still set so that the empty-profile redirect can no
                                // longer fire.
                                if (mCurIndex != 0) {
                                    mFirstEnter = true;
                                    return;
                                }
                                // Only on the very first GIF load: a null response or a null
                                // timeline array switches to the favoured tab and loads it. An
                                // empty but non-null array does not redirect. No adapter swap is
                                // needed because both tabs use mGifAdapter and the grid.
                                if (!mFirstEnter && mTimestamp == -1 && (timelineResponse == null || timelineResponse.getTimelines() == null)) {
                                    changeHeader(mCurIndex);
                                    mCurIndex = 3;
                                    setSelectedColor(mFavorHeader, Color.WHITE, 1f);
                                    mTimestamp = -1;
                                    loadListData();
                                    mFirstEnter = true;
                                } else {
                                    // Covers both -1 (first load) and 0 (reload requested by an
                                    // event), so a first page replaces the old list instead of
                                    // appending to it.
                                    if (mTimestamp <= 0) {
                                        mGifAdapter.clearList();
                                    }
                                    if (timelineResponse != null && timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                        mGifAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                                        // The cursor moves forward only when the page had items.
                                        // After an empty page, the next load-more asks again from
                                        // the same point.
                                        mTimestamp = timelineResponse.getMaxTimestamp();
                                    }
                                    mListView.hideMoreProgress();
                                    mFirstEnter = true;
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mListView.hideMoreProgress();
                            }
                        });
                break;
            case 1:
                // The argument order here (cursor, count, uid) differs from the timeline requests
                // (uid, cursor, count).
                getDataLayer().getFollowManager().followingRequest(mTimestamp, 30, mUid)
                        .compose(this.<FlwResponse>bindToLifecycle())
                        .compose(SchedulersCompat.<FlwResponse>applyIoSchedulers())
                        .subscribe(new Action1<FlwResponse>() {
                            @Override
                            public void call(FlwResponse flwResponse) {
                                if (mCurIndex != 1) {
                                    return;
                                }
                                if (flwResponse != null) {
                                    // Unlike the timeline branches, only -1 clears the list here.
                                    // The cursor always takes the response's max timestamp, even
                                    // when no users came back.
                                    if (mTimestamp == -1) {
                                        mUserAdapter.clearList();
                                    }
                                    mTimestamp = flwResponse.getMaxTimestamp();
                                    if (flwResponse.getUsers() != null && flwResponse.getUsers().length > 0) {
                                        mUserAdapter.addList(Arrays.asList(flwResponse.getUsers()));
                                    }
                                }
                                mListView.hideMoreProgress();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mListView.hideMoreProgress();
                            }
                        });
                break;
            case 2:
                getDataLayer().getFollowManager().followedRequest(mTimestamp, 30, mUid)
                        .compose(this.<FlwResponse>bindToLifecycle())
                        .compose(SchedulersCompat.<FlwResponse>applyIoSchedulers())
                        .subscribe(new Action1<FlwResponse>() {
                            @Override
                            public void call(FlwResponse flwResponse) {
                                if (mCurIndex != 2) {
                                    return;
                                }
                                if (flwResponse != null) {
                                    // Same handling as the following branch, but for followers.
                                    if (mTimestamp == -1) {
                                        mUserAdapter.clearList();
                                    }
                                    mTimestamp = flwResponse.getMaxTimestamp();
                                    if (flwResponse.getUsers() != null && flwResponse.getUsers().length > 0) {
                                        mUserAdapter.addList(Arrays.asList(flwResponse.getUsers()));
                                    }
                                }
                                mListView.hideMoreProgress();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mListView.hideMoreProgress();
                            }
                        });
                break;
            case 3:
                // Favoured timelines page the same way as the GIF tab: a first page clears the
                // list, and only a non-empty page moves the cursor.
                getDataLayer().getTimelineManager().favouredTimelinesRequest(mUid, mTimestamp, 30)
                        .compose(this.<TimelineResponse>bindToLifecycle())
                        .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                        .subscribe(new Action1<TimelineResponse>() {
                            @Override
                            public void call(TimelineResponse timelineResponse) {
                                if (mCurIndex != 3) {
                                    return;
                                }
                                if (mTimestamp <= 0) {
                                    mGifAdapter.clearList();
                                }
                                if (timelineResponse != null && timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                    mGifAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                                    mTimestamp = timelineResponse.getMaxTimestamp();
                                }
                                mListView.hideMoreProgress();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mListView.hideMoreProgress();
                            }
                        });
                break;
        }
    }

    private void setDetail(final UserDetail detail) {
        // Returns when the fragment is detached, because getString and the views need an attached
        // fragment.
        if (detail == null || !isAdded()) {
            return;
        }
        setHeaderLayoutParams(detail, false);
        if (!TextUtils.isEmpty(detail.getNick())) {
            mNickTv.setText(detail.getNick());
        } else {
            mNickTv.setText(R.string.null_name);
        }
        // The subtitle shows the count that matches the active tab and is hidden when that count
        // is 0. Example: on tab 1 with 12 followed accounts, profile_follow_count is formatted
        // with 12.
        switch (mCurIndex) {
            case 0:
                if (detail.getBefaved() > 0) {
                    mSubTitle.setText(getString(R.string.profile_liked_count, detail.getBefaved()));
                    mSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mSubTitle.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (detail.getFollowing() > 0) {
                    mSubTitle.setText(getString(R.string.profile_follow_count, detail.getFollowing()));
                    mSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mSubTitle.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (detail.getFollowed() > 0) {
                    mSubTitle.setText(getString(R.string.profile_fans_count, detail.getFollowed()));
                    mSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mSubTitle.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (detail.getFavours() > 0) {
                    mSubTitle.setText(getString(R.string.profile_like_other_count, detail.getFavours()));
                    mSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mSubTitle.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // The verified mark on the card comes from the flag bits in the detail.
        mYourCard.setVerified(BitsUtil.isCelebrity(detail.getFlagBits()));
        // The listeners are replaced on every detail load, so they capture the newest detail
        // object.
        mYourCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyseUtil.onEvent(getContext(), "PROFILE_CARD");
                Intent intent = new Intent();
                intent.setClass(getActivity(), YourCardActivity.class);
                intent.putExtra("user", detail);
                startActivity(intent);
            }
        });

        mParty.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("KEY_USER_ID", detail.getUid());
                getBaseActivity().startActivity(HiPartyMineActivity.class, args);
                AnalyseUtil.onEvent(getContext(), "PROFILE_PARTY");
            }
        }));

        mFollowBtn.setUser(detail);
        mFollowBtn.setVisibility(View.VISIBLE);

        // The tab header counts come straight from the detail and are refreshed on each load.
        mGifNum.setText(String.valueOf(detail.getGifs()));
        mFollowingNum.setText(String.valueOf(detail.getFollowing()));
        mFansNum.setText(String.valueOf(detail.getFollowed()));
        mFavorNum.setText(String.valueOf(detail.getFavours()));
    }

    /**
     * Chooses frame count and aspect ratio from the avatar kind. A GIF avatar gets its frame count
     * and 3:4. A static avatar gets 1 frame and 1:1. No avatar gets 5 frames and 720:960, with no
     * image loaded. Example at 1080 px wide: GIF gives headerHeight 1440, so the profile header
     * sits at 1440 − 60dp and the action layout at 1440 − 120dp. A static avatar gives 1080.
     */
    private void setHeaderLayoutParams(UserDetail detail, boolean setDefaultAvatar) {
        mActionLayout.setVisibility(View.VISIBLE);
        String url = null;
        int width = 3, height = 4, size = 5;
        if (!TextUtils.isEmpty(detail.getGifAvatar())) {
            size = detail.getFrames();
            width = 3;
            height = 4;
            url = PhotoUtil.getOriginalPic(detail.getGifAvatar());
        } else if (!TextUtils.isEmpty(detail.getAvatar())) {
            size = 1;
            width = 1;
            height = 1;
            url = PhotoUtil.getLargeAvtar(detail.getAvatar());
        } else {
            size = 5;
            width = 720;
            height = 960;
        }

        // The width is multiplied before dividing, so integer division loses as little as
        // possible. The new height takes effect in scrollViews on the next scroll.
        headerHeight = DisplayUtil.getDisplayWidth() * height / width;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAvatarHeader.avatar.getLayoutParams();
        params.width = DisplayUtil.getDisplayWidth();
        params.height = DisplayUtil.getDisplayWidth() * height / width;
        mAvatarHeader.avatar.setLayoutParams(params);
        FrameLayout.LayoutParams frParams = (FrameLayout.LayoutParams) mProfileHeader.getLayoutParams();
        frParams.topMargin = DisplayUtil.getDisplayWidth() * height / width - DisplayUtil.dip2px(60);
        mProfileHeader.setLayoutParams(frParams);
        FrameLayout.LayoutParams frParams1 = (FrameLayout.LayoutParams) mActionLayout.getLayoutParams();
        frParams1.topMargin = DisplayUtil.getDisplayWidth() * height / width - DisplayUtil.dip2px(120);
        mActionLayout.setLayoutParams(frParams1);

        // For an avatar replacement, the playing animation is stopped before the new size, ratio
        // and image are applied.
        if (setDefaultAvatar) {
            mAvatarHeader.avatar.stopPlay();
        }

        mAvatarHeader.avatar.setSize(size);
        mAvatarHeader.avatar.setRatio(width, height);
        if (!TextUtils.isEmpty(url)) {
            // Integer.MIN_VALUE for both dimensions is Glide's original-size marker, so the avatar
            // is decoded at its full size.
            Glide.with(this).load(url).override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(mAvatarHeader.avatar);
        }
    }

    /**
     * mUserAdapter keeps its list while other tabs are shown, so follow state is updated whatever
     * tab is active. Events about the profile owner are skipped.
     */
    public void onEventMainThread(FollowEvent.Follow event) {
        logger.d("[onEventMainThread] follow" + event.getUid());
        if (mUserAdapter != null && mUserAdapter.getItemCount() > 0
                && !mUid.equals(event.getUid())) {
            mUserAdapter.followUser(event.getUid());
        }
    }

    public void onEventMainThread(FollowEvent.UnFollow event) {
        logger.d("[onEventMainThread] unfollow" + event.getUid());
        if (mUserAdapter != null && mUserAdapter.getItemCount() > 0
                && !mUid.equals(event.getUid())) {
            mUserAdapter.unFollowUser(event.getUid());
        }
    }

    /**
     * A deleted timeline is removed only on the GIF tab.
     */
    public void onEventMainThread(TimelineEvent.Delete event) {
        logger.d("[onEventMainThread] delete" + event.getTimelineId());
        if (mGifAdapter != null && mGifAdapter.getItemCount() > 0 && mCurIndex == 0) {
            mGifAdapter.deleteTimeline(event.getTimelineId());
        }
    }

    public void onEventMainThread(TimelineEvent.PublishSuccess event) {
        logger.d("[onEventMainThread]curIndex" + mCurIndex);
        // After the signed-in user publishes on their own profile, setting the cursor to 0 reloads
        // the GIF tab from its first page and replaces the list.
        if (mCurIndex == 0 && mUid.equals(KuaipaiService.getInstance().getUserId())) {
            mTimestamp = 0;
            loadListData();
        }
    }

    public void onEventMainThread(TimelineEvent.TimelineUnlike event) {
        logger.d("[onEventMainThread] unlike");
        // An unlike on the favoured tab removes that timeline. On one's own profile it also resets
        // the stored profile favour preference.
        if (mCurIndex == 3) {
            mGifAdapter.deleteTimeline(event.getTimelineId());
            if (mUid.equals(KuaipaiService.getInstance().getUserId())) {
                PreferenceUtils.setProfileGifFavor("");
            }
        }
    }

    public void onEventMainThread(TimelineEvent.TimelineLike event) {
        logger.d("[onEventMainThread] like");
        if (mCurIndex == 3) {
            // A new like reloads the favoured tab from its first page.
            mTimestamp = 0;
            loadListData();
        }
    }

    public void onEventMainThread(ProfileEvent.UpdateAvatar event) {
        // Applies only to the signed-in user's own profile after its detail has loaded. The new
        // avatar is copied into mUserDetail and the header is laid out again, stopping the old
        // animation first.
        if (event != null && mUserDetail != null && mUid.equals(KuaipaiService.getInstance().getUserId())) {
            mUserDetail.setGifAvatar(event.gifAvatarUrl);
            mUserDetail.setFrames(event.frameCount);
            mUserDetail.setWidth(event.frameWidth);
            mUserDetail.setHeight(event.frameHeight);
            setHeaderLayoutParams(mUserDetail, true);
        }
    }

    public void onEventMainThread(UserEvent.BindPhoneEvent event) {
        if (event != null) {
            // A successful bind hides the banner at once, without waiting for a config reload.
            mBindPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the detail has loaded and the fragment is attached. The share image is a
     * copy of the avatar's current header bitmap, or the app logo if that is null. The message
     * holds a title, two formatted texts with the nick (or a placeholder) and liked count, the
     * share URL, the image and the avatar URL. It is shown as a dialog at the bottom of the
     * screen.
     */
    public void showShareProfilePage() {
        if (mUserDetail == null || !isAdded()) {
            return;
        }
        try {
            Bitmap bitmap;
            bitmap = mAvatarHeader.avatar.getHeaderBitmap().copy(Bitmap.Config.ARGB_8888, false);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo_icon);
            }
            ShareMessage shareMessage = new ShareMessage(
                    ShareTitleUtil.getShareTitleByUser(getContext(), R.string.share_homepage, mUserDetail),
                    getString(R.string.share_profile_to_weixin, TextUtils.isEmpty(mUserDetail.getNick()) ? getString(R.string.null_name) : mUserDetail.getNick(), mUserDetail.getBefaved()),
                    getString(R.string.share_profile_to_weibo, TextUtils.isEmpty(mUserDetail.getNick()) ? getString(R.string.null_name) : mUserDetail.getNick(), mUserDetail.getBefaved()),
                    mUserDetail.getShareurl(),
                    bitmap,
                    mUserDetail.getAvatar(), false);
            shareMessage.setIsHomePage(true);
            shareMessage.setNick(TextUtils.isEmpty(mUserDetail.getNick()) ? getString(R.string.null_name) : mUserDetail.getNick());
            ShareDialog dialog = new ShareDialog(getBaseActivity(), R.style.select_dialog, shareMessage);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (NullPointerException e) {
            logger.e(e.getMessage(), e);
        }
    }

    @Override
    public List<Timeline> getTimelineList() {
        // Returns the list of mGifAdapter, which holds either own or favoured timelines depending
        // on the last grid tab loaded.
        return mGifAdapter.getList();
    }

    @Override
    public void setTimelineList(List<Timeline> list) {

    }

    @Override
    public void loadMore() {
        // Fetches the next page of the active tab with the current cursor, the same as the list's
        // own load-more.
        loadListData();
    }

    @Override
    public void scrollToPosition(int position) {
        if (mGridLayoutManager != null) {
            // The list index is shifted by one to reach the adapter position, since adapter
            // position 0 is the full-width item in the span lookup.
            mGridLayoutManager.smoothScrollToPosition(mListView.getRecyclerView(), null, position + 1);
        }
    }
}
