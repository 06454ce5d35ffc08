/*
 * Shows one explore tab either as a two-column grid of parties or as a single-column topic list,
 * chosen by the is-party flag in the arguments. onCreateView inflates the root view once, reads
 * tab, position and mode with defaults when arguments are missing, builds the list for that mode
 * and starts the first load. onDestroyView detaches the cached view so it can be returned again.
 * Requests are sent only in party mode: loadListData fetches page 1 and replaces the grid, and
 * loadMoreListData fetches the page in mPage and appends it. The TimelineSlider methods only store
 * and return the list passed to setTimelineList.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.Timeline;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.adapter.TopicListAdapter;
import im.kuaipai.ui.adapter.explore.PartyListAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class BaseExploreGifFragment extends BaseFragment implements TimelineDetailActivity.TimelineSlider {
    private final Logger logger = Logger.getInstance(BaseExploreGifFragment.class.getSimpleName());

    private TopicListAdapter topicListAdapter;
    /**
     * Only the adapter for the current mode is created, so code outside the mode branches checks
     * both for null.
     */
    private PartyListAdapter mPartyListAdapter;
    private SuperRecyclerView recyclerView;

    /**
     * Set through setTimelineList and cleared in onDestroy.
     */
    public List<Timeline> timelineList;
    private View mFragmentView;

    private int mTab = 1;
    /**
     * Next party page for load-more; set to 2 by a non-empty first page and raised by one per
     * non-empty page after that.
     */
    private int mPage = 1;
    private int mPos = 0;
    private boolean mIsParty = false;

    /**
     * Builds a topic-list instance, the same as passing isParty false.
     */
    public static BaseExploreGifFragment newInstance(int tab, int position) {
        return newInstance(tab, position, false);
    }

    public static BaseExploreGifFragment newInstance(int tab, int position, boolean isParty) {
        BaseExploreGifFragment fragment = new BaseExploreGifFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TAB", tab);
        bundle.putInt("KEY_TAB_POSITION", position);
        bundle.putBoolean("KEY_IS_PARTY", isParty);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached root view makes this block run once, so the arguments are read and the first
        // load starts only on the first creation.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            mTab = getArguments() != null ? getArguments().getInt("KEY_TAB", 1) : 1;
            mPos = (getArguments() == null) ? 0 : getArguments().getInt("KEY_TAB_POSITION", 0);
            mIsParty = getArguments() != null ? getArguments().getBoolean("KEY_IS_PARTY", false) : false;
            initListView();
            loadListData();
        }
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view is removed from its old parent so the next onCreateView can attach it
        // again.
        if (mFragmentView != null && mFragmentView.getParent() != null)
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listeners and the live adapter's reference back to this fragment so they no
        // longer hold it.
        recyclerView.setRefreshListener(null);
        recyclerView.removeMoreListener();
        if (topicListAdapter != null)
            topicListAdapter.setTimelineSlider(null);
        if (mPartyListAdapter != null)
            mPartyListAdapter.setTimelineSlider(null);
        timelineList = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the rows of whichever adapter the mode created, each time the fragment starts.
        if (topicListAdapter != null)
            topicListAdapter.notifyDataSetChanged();
        if (mPartyListAdapter != null)
            mPartyListAdapter.notifyDataSetChanged();
    }

    private void initListView() {
        recyclerView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
        if (mIsParty) {
            // Party mode uses a vertical grid with two items per row.
            GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), 2, GridLayoutManager.VERTICAL, false);
            recyclerView.getRecyclerView().setHasFixedSize(true);
            recyclerView.setLayoutManager(glm);
            mPartyListAdapter = new PartyListAdapter(getBaseActivity());
            mPartyListAdapter.setTimelineSlider(this);
            recyclerView.setAdapter(mPartyListAdapter);
            recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadListData();
                }
            });
            recyclerView.setOnMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    loadMoreListData();
                }
            });
        } else {
            // Topic mode uses a single-column list with change animations left on.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
            recyclerView.getRecyclerView().setHasFixedSize(true);
            RecyclerView.ItemAnimator animator = recyclerView.getRecyclerView().getItemAnimator();
            if (animator instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            topicListAdapter = new TopicListAdapter(getBaseActivity());
            topicListAdapter.setTimelineSlider(this);
            recyclerView.setAdapter(topicListAdapter);
            recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPage = 1;
                    loadListData();
                }
            });
            recyclerView.setOnMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    loadMoreListData();
                }
            });
        }
    }

    private void loadListData() {
        if (mIsParty) {
            // Requests page 1 for the tab. The filter drops a null or empty result, so the grid
            // keeps its current items. Otherwise the list is replaced and mPage set to 2, so
            // load-more asks for page 2 next.
            getDataLayer().getRecommendManager().recommendPartyRequest(mTab, 1).compose(this.<List<PartyDetail>>bindToLifecycle()).compose(SchedulersCompat.<List<PartyDetail>>applyIoSchedulers()).filter(new Func1<List<PartyDetail>, Boolean>() {
                @Override
                public Boolean call(List<PartyDetail> partyDetails) {
                    return partyDetails != null && partyDetails.size() > 0;
                }
            }).subscribe(new Action1<List<PartyDetail>>() {
                @Override
                public void call(List<PartyDetail> partyDetails) {
                    mPartyListAdapter.clearList();
                    mPartyListAdapter.addList(partyDetails);
                    mPage = 2;
                    recyclerView.hideMoreProgress();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // An error stops both the refresh spinner and the load-more progress and
                    // leaves the grid as it was.
                    recyclerView.getSwipeToRefresh().setRefreshing(false);
                    recyclerView.hideMoreProgress();
                }
            }, new Action0() {
                @Override
                public void call() {
                    recyclerView.getSwipeToRefresh().setRefreshing(false);
                }
            });
        }
    }

    private void loadMoreListData() {
        if (mIsParty) {
            // Requests the page in mPage. A non-empty page is appended and mPage advanced, e.g.
            // from 2 to 3, while an empty page is filtered out and leaves mPage as it was.
            getDataLayer().getRecommendManager().recommendPartyRequest(mTab, mPage).compose(this.<List<PartyDetail>>bindToLifecycle()).compose(SchedulersCompat.<List<PartyDetail>>applyIoSchedulers()).filter(new Func1<List<PartyDetail>, Boolean>() {
                @Override
                public Boolean call(List<PartyDetail> partyDetails) {
                    return partyDetails != null && partyDetails.size() > 0;
                }
            }).subscribe(new Action1<List<PartyDetail>>() {
                @Override
                public void call(List<PartyDetail> partyDetails) {
                    mPartyListAdapter.addList(partyDetails);
                    mPage++;
                    recyclerView.hideMoreProgress();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    recyclerView.hideMoreProgress();
                }
            });
        }
    }

    @Override
    public List<Timeline> getTimelineList() {
        return timelineList;
    }

    @Override
    public void loadMore() {

    }

    @Override
    public boolean isAnalyse() {
        return false;
    }

    @Override
    public void setTimelineList(List<Timeline> timelineList) {
        this.timelineList = timelineList;
    }

    @Override
    public void scrollToPosition(int position) {

    }
}
