/*
 * Shows an explore screen: a two-column grid of recommended parties whose first cell is a header
 * with an ad pager and shortcut buttons to other screens, plus a horizontal strip of topic titles
 * that appears once that header scrolls out of view. onCreateView builds the view once, then
 * initView wires the list, bindListener wires the header clicks, and loadAll fetches operation
 * info (network, falling back to cache) before the first page of parties for the first party tab.
 * Pull-to-refresh and reaching the list end go through loadParties, which shares mTab and mPage
 * with loadAll so pages continue in sequence.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.rec.RecommendTab;
import com.trello.rxlifecycle.android.FragmentEvent;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.BlueHotActivity;
import im.kuaipai.ui.activity.NewbieActivity;
import im.kuaipai.ui.activity.RecommendPartyActivity;
import im.kuaipai.ui.activity.SearchActivity;
import im.kuaipai.ui.activity.SelectionActivity;
import im.kuaipai.ui.activity.VerifiedUserActivity;
import im.kuaipai.ui.adapter.explore.PartyListAdapter;
import im.kuaipai.ui.views.AdViewPagerHeader;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.ui.views.SelectedTitleTextView;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ExploreFragment extends BaseFragment {

    private final Logger logger = Logger.getInstance(ExploreFragment.class.getSimpleName());
    private View mFragmentView;
    private ImageView mRightButton;
    private TextView mExploreSelection;
    private TextView mExploreBlueHot;
    private TextView mExploreVerify;
    private TextView mExploreCourse;
    private LinearLayout mTitleScrollView;
    private HorizontalScrollView mScrollView;
    /**
     * The grid of parties; its adapter holds the recommend header as item 0, ahead of the party
     * cells.
     */
    private SuperRecyclerView mPartyList;
    private PartyListAdapter mPartyListAdapter;
    private View mRecommendHeader;
    private RelativeLayout mAdHeader;
    private RelativeLayout mAdHeaderLayout;
    private AdViewPagerHeader mAdPager;
    private LinearLayout mCursorLayout;
    private RelativeLayout mRecommendPartyHeader;
    private Space mSpace;

    /**
     * Id of the party tab whose pages are loaded; loadAll sets it from the first party tab in the
     * operation info, and loadParties keeps asking for that tab.
     */
    private int mTab = 1;
    /**
     * Next page number to request; each successful load adds one, and a refresh or loadAll
     * restarts the count.
     */
    private int mPage = 1;
    private SparseIntArray mPartyTabPages = new SparseIntArray();

    private boolean mIsFirstTime = true;


    private SparseIntArray mTopicTabs = new SparseIntArray();
    /**
     * Running sum of vertical scroll, falling as the list moves up; it is compared with the header
     * height to tell when the header has left the screen.
     */
    private float mTotalTranslateY = 0;
    private Action1<List<PartyDetail>> fillDataList;
    private Action1<List<PartyDetail>> fillNewDataList;
    /**
     * Copy of the topic tabs from the operation info; it stays null until a load with ads supplies
     * tabs, and refresh checks it to choose a full reload over a party reload.
     */
    private RecommendTab[] mTabs;
    private List<SelectedTitleTextView> mSelectedTvs = new ArrayList<>();
    private int mCurTabIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and loaded only on the first call; later calls return the same view
        // with its list and data intact, which is why onDestroyView detaches it from its old
        // parent.
        if (null == mFragmentView) {
            mFragmentView = inflater.inflate(R.layout.fragment_explore, container, false);
            initView(mFragmentView);
            bindListener();
            loadAll();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the reused view from its old parent
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    private void initView(View v) {
        mRightButton = (ImageView) v.findViewById(R.id.right_button);
        RippleUtil.setRippleBackground(mRightButton);
        mPartyList = (SuperRecyclerView) v.findViewById(R.id.explore_hot_recommendation);
        mTitleScrollView = (LinearLayout) v.findViewById(R.id.title_list);
        mScrollView = (HorizontalScrollView) v.findViewById(R.id.title_scroll_view);
        mScrollView.setVisibility(View.GONE);

        mPartyListAdapter = new PartyListAdapter(getBaseActivity());
        GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), 2, GridLayoutManager.VERTICAL, false);
        // Position 0 is the header and spans both columns; every party cell takes one of the two.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1;
            }
        });

        mPartyList.getRecyclerView().setHasFixedSize(true);
        mPartyList.setLayoutManager(glm);

        // Inflated against the recycler view with attachToRoot false so it gets list layout
        // params, but it is only shown through the adapter as its head view.
        mRecommendHeader = LayoutInflater.from(getBaseActivity()).inflate(R.layout.widget_explore_party_header,
                mPartyList.getRecyclerView(), false);

        mRecommendPartyHeader = (RelativeLayout) mRecommendHeader.findViewById(R.id.explore_recommend_header);
        mAdHeaderLayout = (RelativeLayout) mRecommendHeader.findViewById(R.id.explore_ad);

        // The ad header sits inside the explore_ad container of the recommend header, so hiding
        // its parts in loadAll shrinks the ad area without touching the shortcut buttons.
        mAdHeader = (RelativeLayout) LayoutInflater.from(getBaseActivity()).
            inflate(R.layout.widget_ad_header, mAdHeaderLayout, false);
        mAdPager = (AdViewPagerHeader) mAdHeader.findViewById(R.id.ad_viewpager);
        mSpace = (Space) mAdHeader.findViewById(R.id.ad_space);
        mCursorLayout = (LinearLayout) mAdHeader.findViewById(R.id.cursor_layout);
        mAdHeaderLayout.addView(mAdHeader);

        mExploreSelection = (TextView) mRecommendHeader.findViewById(R.id.explore_selection);
        mExploreBlueHot = (TextView) mRecommendHeader.findViewById(R.id.explore_blue_hot);
        mExploreVerify = (TextView) mRecommendHeader.findViewById(R.id.explore_verify);
        mExploreCourse = (TextView) mRecommendHeader.findViewById(R.id.explore_course);


        mPartyListAdapter.setMyHeadView(mRecommendHeader);
        mPartyList.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtil.dip2px(2), true, true));
        mPartyList.setAdapter(mPartyListAdapter);

        mPartyList.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without tabs no usable load has happened, so everything including the operation
                // info is fetched again; otherwise only parties restart from page 1, and
                // loadParties(true) clears the list before adding them.
                if (mTabs == null || mTabs.length == 0) {
                    loadAll();
                } else {
                    mPage = 1;
                    loadParties(true);
                }
            }
        });

        mPartyList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Appends the page held in mPage for the current tab; the 2 passed below goes to
                // the list's more-listener setup.
                loadParties(false);
            }
        }, 2);

        mPartyList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is positive when the content moves up, so the sum falls. Example: a 300 px
                // header after 320 px of upward scroll gives -320 + 300 = -20, so the title strip
                // shows; scrolling back 30 px gives 10 and hides it again.
                if (mRecommendHeader != null) {
                    int height = mRecommendHeader.getMeasuredHeight();
                    mTotalTranslateY = mTotalTranslateY - dy;
                    if (mTotalTranslateY + height <= 0) {
                        mScrollView.setVisibility(View.VISIBLE);
                    } else {
                        mScrollView.setVisibility(View.GONE);
                    }
                }
            }

        });
    }

    private void bindListener() {
        mRightButton.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().startActivity(SearchActivity.class);
            }
        }));

        // Each shortcut logs its analytics event before opening its screen; the null checks skip
        // any view the header layout lacks.
        if (mExploreSelection != null) {
            mExploreSelection.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(getBaseActivity(), "EXPLORE_DAILY");
                    startExploreSelection();
                }
            }));
        }

        if (mExploreBlueHot != null) {
            mExploreBlueHot.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(getBaseActivity(), "EXPLORE_POP_GIF");
                    startExploreBlueHot();
                }
            }));
        }

        if (mExploreVerify != null) {
            mExploreVerify.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(getBaseActivity(), "EXPLORE_V_PEOPLE");
                    startExploreVerify();
                }
            }));
        }

        if (mExploreCourse != null) {
            mExploreCourse.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(getBaseActivity(), "EXPLORE_NEWER");
                    startExploreCourse();
                }
            }));
        }

        if (mRecommendPartyHeader != null) {
            mRecommendPartyHeader.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(getBaseActivity(), "EXPLORE_ALL_ALBUM");
                    startRecommendParty();
                }
            }));
        }
    }

    private void startExploreSelection() {
        getBaseActivity().startActivity(SelectionActivity.class);
    }

    private void startExploreBlueHot() {
        getBaseActivity().startActivity(BlueHotActivity.class);
    }

    private void startExploreVerify() {
        getBaseActivity().startActivity(VerifiedUserActivity.class);
    }

    private void startExploreCourse() {
        getBaseActivity().startActivity(NewbieActivity.class);
    }

    private void startRecommendParty() {
        getBaseActivity().startActivity(RecommendPartyActivity.class);
    }

    /**
     * Passes the tab under KEY_TAB so the opened screen can start on that tab; the no-argument
     * overload leaves it out.
     */
    private void startRecommendParty(int initTab) {
        Bundle args = new Bundle();
        args.putInt("KEY_TAB", initTab);
        getBaseActivity().startActivity(RecommendPartyActivity.class, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        showHdNotice();
        // Resyncs the scroll sum with where the header now stands in the list. While the header is
        // out of view the sum is kept, since the list has not moved while the screen was away.
        RecyclerView.LayoutManager lm = mPartyList.getRecyclerView().getLayoutManager();
        // findViewByPosition returns null when the header is not laid out, as when it is scrolled
        // far off.
        View header = lm.findViewByPosition(0);
        if (header != null) {
            // Decorated top minus the top padding is the header's offset from the list's top edge,
            // the same value the scroll sum tracks: 0 when fully shown, -150 when half of a 300 px
            // header is off screen.
            mTotalTranslateY = lm.getDecoratedTop(header) - mPartyList.getRecyclerView().getPaddingTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void createTabTitle(RecommendTab[] tabs) {
        if (tabs == null || tabs.length <= 0) {
            return;
        }
        // Arrays.copyOf gives this fragment its own array, so later changes to the caller's array
        // don't shift the tabs that titles and click listeners index into.
        mTabs = Arrays.copyOf(tabs, tabs.length);

        // Each title is a fixed-width cell in the horizontal strip; the first starts selected, and
        // a click opens the recommend party screen for that tab rather than changing the list
        // here.
        for (int i = 0; i < mTabs.length; i++) {
            RecommendTab tab = mTabs[i];
            SelectedTitleTextView titleTextView = new SelectedTitleTextView(getBaseActivity());
            titleTextView.setTitleSelected(i == 0);
            titleTextView.setText(tab.getName());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.width_large),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            titleTextView.setLayoutParams(layoutParams);
            titleTextView.setOnClickListener(new ClickIndicatorListener(i));
            mSelectedTvs.add(titleTextView);
            mTitleScrollView.addView(titleTextView);
        }
    }

    private void loadAll() {
        // mAdHeader is set in initView, so a call before the views exist does nothing.
        if (mAdHeader == null) {
            return;
        }

        // Handler for this first load: the next page to ask for becomes 2, and the list is
        // replaced so a reload does not stack parties under the old ones.
        fillNewDataList = new Action1<List<PartyDetail>>() {
            @Override
            public void call(List<PartyDetail> partyDetails) {
                mPage = 1;
                mPage++;
                mPartyListAdapter.clearList();
                mPartyListAdapter.addList(partyDetails);
                mPartyList.hideMoreProgress();
            }
        };

        // Operation info is fetched on io, ads and topic titles are applied on the main thread,
        // then on io page 1 of the first party tab is requested, empty results are dropped, and
        // the list is filled on the main thread.
        getOperInfoObservable()
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<OperInfo>() {
                @Override
                public void call(OperInfo operInfo) {
                    // No ads hides the pager, its cursor dots and the spacer; topic titles are
                    // only built when ads are present.
                    if (operInfo.getAds() == null || operInfo.getAds().length <= 0) {
                        mCursorLayout.setVisibility(View.GONE);
                        mSpace.setVisibility(View.GONE);
                        mAdPager.setVisibility(View.GONE);
                    } else {
                        mAdPager.setAd(operInfo.getAds(), mCursorLayout);
                        mAdPager.setVisibility(View.VISIBLE);
                        mSpace.setVisibility(View.VISIBLE);
                        mCursorLayout.setVisibility(View.VISIBLE);
                        createTabTitle(operInfo.getTopicTabs());
                    }
                }
            })
            .observeOn(Schedulers.io())
            .flatMap(new Func1<OperInfo, Observable<List<PartyDetail>>>() {
                @Override
                public Observable<List<PartyDetail>> call(OperInfo operInfo) {
                    // Needs at least one party tab; an empty array throws here and the exception
                    // reaches the error handler, which stops the refresh spinner and the more
                    // progress.
                    mTab =  operInfo.getPartyTabs()[0].getTab();
                    return getDataLayer().getRecommendManager().recommendPartyRequest(mTab, 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

                }
            })
            .compose(bindToLifecycle())
            .filter(new Func1<List<PartyDetail>, Boolean>() {
                 @Override
                 public Boolean call(List<PartyDetail> partyDetails) {
                     return partyDetails != null && partyDetails.size() > 0;
                 }
             })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fillNewDataList, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mPartyList.getSwipeToRefresh().setRefreshing(false);
                    mPartyList.hideMoreProgress();
                }
            }, new Action0() {
                @Override
                public void call() {
                    mPartyList.getSwipeToRefresh().setRefreshing(false);
                }
            });
    }

    private Observable<OperInfo> getOperInfoObservable() {
        // The network answer is used when it arrives; on an error the cached copy is emitted
        // instead.
        return getDataLayer().getAppManager().operConfigInfoRequest()
            .onErrorResumeNext(getDataLayer().getAppManager().getCacheOperInfo());
    }

    private void loadParties(boolean refresh) {

        // Append handler for end-of-list loads: keeps the shown parties and adds the new page
        // after them.
        fillDataList = new Action1<List<PartyDetail>>() {
            @Override
            public void call(List<PartyDetail> partyDetails) {
                mPage++;
                mPartyListAdapter.addList(partyDetails);
                mPartyList.hideMoreProgress();
            }
        };

        // Refresh handler: replaces the list. Example: refresh sets mPage to 1, success shows page
        // 1 and moves mPage to 2, so the next end-of-list load asks for page 2.
        fillNewDataList = new Action1<List<PartyDetail>>() {
            @Override
            public void call(List<PartyDetail> partyDetails) {
                mPage++;
                mPartyListAdapter.clearList();
                mPartyListAdapter.addList(partyDetails);
                mPartyList.hideMoreProgress();
            }
        };

        // Bound until destroy, not pause: a page cut off at pause would leave the more progress
        // stuck, since nothing asks for it again on resume.
        getDataLayer().getRecommendManager().recommendPartyRequest(mTab, mPage)
            .compose(this.<List<PartyDetail>>bindUntilEvent(FragmentEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(refresh ? fillNewDataList : fillDataList, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mPartyList.getSwipeToRefresh().setRefreshing(false);
                    mPartyList.hideMoreProgress();
                }
            });


    }


    /**
     * Opens the recommend party screen at the tab behind this title's index in mTabs.
     */
    private class ClickIndicatorListener implements View.OnClickListener {
        private int index;

        public ClickIndicatorListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Falls back to the screen's default tab when the tab array is missing or the index is
            // past its end.
            if (mTabs != null && index < mTabs.length) {
                startRecommendParty(mTabs[index].getTab());
            } else {
                startRecommendParty();
            }
        }
    }

}
