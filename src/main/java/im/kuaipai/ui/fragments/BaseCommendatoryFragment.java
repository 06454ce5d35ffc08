/*
 * Shows a paged list of recommended users for the tab given in the arguments and keeps their
 * follow state in step with EventBus events. onCreateView inflates the root view only once and
 * returns the cached view afterwards, so setup, the first load and the EventBus registration
 * happen once; onDestroyView detaches that view from its old parent. loadList fetches page 1 and
 * replaces the adapter contents, while the load-more listener fetches the page in mPage and
 * appends it. The TimelineSlider methods only store and return the list passed to setTimelineList.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.timeline.Timeline;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.adapter.ExploreUserAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

public class BaseCommendatoryFragment extends BaseFragment implements TimelineDetailActivity.TimelineSlider {
    private Logger logger = Logger.getInstance(BaseCommendatoryFragment.class.getSimpleName());

    private View mFragmentView;
    private SuperRecyclerView mRecyclerView;
    private ExploreUserAdapter mAdapter;
    /**
     * Next page for load-more. It becomes 2 after a non-empty first page and grows by one per
     * non-empty page; an empty page leaves it unchanged, so the next scroll asks for the same page
     * again.
     */
    private int mPage = 1;
    private int mTab = 1;

    /**
     * Set through setTimelineList and cleared in onDestroy.
     */
    public List<Timeline> timelineList;

    /**
     * The tab is stored under "TAB_ARGS", which initVariable reads back; instances should come
     * from here so getArguments is non-null.
     */
    public static BaseCommendatoryFragment newInstance(int tab) {
        BaseCommendatoryFragment fragment = new BaseCommendatoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("TAB_ARGS", tab);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view skips this block, so recreating the view neither reloads the list nor
        // registers with EventBus a second time.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            initVariable();
            initView();
            loadList();
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the rows each time the fragment starts; mAdapter already exists because
        // onCreateView runs before onStart.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listeners and the adapter's reference back to this fragment, and unregisters
        // to pair with the single registration in onCreateView.
        mRecyclerView.setRefreshListener(null);
        mRecyclerView.removeMoreListener();
        mAdapter.setTimelineSlider(null);
        timelineList = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view must leave its old parent before the next onCreateView returns it, since
        // a view can have only one parent.
        if (mFragmentView != null && mFragmentView.getParent() != null)
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
    }

    private void initVariable() {
        mTab = getArguments().getInt("TAB_ARGS", 1);
    }

    private void initView() {
        mRecyclerView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.getRecyclerView().setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        mAdapter = new ExploreUserAdapter(getBaseActivity());
        mAdapter.setTimelineSlider(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList();
            }
        });
        mRecyclerView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadMoreData();
            }
        });
    }

    private void loadList() {
        // Requests page 1 with 20 users per page. On success the counter is reset and the list
        // cleared before adding, so a refresh replaces the content. On failure both indicators
        // stop and the current list stays.
        getDataLayer().getRecommendManager().recommendsRequest(mTab, 1, 20).compose(this.<List<RecommendUser>>bindToLifecycle()).compose(SchedulersCompat.<List<RecommendUser>>applyIoSchedulers()).subscribe(new Action1<List<RecommendUser>>() {
            @Override
            public void call(List<RecommendUser> recommendUsers) {
                mPage = 1;
                mAdapter.clearList();
                mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                if (recommendUsers != null && recommendUsers.size() > 0) {
                    mAdapter.addList(recommendUsers);
                    mPage++;
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                mRecyclerView.hideMoreProgress();
            }
        });
    }

    private void loadMoreData() {
        // Appends the page in mPage, e.g. page 2 moves mPage to 3 when users come back; either
        // outcome hides the load-more progress.
        getDataLayer().getRecommendManager().recommendsRequest(mTab, mPage, 20).compose(this.<List<RecommendUser>>bindToLifecycle()).compose(SchedulersCompat.<List<RecommendUser>>applyIoSchedulers()).subscribe(new Action1<List<RecommendUser>>() {
            @Override
            public void call(List<RecommendUser> recommendUsers) {
                if (recommendUsers != null && recommendUsers.size() > 0) {
                    mAdapter.addList(recommendUsers);
                    mPage++;
                }
                mRecyclerView.hideMoreProgress();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mRecyclerView.hideMoreProgress();
            }
        });
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread. The user with the event's uid
     * is marked followed or unfollowed in the adapter, if the adapter exists.
     */
    public void onEventMainThread(FollowEvent.Follow event) {
        if (mAdapter != null)
            mAdapter.followUser(event.getUid());
    }

    public void onEventMainThread(FollowEvent.UnFollow event) {
        if (mAdapter != null)
            mAdapter.unFollowUser(event.getUid());
    }

    @Override
    public List<Timeline> getTimelineList() {
        return timelineList;
    }

    @Override
    public void setTimelineList(List<Timeline> timelineList) {
        this.timelineList = timelineList;
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }

    @Override
    public void loadMore() {

    }

    @Override
    public void scrollToPosition(int position) {

    }
}
