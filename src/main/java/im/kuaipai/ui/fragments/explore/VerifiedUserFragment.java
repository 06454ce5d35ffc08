/*
 * Shows a paged vertical list of recommend boxes, with pull-to-refresh and load-more. loadListData
 * restarts at page 1, clears the adapter and increments mLoadGeneration. loadMoreListData requests
 * mPage and appends, but drops its result if a refresh began after the request was issued. mPage
 * holds the next page to fetch, and each non-empty response advances it by one.
 */
package im.kuaipai.ui.fragments.explore;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendBox;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.adapter.explore.VerifiedTabListAdapter;
import im.kuaipai.ui.views.LinearSpacingItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

public class VerifiedUserFragment extends BaseFragment {
    private final Logger logger = Logger.getInstance(VerifiedUserFragment.class.getName());

    private View mFragmentView;

    /**
     * Read from KEY_IS_HIDE_HEADER, defaulting to true when absent.
     */
    private boolean mIsHideHeader = true;

    /**
     * The next page to request. A refresh resets it to 1.
     */
    private int mPage = 1;

    /**
     * Incremented by every full reload. A load-more response is applied only if this value has not
     * changed since its request was made.
     */
    private int mLoadGeneration = 0;

    private SuperRecyclerView mVerifiedTabListView;
    private VerifiedTabListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built and the first page loaded only once; later calls reuse the cached
        // view.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_verified_user, container, false);
            initVal();
            initView(mFragmentView);
            initEvent();
            loadListData();
        }

        return mFragmentView;
    }

    private void initVal() {
        if (getArguments() != null) {
            mIsHideHeader = getArguments().getBoolean("KEY_IS_HIDE_HEADER", true);
        }
    }

    private void initView(View view) {

        mVerifiedTabListView = (SuperRecyclerView) view.findViewById(R.id.data_list);
        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mVerifiedTabListView.setLayoutManager(llm);
        mVerifiedTabListView.addItemDecoration(new LinearSpacingItemDecoration(48, false));
        mAdapter = new VerifiedTabListAdapter(getBaseActivity());

        mVerifiedTabListView.setAdapter(mAdapter);
        // Pull-to-refresh reloads from page 1.
        mVerifiedTabListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadListData();
            }
        });
        mVerifiedTabListView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {

                loadMoreListData();
            }
        });
    }

    private void initEvent() {

    }

    private void loadListData() {
        mPage = 1;
        // Example: a load-more for page 3 is issued at generation 1, then the user refreshes,
        // giving generation 2 and page 1. When the page-3 response arrives, 1 != 2, so it is
        // dropped and neither appended to the fresh list nor allowed to advance mPage.
        mLoadGeneration++;
        // Clearing before the request leaves the list empty until page 1 arrives.
        mAdapter.clearList();
        getDataLayer().getRecommendManager().recommendBoxRequest(mPage).compose(this.<List<RecommendBox>>bindToLifecycle()).compose(SchedulersCompat.<List<RecommendBox>>applyIoSchedulers()).subscribe(new Action1<List<RecommendBox>>() {
            @Override
            public void call(List<RecommendBox> recommendBoxes) {
                // A null or empty page leaves mPage unchanged, so the next load-more asks for the
                // same page again.
                if (recommendBoxes != null && recommendBoxes.size() > 0) {
                    mVerifiedTabListView.getSwipeToRefresh().setRefreshing(false);
                    mAdapter.addList(recommendBoxes);
                    mVerifiedTabListView.hideMoreProgress();
                    mPage++;
                } else {
                    mVerifiedTabListView.getSwipeToRefresh().setRefreshing(false);
                    mVerifiedTabListView.hideMoreProgress();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mVerifiedTabListView.getSwipeToRefresh().setRefreshing(false);
                mVerifiedTabListView.hideMoreProgress();
            }
        });
    }


    private void loadMoreListData() {
        // Captures the generation current when the request is made, for the check in the response.
        final int generation = mLoadGeneration;
        getDataLayer().getRecommendManager().recommendBoxRequest(mPage).compose(this.<List<RecommendBox>>bindToLifecycle()).compose(SchedulersCompat.<List<RecommendBox>>applyIoSchedulers()).subscribe(new Action1<List<RecommendBox>>() {
            @Override
            public void call(List<RecommendBox> recommendBoxes) {
                if (generation == mLoadGeneration && recommendBoxes != null && recommendBoxes.size() > 0) {
                    mAdapter.addList(recommendBoxes);
                    mPage++;
                }
                // The load-more progress is hidden whatever the outcome, including stale or empty
                // responses.
                mVerifiedTabListView.hideMoreProgress();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On error mPage is not advanced, so the next load-more retries the same page.
                mVerifiedTabListView.hideMoreProgress();
            }
        });

    }

}
