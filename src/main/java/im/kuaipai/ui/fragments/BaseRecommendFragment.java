/*
 * Shows a paged list of recommended users for one tab, with pull-to-refresh and load-more, and
 * keeps follow state in step through EventBus follow and unfollow events. The tab comes from the
 * fragment arguments. mPage holds the next page to ask for and is reset to 1 by refresh. Each
 * request asks for 20 users: a first-page answer replaces the list, and a non-empty answer is
 * appended and moves mPage on.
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

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.ui.adapter.CandidateViewAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

public class BaseRecommendFragment extends BaseFragment{

    private final Logger logger = Logger.getInstance(BaseRecommendFragment.class.getSimpleName());
    protected SuperRecyclerView mRecyclerView;
    protected CandidateViewAdapter mUserAdapter;

    /**
     * Next page to request; it advances only after a non-empty reply.
     */
    protected int mPage = 1;
    /**
     * Tab sent with each request, read from the tab_key argument with 1 as the default.
     */
    protected int mTab = 1;

    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so setup and the first load run only once per instance.
        // Registration is renewed each time the cached view is reused.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);

            initView();
            initVariable();
            initEvent();
        } else {
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    private void initView(){
        mRecyclerView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        mUserAdapter = new CandidateViewAdapter(getBaseActivity());
        mRecyclerView.setAdapter(mUserAdapter);
        // Content changes do not resize the RecyclerView itself, so it can skip remeasuring on
        // updates.
        mRecyclerView.getRecyclerView().setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(true);
        }
    }

    private void initVariable(){
        // Without arguments the tab stays 1, the same as a missing key.
        if (getArguments() == null) {
            mTab = 1;
        } else {
            mTab = getArguments().getInt("tab_key", 1);
        }
    }

    private void initEvent(){
        EventBus.getDefault().register(this);
        mRecyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadData();
            }
        }, 10);
        mRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1, and the reply then clears the old list before adding
                // to it.
                mPage = 1;
                loadData();
            }
        });
        loadData();
    }

    /**
     * Example: the first load asks for page 1 and gets 20 users, so the list holds 20 and mPage
     * becomes 2. A later empty reply leaves mPage at 2, so the next load-more asks for page 2
     * again. Errors only stop the spinners and leave mPage unchanged.
     */
    private void loadData(){
        getDataLayer().getRecommendManager().recommendsRequest(mTab,mPage,20)
        .compose(bindToLifecycle())
        .compose(SchedulersCompat.<List<RecommendUser>>applyIoSchedulers())
                .subscribe(new Action1<List<RecommendUser>>() {
                    @Override
                    public void call(List<RecommendUser> recommendUsers) {
                        // Clearing happens even when the reply is empty, so a refresh that returns
                        // nothing empties the list.
                        if(mPage == 1){
                            mUserAdapter.clearList();
                            mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                        }
                        if(recommendUsers != null && recommendUsers.size()>0){
                            mUserAdapter.addList(recommendUsers);
                            mPage ++ ;
                        }
                        // The more-progress indicator is hidden after each reply, empty or not.
                        mRecyclerView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                        mRecyclerView.hideMoreProgress();
                    }
                });
    }

    public CandidateViewAdapter getDataAdapter(){
        return mUserAdapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered together with the view, since onCreateView registers again when it hands
        // out the cached view.
        EventBus.getDefault().unregister(this);
        // The cached view is detached from its parent so it can be added to a new container later.
        if (mFragmentView != null) {
            ViewGroup viewGroup = (ViewGroup) mFragmentView.getParent();
            viewGroup.removeView(mFragmentView);
        }
    }

    /**
     * Updates the follow state of the user with this uid in the adapter.
     */
    public void onEventMainThread(FollowEvent.Follow event) {
        mUserAdapter.followUser(event.getUid());
    }

    public void onEventMainThread(FollowEvent.UnFollow event) {
        mUserAdapter.unFollowUser(event.getUid());
    }



}
