/*
 * Shows a party or topic page as a full-screen ViewPager of live items behind a three-column grid
 * list, and the list's scroll offset drives the header's translation, title fade and view
 * layering. On the first onCreateView it reads the arguments, builds and wires the views, then
 * loads data. For a party it fetches the detail, which then creates the live pager and loads the
 * first selection page; for a topic it creates the pager at once and fetches topic timelines. The
 * live pager and the grid share one list: the pager adapter reads the grid adapter's timelines
 * through mLatestTimelineSlinder, so pages loaded for the grid also grow the pager. A Handler runs
 * autoplay and indicator dismissal, and EventBus events start and stop playback.
 */
package im.kuaipai.ui.fragments.explore;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.rec.RecommendTab;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.dto.topic.Topic;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.manager.PartyManager;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.adapter.explore.PartyDetailListAdapter;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PartyFragment extends BaseFragment {

  private final Logger logger = Logger.getInstance(PartyFragment.class.getName());
  private final int mDefaultTouchSlop = 30;

  private View mFragmentView;
  private RelativeLayout mPartyLayout;
  private RelativeLayout mPartyFloatHeader;
  private RelativeLayout mPartyMainHeader;
  private TextView mPartyTitle;
  private TextView mPartyFloatHeaderTitle;
  private TextView mPartyMainHeaderTitle;
  private TextView mPartySubTitle;
  private ImageView mBack;
  private ImageView mShare;
  private ImageView mCamera;
  private TextView mPartyNotify;
  private UnlimitedSizeLayout mPartyLiveLayout;
  private ViewPager mLiveView;
  private View mLivePageIndicator;
  private RelativeLayout mLivePageIndicatorLayout;
  private RelativeLayout mIndicatorInnerLayout;
  private ImageView mDetailIndicator;
  private RelativeLayout mPartyScrollHeader;
  private LinearLayout mTitleLayout;
  private RelativeLayout mMask;

  /**
   * Screen size used to fit the live view and scale header effects; initView overwrites Max_Height
   * with mInitTranslationY, which is the raw height when a navigation bar exists.
   */
  private int Max_Height = DisplayUtil.getDisplayHeight();
  private int Max_Width = DisplayUtil.getDisplayWidth();

  private SuperRecyclerView mPartyListView;
  private GridSpacingItemDecoration mSpacing = new GridSpacingItemDecoration(3, DisplayUtil.dip2px(3), false, false);
  private GridLayoutManager mPartyLayoutManager;
  private PartyDetailListAdapter mPartyListAdapter;


  /**
   * Bound to the looper of the thread that constructs the fragment, so autoplay, indicator
   * dismissal and countdown runnables all run on that thread and can touch views.
   */
  private Handler mHandler = new Handler();
  // request params
  private String mPartyId = "";
  private String mPartyName = "";
  // indicator values
  private int mCurIndex = 0;
  private int mPreIndex = 0;
  /**
   * Page selected when the live pager is first attached in initLivePlay.
   */
  private int mLivePagerCurrentPos = 0;
  /**
   * Resting translationY of the indicator's inner layout; the appear and large animations raise it
   * above this value and the dismiss animation returns it here.
   */
  private float mInitLivePageIndicatorTY;
  /**
   * Divisor for elapsed milliseconds in the countdown, and with ×60 the period of its reschedule.
   */
  private int mPlayInterval = 900;
  private Runnable mCountDownTask = new Runnable() {
    @Override
    public void run() {
      // Needs both the subtitle view and loaded party detail; otherwise it returns without
      // rescheduling, which ends the countdown chain.
      if (mPartySubTitle == null || mPartyDetail == null) {
        return;
      }
      long start = 0;
      long end = System.currentTimeMillis();

      long time = (end - start) / mPlayInterval;
      if (time > 0) {
        setSubTitle(time);
        long now = SystemClock.uptimeMillis();
        // mPlayInterval * 60 is 54000; now % 54000 is the offset into the current period, so for
        // now = 100000 the offset is 46000 and next = 100000 + 8000 = 108000.
        long next = now + (mPlayInterval * 60 - now% (mPlayInterval * 60));
        mHandler.postDelayed(mCountDownTask, next);
      }
    }
  };

  // UserInfo values
  private PartyDetail mPartyDetail;
  /**
   * Set by loadTopic and used as the link in a topic share message.
   */
  private String mTopicShareUrl;

  // live view
  private LivePagerAdapter mLivePagerAdapter;
  /**
   * Autoplay position, kept in step with onPageSelected and the indicator drag so autoplay
   * continues from the page the user chose.
   */
  private int mLivePlayIndex = 0;

  // request values
  private long mMaxTimestamp = 0;
  private long mSelectionTimestamp = -1;
  private List<Fragment> mFragmentList = new ArrayList<>();

  private long mTimeStamp = -1;

  // dynamic values
  private List<SuperRecyclerView> mPageRecyclerViews = new ArrayList<>();
  private List<LinearLayout> mPageViews = new ArrayList<>();

  /**
   * True while the header, title and mask cover the live view; the mask click toggles it and a tap
   * on the live view sets it back to true.
   */
  private boolean mIsCoverDisplay = true;
  /**
   * Full screen height, later copied into Max_Height.
   */
  private float mInitTranslationY = 0;
  private float mInitLivePageHeight = 0.0f;
  private float mMaxLivePageHeight = 0.0f;
  /**
   * Negative screen width, so the indicator bar starts fully off the left edge.
   */
  private float mInitTranslationX = 0;
  /**
   * Accumulated list scroll, kept at or below 0; 0 means the list is at its top and the header is
   * at full height.
   */
  private int mTotalTranslationY = 0;
  /**
   * Half the screen width; once the header would shrink below this, the live layout is pinned and
   * the float header shows.
   */
  private int mMinLiveViewHeight = 0;

  // topic
  private String mCoverUrl;
  /**
   * Selects the topic flow (topic timelines and topic sharing) instead of the party flow (party
   * detail and selections).
   */
  private boolean mIsTopic = false;
  /**
   * Compared against each tab in the operation config; topic timelines load only if a tab matches.
   */
  private int mTab = 1;
  /**
   * Topic item used as the pager cover and as the share image and size.
   */
  private Timeline mFirstTrend;
  /**
   * Paging cursor for topic timelines, replaced by each response's max timestamp.
   */
  private long mTopicTimestamp = 0;
  /**
   * Gives the live pager adapter its view of the grid's timelines, so both show the same data and
   * the pager can ask for more.
   */
  private TimelineDetailActivity.TimelineSlider mLatestTimelineSlinder = new TimelineDetailActivity.TimelineSlider() {
    @Override
    public List<Timeline> getTimelineList() {
      // count and headCount are computed, but the result is whatever the list adapter's getList
      // returns, header not excluded.
      if (mPartyListAdapter.getList() == null) {
        return null;
      }
      int count = mPartyListAdapter.getItemCount();
      int headCount = 0;
      if (mPartyListAdapter.getMyHeadView() != null) {
        ++headCount;
      }
      return mPartyListAdapter.getList();
    }

    @Override
    public void setTimelineList(List<Timeline> list) {

    }

    @Override
    public void loadMore() {
      // Pager-driven paging goes through the same path as grid paging, so new items appear in
      // both.
      loadNextPage();
    }

    @Override
    public void scrollToPosition(int position) {
      // The slider can be called before initView builds the list, so it quietly does nothing then.
      if (mPartyLayoutManager == null ||
          mPartyListView == null) {
        return;
      }
      mPartyLayoutManager.smoothScrollToPosition(mPartyListView.getRecyclerView(), null, position);
    }
  };
  /**
   * Installed on the grid adapter in initView; it exposes the same list, paging and scrolling as
   * mLatestTimelineSlinder.
   */
  private TimelineDetailActivity.TimelineSlider mTimelineSlider = new TimelineDetailActivity.TimelineSlider() {
    @Override
    public List<Timeline> getTimelineList() {
      if (mPartyListAdapter.getList() == null) {
        return null;
      }
      return mPartyListAdapter.getList();
    }

    @Override
    public void setTimelineList(List<Timeline> list) {

    }

    @Override
    public void loadMore() {
      loadNextPage();
    }

    @Override
    public void scrollToPosition(int position) {
      if (mPartyLayoutManager == null ||
          mPartyListView == null) {
        return;
      }
      mPartyLayoutManager.smoothScrollToPosition(mPartyListView.getRecyclerView(), null, position);
    }
  };

  /**
   * Autoplay step: advances one page, wrapping at the end, and reposts itself every 2000 ms; only
   * the first 20 pages take part. With count 3 and index 2, cur is (2+1)%3 = 0. With count 1, cur
   * equals the index, so nothing changes and the chain stops until startPlay runs again.
   */
  private Runnable mLiveViewPlay = new Runnable() {
    @Override
    public void run() {
      int count = mLivePagerAdapter == null ? 0 : mLivePagerAdapter.getCount();
      if (count > 20) {
        count = 20;
      }
      if (count > 0) {
        int cur = (mLivePlayIndex + 1) % count;
        logger.d("Live Play: " + mLivePlayIndex + " cur:" + cur + " count:" + count);
        if (cur != mLivePlayIndex) {
          logger.d("Live Play: in");
          mLivePlayIndex = cur;
          mLiveView.setCurrentItem(mLivePlayIndex, false);
          mHandler.postDelayed(mLiveViewPlay, 2000);
        }
      }
    }
  };

  /**
   * Posted 5000 ms after a touch ends so the indicator drops back out of view; a new touch removes
   * it first.
   */
  private Runnable mLiveViewDismissTask = new Runnable() {
    @Override
    public void run() {
      postLivePageIndicatorDismissAnimation();
    }
  };

  /**
   * Installed only when the cover is hidden (see setAllVisibility). It lets a finger on the
   * indicator scrub through the live pages and returns true to consume every event.
   */
  private View.OnTouchListener mIndicatorTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
      final int action = ev.getActionMasked();
      switch (action) {
        // Cancels a pending dismissal and pauses autoplay so neither fights the drag, then raises
        // the indicator to its large height.
        case MotionEvent.ACTION_DOWN: {
          if (mHandler != null) {
            mHandler.removeCallbacks(mLiveViewDismissTask);
          }
          stopPlay();

          postLivePageIndicatorLargeAnimation();
        }
        break;
        case MotionEvent.ACTION_MOVE: {
          if (mLiveView != null &&
              mLiveView.getAdapter() != null &&
              mLiveView.getAdapter().getCount() > 0) {
            // Maps the raw x position to a page by splitting the screen width evenly; with 1080 px
            // and 4 pages each slot is 270 px, so x = 600 selects page 2.
            float x = ev.getRawX();
            int count = mLiveView.getAdapter().getCount();
            float width = (float) DisplayUtil.getDisplayWidth() / count;
            int pos = (int) (x / width);
            mLivePlayIndex = pos;
            mLiveView.setCurrentItem(pos, false);
            logger.d("Drag Live:" + pos);
          }
        }
        break;
        case MotionEvent.ACTION_UP: {
          // Autoplay resumes, and the indicator is dismissed 5 s later unless another touch comes
          // first.
          startPlay();
          if (mHandler != null) {
            mHandler.postDelayed(mLiveViewDismissTask, 5000);
          }

        }
        break;
        default:
          break;
      }

      return true;
    }
  };

  /**
   * Toggles cover mode from the mask. When the cover is hidden, the list is scrolled back by the
   * accumulated offset and the header reset to full height before views change, so the live view
   * is shown unshifted.
   */
  private View.OnClickListener mLiveViewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mIsCoverDisplay = !mIsCoverDisplay;
      if (!mIsCoverDisplay) {
        mPartyListView.smoothScrollBy(0, mTotalTranslationY);
        mTotalTranslationY = 0;
        setByTranslationY(Max_Height);
      }
      setAllVisibility(mIsCoverDisplay);
      if (mIsCoverDisplay) {
        hideLiveUserInfo();
      } else {
        showLiveUserInfo();
      }
    }
  };

  /**
   * set visibility for related views
   *
   * @param isCoverDisplay
   */
  private void setAllVisibility(boolean isCoverDisplay) {
    if (isCoverDisplay) {
      mPartyMainHeader.setVisibility(View.VISIBLE);
      mCamera.setVisibility(View.GONE);
      mDetailIndicator.setVisibility(View.VISIBLE);
      mPartyTitle.setVisibility(View.VISIBLE);
      mPartySubTitle.setVisibility(View.GONE);
      mMask.setVisibility(View.VISIBLE);
      mMask.setAlpha(1.0f);
      mBack.setVisibility(View.VISIBLE);
      mShare.setVisibility(View.VISIBLE);
      mPartyListView.setVisibility(View.VISIBLE);
      mLivePageIndicatorLayout.setOnTouchListener(null);
    } else {
      mPartyMainHeader.setVisibility(View.GONE);
      mCamera.setVisibility(View.GONE);
      mDetailIndicator.setVisibility(View.GONE);
      mPartyTitle.setVisibility(View.GONE);
      mPartySubTitle.setVisibility(View.GONE);
      mMask.setVisibility(View.INVISIBLE);
      mMask.setAlpha(0.0f);
      mBack.setVisibility(View.GONE);
      mShare.setVisibility(View.GONE);
      mPartyListView.setVisibility(View.INVISIBLE);
      mLivePageIndicatorLayout.setOnTouchListener(mIndicatorTouchListener);
    }
  }

  /**
   * Animates the indicator back down to its resting offset over 500 ms, only if it is currently
   * raised above it.
   */
  private void postLivePageIndicatorDismissAnimation() {
    if (mIndicatorInnerLayout != null) {
      float curTranslateY = mIndicatorInnerLayout.getTranslationY();
      if (curTranslateY < mInitLivePageIndicatorTY) {
        ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY",
            curTranslateY, mInitLivePageIndicatorTY);
        indicatorAnimator.setDuration(500);
        indicatorAnimator.start();
      }
    }
  }

  /**
   * Raises the indicator by one small height above rest, only if it is not already that high or
   * higher.
   */
  private void postLivePageIndicatorAppearAnimation() {
    if (mIndicatorInnerLayout != null) {
      float curTranslateY = mIndicatorInnerLayout.getTranslationY();
      if (curTranslateY > mInitLivePageIndicatorTY - mInitLivePageHeight) {
        ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY",
            curTranslateY, mInitLivePageIndicatorTY - mInitLivePageHeight);
        indicatorAnimator.setDuration(500);
        indicatorAnimator.start();
      }
    }
  }

  /**
   * Reads the position before starting the appear animation, so both animations start from the
   * same value; the large one targets three small heights above rest.
   */
  private void postLivePageIndicatorLargeAnimation() {
    if (mIndicatorInnerLayout != null) {
      float curTranslateY = mIndicatorInnerLayout.getTranslationY();

      postLivePageIndicatorAppearAnimation();

      if (curTranslateY > mInitLivePageIndicatorTY - mMaxLivePageHeight) {
        ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(mIndicatorInnerLayout, "translationY",
            curTranslateY, mInitLivePageIndicatorTY - mMaxLivePageHeight);
        indicatorAnimator.setDuration(500);
        indicatorAnimator.start();
      }
    }
  }

  /**
   * Builds the view only once and reuses it on later calls, so setup, data loading and EventBus
   * registration happen once per fragment; onDestroy unregisters. initView must run before
   * initEvent and setAllVisibility, which use the views it finds.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (mFragmentView == null) {
      mFragmentView = inflater.inflate(R.layout.fragment_party, container, false);
      initArgs();
      initView(mFragmentView);
      initFragment();
      initEvent();
      setAllVisibility(mIsCoverDisplay);

      loadTopic();
      initPartyData();

      EventBus.getDefault().register(this);
    }
    return mFragmentView;
  }

  /**
   * Empty or missing string arguments keep the "" defaults; mTab defaults to 1 and mIsTopic to
   * false.
   */
  private void initArgs() {
    if (getArguments() == null) {
      return;
    }
    if (!TextUtils.isEmpty(getArguments().getString("KEY_PARTY_ID"))) {
      mPartyId = getArguments().getString("KEY_PARTY_ID");
    }
    if (!TextUtils.isEmpty(getArguments().getString("KEY_PARTY_NAME"))) {
      mPartyName = getArguments().getString("KEY_PARTY_NAME");
    }
    mIsTopic = getArguments().getBoolean("KEY_IS_TOPIC", false);
    mTab = getArguments().getInt("KEY_TAB", 1);
    mFirstTrend = (Timeline) getArguments().getSerializable("KEY_FIRST_TREND");
    if (!TextUtils.isEmpty(getArguments().getString("KEY_COVER_URL"))) {
      mCoverUrl = getArguments().getString("KEY_COVER_URL");
    }
  }

  /**
   * Finds and sizes every view, sets up the grid with its header, and hooks scrolling to the
   * header effects.
   */
  private void initView(View fragmentView) {

    mPartyLayout = (RelativeLayout) fragmentView.findViewById(R.id.party_fragment);

    mPartyFloatHeader = (RelativeLayout) fragmentView.findViewById(R.id.party_float_header);
    // Half-transparent bar, screen width by half the width, hidden until setByTranslationY pins
    // the live layout.
    mPartyFloatHeader.setAlpha(0.5f);
    setLayout(mPartyFloatHeader, DisplayUtil.getDisplayWidth(), DisplayUtil.getDisplayWidth() / 2);
    mPartyFloatHeader.setVisibility(View.GONE);
    mPartyFloatHeaderTitle = (TextView) fragmentView.findViewById(R.id.party_float_header_title);

    mPartyLiveLayout = (UnlimitedSizeLayout) fragmentView.findViewById(R.id.party_live_layout);
    // mLiveView is still null here, so this call returns at once; the later call after mLiveView
    // is found does the sizing.
    setLiveViewLayoutByRatio(3, 4);

    mPartyMainHeader = (RelativeLayout) fragmentView.findViewById(R.id.party_header);
    mBack = (ImageView) fragmentView.findViewById(R.id.party_back);
    mShare = (ImageView) fragmentView.findViewById(R.id.party_share);
    mPartyMainHeaderTitle = (TextView) fragmentView.findViewById(R.id.party_header_title);
    RippleUtil.setRippleBackground(getContext(), mBack, mShare);

    mCamera = (ImageView) fragmentView.findViewById(R.id.party_camera);

    mDetailIndicator = (ImageView) fragmentView.findViewById(R.id.party_detail_indicator);
    mPartyNotify = (TextView) fragmentView.findViewById(R.id.party_notify);
    mLivePageIndicator = fragmentView.findViewById(R.id.live_page_indicator);
    mLivePageIndicatorLayout = (RelativeLayout) fragmentView.findViewById(R.id.live_page_indicator_layout);
    mIndicatorInnerLayout = (RelativeLayout) fragmentView.findViewById(R.id.live_page_inner_layout);
    mInitTranslationY = DisplayUtil.getDisplayHeight();
    mInitTranslationX = -DisplayUtil.getDisplayWidth();
    mMinLiveViewHeight = DisplayUtil.getDisplayWidth() / 2;

    // With a navigation bar the raw display size is used, so the header height and indicator
    // offsets cover the whole screen.
    if (DisplayUtil.hasNaviBar(getBaseActivity())) {
      mInitTranslationY = DisplayUtil.getRawHeight(getBaseActivity());
      mInitTranslationX = -DisplayUtil.getRawWidth(getBaseActivity());
      mMinLiveViewHeight = DisplayUtil.getRawWidth(getBaseActivity()) / 2;
    }


    // The indicator rests one small height tall and grows to three times that while scrubbing.
    mInitLivePageHeight = getResources().getDimensionPixelSize(R.dimen.height_small);
    mMaxLivePageHeight = mInitLivePageHeight * 3;

    // From here on Max_Height is the height the scroll header, mask and live view are scaled
    // against.
    Max_Height = (int) mInitTranslationY;
    mInitLivePageIndicatorTY = getResources().getDimension(R.dimen.height_mini);

    // Starts the inner layout lowered and the bar one screen width to the left;
    // postIndicatorAnimation moves it right by (index+1) slot widths, so its right edge marks the
    // current page.
    mIndicatorInnerLayout.setTranslationY(mInitLivePageIndicatorTY);
    mLivePageIndicator.setTranslationX(mInitTranslationX);

    // All three indicator views get the large height, so raising the inner layout only changes how
    // much of it shows.
    setLayout(mLivePageIndicatorLayout, DisplayUtil.getDisplayWidth(), (int) mMaxLivePageHeight);
    setLayout(mIndicatorInnerLayout, DisplayUtil.getDisplayWidth(), (int) mMaxLivePageHeight);
    setLayout(mLivePageIndicator, DisplayUtil.getDisplayWidth(), (int) mMaxLivePageHeight);

    mPartyListView = (SuperRecyclerView) fragmentView.findViewById(R.id.party_data_list);
    // Three columns where item 0, the scroll header, spans all three and every timeline takes one
    // cell.
    mPartyLayoutManager = new GridLayoutManager(getBaseActivity(), 3, GridLayoutManager.VERTICAL, false);
    mPartyLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        return position == 0 ? 3 : 1;
      }
    });
    mPartyListView.setLayoutManager(mPartyLayoutManager);
    // Lets the swipe-refresh wrapper take part in nested scrolling and keeps it from intercepting
    // touches.
    mPartyListView.getSwipeToRefresh().setNestedScrollingEnabled(true);
    mPartyListView.getSwipeToRefresh().requestDisallowInterceptTouchEvent(true);
    mPartyListAdapter = new PartyDetailListAdapter(getBaseActivity());
    mPartyListAdapter.setTimelineSlider(mTimelineSlider);
    mPartyListView.setAdapter(mPartyListAdapter);

    // header
    mPartyScrollHeader = (RelativeLayout) LayoutInflater.from(getBaseActivity()).inflate(R.layout.widget_explore_party_detail_header, mPartyListView.getRecyclerView(), false);
    mTitleLayout = (LinearLayout) mPartyScrollHeader.findViewById(R.id.explore_party_title_layout);
    mPartyTitle = (TextView) mPartyScrollHeader.findViewById(R.id.explore_party_title);
    mPartySubTitle = (TextView) mPartyScrollHeader.findViewById(R.id.explore_party_subtitle);

    mLiveView = (ViewPager) fragmentView.findViewById(R.id.party_live_view);
    // Sizes the pager to a 3:4 frame now that mLiveView exists; see setLiveViewLayoutByRatio.
    setLiveViewLayoutByRatio(3, 4);


    mMask = (RelativeLayout) mPartyScrollHeader.findViewById(R.id.explore_party_title_mask);
    // The mask spans the full header height, so tapping anywhere over the header toggles cover
    // mode.
    setLayout(mMask, DisplayUtil.getDisplayWidth(), Max_Height);


    // The header becomes list item 0, which is why the span lookup gives position 0 all three
    // columns.
    mPartyListAdapter.setMyHeadView(mPartyScrollHeader);

    mPartyListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // Scrolling down (dy > 0) makes the offset more negative; it is clamped at 0 so
        // overscrolling up cannot push the header past full height. Down 300 then up 500 gives
        // -300, then -100 clamped to 0.
        mTotalTranslationY -= dy;
        if (mTotalTranslationY >= 0) {
          mTotalTranslationY = 0;
        }
        setByTranslationY(Max_Height + mTotalTranslationY);
        logger.d("mPartyListView::onScrolled:" + mTotalTranslationY + " mMH:" + mMinLiveViewHeight + " mSH:" + Max_Height + " dy:" + dy + " mMXH:" + mMaxLivePageHeight);
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }
    });
    // Returns false so touches still reach the RecyclerView's own scrolling.
    mPartyListView.getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    });
    // The list asks for more near its end; loadNextPage picks the party or topic paging path.
    mPartyListView.setOnMoreListener(new OnMoreListener() {
      @Override
      public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        loadNextPage();
      }
    });
  }


  private void initEvent() {
    mBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getBaseActivity().finish();
      }
    });
    // Builds the share message on a pool thread because Glide's get() blocks while it loads the
    // image, then shows the dialog on the main thread. The party branch needs the detail and its
    // user; otherwise the topic branch runs when mIsTopic is set. If neither applies, or anything
    // throws, null is returned and no dialog appears.
    mShare.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AsyncTask<Void, Void, ShareMessage>() {
          @Override
          protected ShareMessage doInBackground(Void... params) {
            try {
              if (mPartyDetail != null &&
                  mPartyDetail.getUser() != null) {
                String shareText = mPartyDetail.getName();
                shareText = getString(R.string.explore_party_share, shareText);
                Bitmap bitmap = null;
                // A failed image load leaves bitmap null and the share goes ahead without a
                // picture.
                try {
                  bitmap =
                      Glide.with(PartyFragment.this).load(PhotoUtil.getLittleFirstPic(mPartyDetail.getCover())).asBitmap().into(Integer.MIN_VALUE,
                          Integer.MIN_VALUE).get();
                } catch (Exception e) {
                }
                ShareMessage shareMessage = new ShareMessage(getString(R.string.hiparty_share), shareText, shareText,
                    mPartyDetail.getShareUrl(), bitmap, PhotoUtil.getLittleFirstPic(mPartyDetail.getCover()), false);

                shareMessage.isParty = true;
                shareMessage.setNick(TextUtils.isEmpty(mPartyDetail.getUser().getNick()) ? getString(R.string.null_name) : mPartyDetail.getUser().getNick());
                return shareMessage;
              } else if (mIsTopic) {
                String nickname = KuaipaiService.getInstance().getName();
                if (TextUtils.isEmpty(nickname)) {
                  nickname = getString(R.string.null_name);
                }
                String shareText = getString(R.string.explore_party_share, mPartyName);
                String bitmapUrl = "";
                // The share image comes from the first trend, or else from the cover URL at width
                // 180.
                if (mFirstTrend != null) {
                  bitmapUrl = PhotoUtil.getLittleFirstPic(mFirstTrend.getMediaurl(), mFirstTrend.getWidth(), mFirstTrend.getHeight(), mFirstTrend.getFrames());
                } else if (!TextUtils.isEmpty(mCoverUrl)) {
                  bitmapUrl = PhotoUtil.getPicByWidth(mCoverUrl, 180);
                }

                Bitmap bitmap = null;
                try {
                  bitmap =
                      Glide.with(PartyFragment.this).load(bitmapUrl).asBitmap().into(Integer.MIN_VALUE,
                          Integer.MIN_VALUE).get();
                } catch (Exception e) {
                }
                try {
                  bitmap = Glide.with(PartyFragment.this).load(bitmapUrl).asBitmap().into(Integer.MIN_VALUE,
                      Integer.MIN_VALUE).get();
                } catch (Exception e) {
                }

                ShareMessage shareMessage =
                    new ShareMessage(getString(R.string.hiparty_share), shareText, shareText, mTopicShareUrl, bitmap,
                        bitmapUrl, false);
                shareMessage.setMediaUrl(bitmapUrl);
                // Size comes from the first trend when present, otherwise from the decoded cover
                // bitmap if it loaded.
                if (mFirstTrend != null) {
                  shareMessage.width = mFirstTrend.getWidth();
                  shareMessage.height = mFirstTrend.getHeight();
                  shareMessage.frames = 1;
                } else if (!TextUtils.isEmpty(mCoverUrl) && bitmap != null) {
                  shareMessage.width = bitmap.getWidth();
                  shareMessage.height = bitmap.getHeight();
                  shareMessage.frames = 1;
                }
                shareMessage.setIsTopic(true);
                shareMessage.setNick(nickname);
                return shareMessage;
              }
            } catch (Exception e) {
              logger.e(e.getMessage(), e);
            }
            return null;
          }

          // Runs on the main thread, so the dialog can be created there; it shows at the bottom
          // and closes on an outside touch.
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
    mCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The party detail is passed as it is and may still be null if it has not loaded.
        Bundle b = new Bundle();
        b.putInt("KEY_CAMERA_FROM", 2);
        b.putSerializable("KEY_PARTY_DETAIL", mPartyDetail);
        getBaseActivity().startActivity(CameraActivity.class, b);
      }
    });
    mPartyNotify.setOnClickListener(ClickUtil.onClickListenerWrap(mHandler, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clock request is sent only after the party detail has loaded (checkPartyStatus
        // returns 1).
        if (checkPartyStatus() == 1) {
          PartyManager.getInstance().clock(mPartyId, new BaseManager.CallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
              if (aBoolean) {
                setNotifyButton(true, false);
              }
            }
          });
        }
      }
    }));
    mDetailIndicator.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    mMask.setOnClickListener(mLiveViewClickListener);
    // Tells a tap on the live view from a swipe. A tap is an up within 300 ms of the down, with no
    // move, or movement within the touch slop. A tap restores cover mode and resets the header;
    // any other gesture resumes autoplay and schedules dismissal. Returns false so the ViewPager
    // still handles swipes.
    mLiveView.setOnTouchListener(new View.OnTouchListener() {
      private long start = 0;
      private long end = Long.MAX_VALUE;
      private MotionEvent downEvent;
      private boolean hasMove = false;

      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
          end = System.currentTimeMillis();
          int touchSlop = ViewConfiguration.get(getBaseActivity()).getScaledTouchSlop();
          // Movement inside the slop still counts as a tap; a down at (100,100) and up at
          // (104,103) is 5 px apart, within a typical slop.
          if (touchSlop > 0 && hasMove && downEvent != null) {

            double distance = Math.sqrt((ev.getRawX() - downEvent.getRawX())
                * (ev.getRawX() - downEvent.getRawX()) + (ev.getRawY() - downEvent.getRawY())
                * (ev.getRawY() - downEvent.getRawY())
            );
            if (distance <= touchSlop) {
              hasMove = false;
            }
          }


          if ((!hasMove) && (end - start <= 300)) {
            logger.d("Click Live View");
            startPlay();
            // click live view
            mIsCoverDisplay = true;
            setAllVisibility(mIsCoverDisplay);
            hideLiveUserInfo();
            postLivePageIndicatorDismissAnimation();
            if (mTotalTranslationY != 0) {
              mPartyListView.smoothScrollBy(0, mTotalTranslationY);
              mTotalTranslationY = 0;
              setByTranslationY(Max_Height);
            }
          } else {
            logger.d("Touch Live View");
            startPlay();
            if (mHandler != null) {

              mHandler.postDelayed(mLiveViewDismissTask, 5000);
            } else {
              postLivePageIndicatorDismissAnimation();
            }
          }
          // Resets the gesture state so the next down starts fresh.
          hasMove = false;
          start = 0;
          end = Long.MAX_VALUE;
        } else if (action == MotionEvent.ACTION_DOWN) {
          start = System.currentTimeMillis();
          // Keeps a copy of the down event, since the system reuses the event object it passes in.
          downEvent = MotionEvent.obtain(ev);
          stopPlay();
          postLivePageIndicatorAppearAnimation();
        } else if (action == MotionEvent.ACTION_MOVE) {
          hasMove = true;
        }
        return false;
      }
    });
  }

  /**
   * Removes any pending step first, so repeated calls never run two autoplay chains at once.
   */
  private void startPlay() {
    mHandler.removeCallbacks(mLiveViewPlay);
    mHandler.postDelayed(mLiveViewPlay, 2000);
  }

  private void stopPlay() {
    mHandler.removeCallbacks(mLiveViewPlay);
  }

  /**
   * Positions the header for a header height translationY (Max_Height plus the non-positive scroll
   * offset). The clamped fraction fades the title from 1.0 at full height to 0.5 at zero; with
   * Max_Height 1920 and 960 the fraction is 0.5 and alpha 0.75. Above mMinLiveViewHeight the live
   * layout follows the scroll behind the list. Below it the layout is pinned and moved in front of
   * the list, and the float header shows.
   */
  private void setByTranslationY(int translationY) {
    if (mPartyScrollHeader == null ||
        Max_Height <= 0) {
      return;
    }
    int value = 0;
    if (translationY > Max_Height) {
      value = Max_Height;
    } else {
      value = translationY;
    }
    if (value < 0) {
      value = 0;
    }
    float fraction = (float) value / (float) Max_Height;

    mPartyTitle.setAlpha(0.5f + fraction * 0.5f);
    // The detail indicator shows only when the header is exactly at full height, meaning the list
    // is scrolled to its top.
    if (translationY == Max_Height) {
      mDetailIndicator.setVisibility(View.VISIBLE);
    } else {
      mDetailIndicator.setVisibility(View.INVISIBLE);
    }
    // Moves the title down by half the scroll; for translationY 1720 against 1920 that is +100 px,
    // so the title drifts slower than the list.
    mTitleLayout.setTranslationY(-(translationY - Max_Height) / 2);
    if (mPartyScrollHeader != null) {
      // The left side reduces to translationY.
      if ((Max_Height + (translationY - Max_Height)) >= mMinLiveViewHeight) {

        mPartyLiveLayout.setTranslationY(translationY - Max_Height);
        mPartyFloatHeader.setVisibility(View.GONE);
        mMask.setVisibility(View.VISIBLE);
        // move the live layout behind the list
        if (mPartyLayout.getChildCount() > 1 && mPartyLayout.getChildAt(1) instanceof UnlimitedSizeLayout) {
          if (mPartyLiveLayout == mPartyLayout.getChildAt(1)) {
            mPartyLayout.removeView(mPartyLiveLayout);
            mPartyLayout.addView(mPartyLiveLayout, 0);
          }
        }
      } else {
        // Pins the layout; with width 1080 the minimum is 540, so against 1920 it stays at -1380
        // however far the list scrolls.
        mPartyLiveLayout.setTranslationY(mMinLiveViewHeight - Max_Height);
        mPartyFloatHeader.setVisibility(View.VISIBLE);
        mMask.setVisibility(View.INVISIBLE);
        // move the live layout above the list
        if (mPartyLayout.getChildCount() > 0 && mPartyLayout.getChildAt(0) instanceof UnlimitedSizeLayout) {
          if (mPartyLiveLayout == mPartyLayout.getChildAt(0)) {
            mPartyLayout.removeView(mPartyLiveLayout);
            mPartyLayout.addView(mPartyLiveLayout, 1);
          }
        }
      }
    }
  }

  /**
   * Changes the view's existing LayoutParams in place, so the view must already have them.
   */
  private void setLayout(View view, int width, int height) {
    if (view == null) {
      return;
    }
    ViewGroup.LayoutParams rlp = view.getLayoutParams();
    rlp.width = width;
    rlp.height = height;
    view.setLayoutParams(rlp);
  }

  /**
   * Fits an rW:rH frame to the screen, cropping the longer side. On 1080×1920 with 3:4, factorW
   * 360 is less than factorH 480, so width becomes 1920·3/4 = 1440 at full height and tX =
   * (1080−1440)/2 = −180 centres it. When factorW is larger, the height becomes width·rH/rW at
   * full width. The live layout gets the same size and left margin.
   */
  private void setLiveViewLayoutByRatio(int rW, int rH) {
    if (mLiveView == null || rW <= 0 || rH <= 0) {
      return;
    }
    int width = Max_Width;
    int height = Max_Height;
    int tX = 0;
    UnlimitedSizeLayout.LayoutParams ulp = (UnlimitedSizeLayout.LayoutParams) mLiveView.getLayoutParams();
    int factorW = Max_Width / rW;
    int factorH = Max_Height / rH;
    if (factorW > factorH) {
      height = width * rH / rW;
    } else if (factorW < factorH) {
      width = height * rW / rH;
      tX = (Max_Width - width) / 2;
    }
    ulp.width = width;
    ulp.height = height;
    ulp.y = 0;
    ulp.x = 0;
    mLiveView.setLayoutParams(ulp);

    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mPartyLiveLayout.getLayoutParams();
    rlp.width = width;
    rlp.height = height;
    rlp.setMargins(tX, 0, 0, 0);
    mPartyLiveLayout.setLayoutParams(rlp);
  }

  /**
   * Slides the bar from the previous page's slot edge to the current one; with width 1080 and 4
   * pages each slot is 270 px, so moving from page 1 to 2 animates translationX from −540 to −270.
   */
  private void postIndicatorAnimation() {
    if (mCurIndex != mPreIndex && mLivePageIndicator != null) {
      if (mLiveView != null && mLiveView.getAdapter() != null && mLiveView.getAdapter().getCount() > 0) {
        int currentItemCount = mLiveView.getAdapter().getCount();
        float distance = (float) DisplayUtil.getDisplayWidth() / currentItemCount;
        ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(mLivePageIndicator, "translationX",
            mInitTranslationX + (mPreIndex + 1) * distance, mInitTranslationX + (mCurIndex + 1) * distance);
        viewAnimator.setDuration(500);
        viewAnimator.start();
      }

    }
  }

  /**
   * Only page selection matters; it records the previous page, syncs autoplay and animates the
   * indicator.
   */
  private class LivePageListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
      if (mCurIndex != position) {
        mPreIndex = mCurIndex;
        mCurIndex = position;
        mLivePlayIndex = mCurIndex;

        postIndicatorAnimation();
      }
    }
  }

  /**
   * Serves an optional cover page at position 0, followed by the timelines shared with the grid. A
   * cover whose timeline id is already in the list is not counted twice and is skipped in the
   * list.
   */
  private class LivePagerAdapter extends FragmentStatePagerAdapter {
    private PartyLiveFragment mCover;

    private int size;

    private boolean mHideUserInfo = true;

    public LivePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      int count = 0;
      if (mCover != null) {
        ++count;
      }
      if (mLatestTimelineSlinder != null && mLatestTimelineSlinder.getTimelineList() != null) {
        if (mLatestTimelineSlinder.getTimelineList().size() != size) {
          size = mLatestTimelineSlinder.getTimelineList().size();
          notifyDataSetChanged();
        }
        int index = findCover();
        if (index >= 0) {
          return size;
        } else {
          return size + count;
        }
      } else {
        return count;
      }
    }

    @Override
    public Fragment getItem(int position) {
      PartyLiveFragment fragment = null;
      if (position == 0 && mCover != null) {
        fragment = mCover;
      } else {
        if (mLatestTimelineSlinder != null) {
          // Reaching the fifth-from-last timeline asks for more; with 20 timelines that is
          // position 15.
          if (position == (mLatestTimelineSlinder.getTimelineList().size() - 5)) {
            mLatestTimelineSlinder.loadMore();
          }
          int pos = position;
          if (mCover != null) {
            int index = findCover();
            --pos;
            if (index >= 0 && index <= pos) {
              ++pos;
            }
          }
          if (pos < mLatestTimelineSlinder.getTimelineList().size()
              && pos >= 0) {
            // New pages use the current hide flag, except position 0 in this branch, which always
            // hides user info.
            fragment = PartyLiveFragment.newInstance(mLatestTimelineSlinder.getTimelineList().get(pos), position ==
                0 ? true : mHideUserInfo);
          } else {
            fragment = PartyLiveFragment.newInstance(null);
          }
        } else {
          fragment = PartyLiveFragment.newInstance(null);
        }

      }
      return fragment;
    }

    /**
     * Index of the cover's timeline in the shared list by id, or -1 when there is no cover, no
     * list, or no match.
     */
    private int findCover() {
      if (mCover == null) {
        return -1;
      }
      if (mLatestTimelineSlinder != null
          && mLatestTimelineSlinder.getTimelineList() != null
          && mLatestTimelineSlinder.getTimelineList().size() > 0) {
        for (int i = 0; i < mLatestTimelineSlinder.getTimelineList().size(); ++i) {
          if (mLatestTimelineSlinder.getTimelineList().get(i).getTimelineId().equals
              (mCover.getTimelineId())) {
            return i;
          }
        }
      }
      return -1;
    }

    /**
     * Ignores a cover without a URL or with a size or frame count of zero or less. An existing
     * cover fragment is updated in place so the pager keeps the same fragment at position 0.
     */
    public void setCover(String cover, int width, int height, int frames, String id) {
      if (TextUtils.isEmpty(cover) ||
          width <= 0 ||
          height <= 0 ||
          frames <= 0) {
        return;
      }
      Timeline timeline = new Timeline();
      timeline.setWidth(width);
      timeline.setHeight(height);
      timeline.setFrames(frames);
      timeline.setMediaurl(cover);
      timeline.setTimelineId(id);
      if (mCover != null) {
        mCover.setDetail(timeline);
      } else {
        mCover = PartyLiveFragment.newInstance(timeline, true);
      }
    }

    /**
     * Affects only pages created later; existing pages are updated through the PartyEvent posted
     * by hideLiveUserInfo and showLiveUserInfo.
     */
    public void setHideUserInfo(boolean hideUserInfo) {
      this.mHideUserInfo = hideUserInfo;
    }
  }

  private void initFragment() {
  }

  /**
   * Creates the pager adapter on the activity's fragment manager, gives it the party cover or the
   * topic's first trend, and starts autoplay with user info hidden. Called once the party detail
   * arrives, or at once for topics. Any exception is only logged.
   */
  private void initLivePlay() {
    try {
      mLivePagerAdapter = new LivePagerAdapter(getBaseActivity().getSupportFragmentManager());
      if (!mIsTopic && mPartyDetail != null) {
        // A party cover uses the party id as its timeline id, so findCover matches it only if a
        // timeline carries the same id.
        mLivePagerAdapter.setCover(mPartyDetail.getCover(), mPartyDetail.getCWidth(), mPartyDetail.getCHeight(), mPartyDetail.getCFrames(), mPartyDetail.getPartyId());
      } else if (mIsTopic && mFirstTrend != null) {
        mLivePagerAdapter.setCover(mFirstTrend.getMediaurl(), mFirstTrend.getWidth(), mFirstTrend.getHeight(), mFirstTrend.getFrames(), mFirstTrend
            .getTimelineId());
      }
      mLiveView.setAdapter(mLivePagerAdapter);
      // Keeps five pages on each side alive, so autoplay and scrubbing switch without rebuilding
      // nearby fragments.
      mLiveView.setOffscreenPageLimit(5);
      // Live View Position
      mLiveView.setCurrentItem(mLivePagerCurrentPos);
      mLiveView.setOnPageChangeListener(new LivePageListener());
      startPlay();
      hideLiveUserInfo();
    } catch (Exception e) {
      logger.d(e.getMessage(), e);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Autoplay runs only while the fragment is resumed; onPause removes the pending step.
    startPlay();

  }

  @Override
  public void onPause() {
    stopPlay();
    super.onPause();
  }

  /**
   * Does nothing until initLivePlay has installed the adapter; it sets the flag for future pages
   * and posts an event for the existing ones.
   */
  private void hideLiveUserInfo() {
    if (mLiveView != null &&
        mLiveView.getAdapter() != null &&
        mLiveView.getAdapter() instanceof LivePagerAdapter) {

      ((LivePagerAdapter) mLiveView.getAdapter()).setHideUserInfo(true);
      EventBus.getDefault().post(new PartyEvent.HideUserInfo());
    }
  }

  private void showLiveUserInfo() {
    if (mLiveView != null &&
        mLiveView.getAdapter() != null &&
        mLiveView.getAdapter() instanceof LivePagerAdapter) {

      ((LivePagerAdapter) mLiveView.getAdapter()).setHideUserInfo(false);
      EventBus.getDefault().post(new PartyEvent.ShowUserInfo());
    }
  }

  /**
   * Only for topics with a name; it stores the share URL and ignores errors, which leaves topic
   * shares without a link.
   */
  private void loadTopic() {
    if (mIsTopic && !TextUtils.isEmpty(mPartyName)) {
      getDataLayer().getTopicManager()
          .topicRequest(mPartyName)
          .compose(bindToLifecycle())
          .compose(SchedulersCompat.<Topic>applyIoSchedulers())
          .subscribe(new Action1<Topic>() {
            @Override
            public void call(Topic topic) {
              if (topic != null) {
                mTopicShareUrl = topic.getShareUrl();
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
   * A party with an id loads its detail, skips a null one, then builds the pager, loads the first
   * selection page and sets the title, falling back to the argument name. A topic builds the pager
   * at once, strips every '#' from the name for the title ("#dance#" becomes "dance") and loads
   * its timelines. With neither, nothing loads.
   */
  private void initPartyData() {
    if (!mIsTopic &&
        !TextUtils.isEmpty(mPartyId)) {
      getDataLayer().getPartyManager().partyDetailRequest(mPartyId)
          .compose(bindToLifecycle())
          .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
          .filter(new Func1<PartyDetail, Boolean>() {
            @Override
            public Boolean call(PartyDetail detail) {
              return detail != null;
            }
          })
          .subscribe(new Action1<PartyDetail>() {
            @Override
            public void call(PartyDetail detail) {
              mPartyDetail = detail;

              initLivePlay();
              loadLatestData();
              if (!TextUtils.isEmpty(detail.getName())) {
                mPartyTitle.setText(detail.getName());
                mPartyFloatHeaderTitle.setText(detail.getName());
              } else {
                mPartyTitle.setText(mPartyName);
                mPartyFloatHeaderTitle.setText(mPartyName);
              }
            }
          }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
              ErrorCodeUtil.getInstance().handleError(throwable);
            }
          });
    } else if (mIsTopic) {
      initLivePlay();
      if (!TextUtils.isEmpty(mPartyName)) {
        mPartyTitle.setText(mPartyName.replaceAll("[#]+", ""));
        mPartyFloatHeaderTitle.setText(mPartyName.replaceAll("[#]+", ""));
      }
      loadTopicTimlineList();
    }
  }

  /**
   * Reads the operation config from the cache first and the network second; concat with first()
   * takes the first one that has topic tabs, so the network is used only if the cache lacks them.
   * If mTab matches a tab, 20 timelines are requested from mTopicTimestamp, otherwise nothing is
   * emitted. A response replaces the whole list, and every outcome stops the refresh and more
   * spinners.
   */
  private void loadTopicTimlineList() {

    Observable
        .concat(getDataLayer()
                .getAppManager()
                .getCacheOperInfo(),
            getDataLayer()
                .getAppManager()
                .operConfigInfoRequest())
        .first(new Func1<OperInfo, Boolean>() {

          @Override
          public Boolean call(OperInfo operInfo) {
            return operInfo != null
                && operInfo.getTopicTabs() != null;
          }
        })
        .compose(bindToLifecycle())
        .subscribeOn(Schedulers.io())
        .flatMap(new Func1<OperInfo, Observable<TimelineResponse>>() {

          @Override
          public Observable<TimelineResponse> call(OperInfo operInfo) {
            for (RecommendTab each : operInfo.getTopicTabs()) {
              if (mTab == each.getTab()) {
                return getDataLayer()
                    .getTimelineManager().topicTimelinesRequest(mPartyName, mTopicTimestamp, 20);
              }
            }
            return Observable.empty();
          }
        })
        .filter(new Func1<TimelineResponse, Boolean>() {

          @Override
          public Boolean call(TimelineResponse timelineResponse) {
            return timelineResponse != null;
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<TimelineResponse>() {

          @Override
          public void call(TimelineResponse timelineResponse) {
            mTopicTimestamp = timelineResponse.getMaxTimestamp();
            mPartyListAdapter.clearList();
            mPartyListAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
            mPartyListView.getSwipeToRefresh().setRefreshing(false);
            mPartyListView.hideMoreProgress();
          }
        }, new Action1<Throwable>() {

          @Override
          public void call(Throwable throwable) {
            mPartyListView.getSwipeToRefresh().setRefreshing(false);
            mPartyListView.hideMoreProgress();
          }
        });
  }

  /**
   * Topics, and parties without an id, page through topic timelines; parties with an id page
   * through selections.
   */
  private void loadNextPage() {
    if (mIsTopic ||
        TextUtils.isEmpty(mPartyId)) {
      loadMoreTopicTimlineList();
    } else {
      loadLatestData();
    }
  }

  /**
   * Appends the next 20 topic timelines and advances the cursor; responses without timelines are
   * dropped, so the cursor stays put and no spinner is stopped on success.
   */
  private void loadMoreTopicTimlineList() {

    getDataLayer()
        .getTimelineManager().topicTimelinesRequest(mPartyName, mTopicTimestamp, 20)
        .compose(bindToLifecycle())
        .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
        .filter(new Func1<TimelineResponse, Boolean>() {

          @Override
          public Boolean call(TimelineResponse timelineResponse) {
            return timelineResponse != null
                && timelineResponse.getTimelines() != null;
          }
        })
        .subscribe(new Action1<TimelineResponse>() {

          @Override
          public void call(TimelineResponse timelineResponse) {
            mTopicTimestamp = timelineResponse.getMaxTimestamp();
            mPartyListAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
            mPartyListView.getSwipeToRefresh().setRefreshing(false);
            mPartyListView.hideMoreProgress();
          }
        }, new Action1<Throwable>() {

          @Override
          public void call(Throwable throwable) {
            mPartyListView.hideMoreProgress();
          }
        });
  }

  private void setSubTitle(long time) {
    if (mPartySubTitle != null) {
      // time is split as seconds into days, hours and minutes; 90061 gives 1 day, 1 hour, 1
      // minute. The parts are written only when at least one day remains, otherwise an empty
      // string goes into the format.
      long day = time / 60 / 60 / 24;
      long hours = time % (24 * 3600) / 3600;
      long mins = time % (24 * 3600) % 3600 / 60;
      StringBuilder timeText = new StringBuilder();
      if (day > 0) {
        timeText.append(day + getResources().getString(R.string.day))
            .append(hours + getResources().getString(R.string.hour))
            .append(mins + getResources().getString(R.string.minute));
      }
      String text = String.format(getResources().getString(R.string.explore_party_countdown_time), timeText.toString());
      int start = text.indexOf(' ');
      int end = text.length();
      if (start > 0 && end - start > 1) {
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.base_cyan));
        content.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      mPartySubTitle.setText(text);

    }
  }

  private void setNotifyButton(boolean appointed, boolean living) {
  }

  /**
   * Returns -1 until the party detail has loaded and 1 after.
   */
  private int checkPartyStatus() {
    if (mPartyDetail == null) {
      return -1;
    }
    return 1;
  }

  /**
   * Android re-creates fragments through a public no-argument constructor, so this must stay.
   */
  public PartyFragment() {
  }

  /**
   * greenrobot EventBus calls onEventMainThread handlers on the main thread, so these can touch
   * the Handler safely.
   */
  public void onEventMainThread(PartyEvent.StartLive event) {
    logger.d("[onEventMainThread] start party live");
    startPlay();
  }

  public void onEventMainThread(PartyEvent.StopLive event) {
    logger.d("[onEventMainThread] stop party live");
    stopPlay();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the single register in the first onCreateView.
    EventBus.getDefault().unregister(this);
  }

  /**
   * Loads one page of party selections from mMaxTimestamp. The callback keeps the cursor it was
   * sent with, and a response is applied only if the cursor has not moved since, so a late reply
   * for an old page cannot be added after a newer one. A first page (cursor 0 or less) clears the
   * list, a non-empty page advances the cursor, and an empty page stops the more spinner.
   */
  private void loadLatestData() {
    if (!TextUtils.isEmpty(mPartyId)) {
      PartyManager.getInstance().getSelection(mPartyId, mMaxTimestamp, new BaseManager.CallBack<TimelineResponse>() {
        private long timestamp = mMaxTimestamp;

        @Override
        public void onSuccess(TimelineResponse response) {
          if (timestamp == mMaxTimestamp) {
            mPartyListView.getSwipeToRefresh().setRefreshing(false);
            if (mMaxTimestamp <= 0) {
              mPartyListAdapter.clearList();
            }
            if (response != null) {
              List<Timeline> list = new ArrayList<Timeline>();
              if (response != null && response.getTimelines() != null && response.getTimelines().length > 0) {
                list = Arrays.asList(response.getTimelines());
                mMaxTimestamp = response.getMaxTimestamp();
              } else {
                mPartyListView.hideMoreProgress();
              }
              mPartyListAdapter.addList(list);
            } else {
              mPartyListView.hideMoreProgress();
            }
          }
        }

        @Override
        public void onSuccessCache(TimelineResponse response) {
          // Cached data replaces the list outright but leaves the cursor unchanged, so the network
          // response that follows still counts as a first page.
          if (timestamp == mMaxTimestamp) {
            mPartyListAdapter.clearList();
            List<Timeline> list = new ArrayList<Timeline>();
            if (response != null && response.getTimelines() != null && response.getTimelines().length > 0) {
              list = Arrays.asList(response.getTimelines());
            }
            mPartyListAdapter.addList(list);
          }
        }

        @Override
        public void onFailed(int code, String message) {
          // Failures only stop the spinners; the list and cursor stay as they were.
          mPartyListView.getSwipeToRefresh().setRefreshing(false);
          mPartyListView.hideMoreProgress();
        }
      });
    }
  }
}
