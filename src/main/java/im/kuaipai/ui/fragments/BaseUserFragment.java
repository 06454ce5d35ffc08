/*
 * An abstract list screen for users, built on a SuperRecyclerView with pull-to-refresh and
 * load-more, where subclasses supply the fetching through loadData and loadMoreData. Refresh and
 * the first load both call loadData, and scrolling near the end calls loadMoreData. Follow and
 * unfollow events from EventBus update the follow state held by the shared BaseUserAdapter. The
 * root view is inflated once and kept across view destruction, and onDestroyView detaches it so it
 * can be attached again.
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

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.ui.adapter.BaseUserAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

public abstract class BaseUserFragment extends BaseFragment {
    protected final Logger      logger = Logger.getInstance(getClass().getSimpleName());
    protected BaseUserAdapter   mUserAdapter;
    protected SuperRecyclerView mRecyclerView;

    /**
     * Cached root view; keeping it means the adapter, its rows and the scroll setup survive a
     * destroyed and recreated view.
     */
    private View mFragmentView;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so setup and the first load run only on the first
        // call; EventBus registration runs on every call since onDestroyView unregisters.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            initView();
            initEvent();
            EventBus.getDefault().register(this);
            loadData();
        } else {
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    protected void initView() {
        mRecyclerView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mUserAdapter = new BaseUserAdapter(getBaseActivity());
        mRecyclerView.setAdapter(mUserAdapter);
        // Tells RecyclerView that adapter changes don't change its own size, so item updates need
        // no full relayout.
        mRecyclerView.getRecyclerView().setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getRecyclerView().getItemAnimator();
        // Only applies when the animator is a SimpleItemAnimator, which RecyclerView's default
        // animator is.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
    }

    private void initEvent() {
        // The listener ignores the counts it is given and just asks the subclass for the next
        // page.
        mRecyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadMoreData();
            }
        }, 6);
        // Pull-to-refresh reruns loadData, so loadData serves both the first load and every
        // refresh.
        mRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the register done in each onCreateView, so the fragment is registered at most
        // once at a time.
        EventBus.getDefault().unregister(this);
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    /**
     * EventBus delivers this on the main thread, so the adapter is changed on the UI thread; the
     * user is found by uid.
     */
    public void onEventMainThread(FollowEvent.Follow event) {
        mUserAdapter.followUser(event.getUid());
    }

    public void onEventMainThread(FollowEvent.UnFollow event) {
        mUserAdapter.unFollowUser(event.getUid());
    }

    protected abstract void loadData();

    protected abstract void loadMoreData();

}
