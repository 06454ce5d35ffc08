/*
 * Shows one music category as a paged list. Each request fetches one page of Music for classifyId
 * and hands it to DownloadBgmAdapter; a page-1 result replaces the list and later pages are
 * appended. Pull-to-refresh resets page to 1 and bumps generation. Load-more asks for the next
 * page only while no request is running. Each request captures the generation current at its
 * start, and its callbacks return early once a refresh has moved it on, so a stale page can
 * neither be shown nor advance page.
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

import com.belvinor.live.top.dto.party.Music;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.adapter.DownloadBgmAdapter;
import im.kuaipai.ui.views.DividerItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

public class DownloadBgmDetailFragment extends BaseFragment {

    private String classifyId;

    private String classify;

    private int position;

    private SuperRecyclerView recyclerView;

    private View fragmentView;

    private DownloadBgmAdapter adapter;

    /**
     * Next page to request, starting at 1. It advances only after a successful current-generation
     * load, so a page that failed is requested again on the next load-more.
     */
    private int page = 1;

    private boolean loading;

    /**
     * Bumped on each refresh. A request whose captured value no longer matches is stale and its
     * callbacks do nothing.
     */
    private int generation;

    /**
     * Packs the category id, display name and pager position into the arguments bundle, where they
     * survive fragment re-creation. initArgs reads them back under the same keys.
     */
    public static DownloadBgmDetailFragment newInstance(String cid, String classify, int pos) {

        DownloadBgmDetailFragment fragment = new DownloadBgmDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("classifyId", cid);
        bundle.putInt("position", pos);
        bundle.putString("classify", classify);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, setup and the first load happen only on the first call. Later calls return
        // the same view, so the list and its page state persist when the pager destroys and
        // recreates the view.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            initArgs();
            initView();
            bindListener();
            loadData();
        }
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old container. onCreateView returns this same instance
        // again, and a view that still has a parent cannot be added to a new one.
        if (fragmentView != null && fragmentView.getParent() != null) {
            ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
    }

    private void initArgs() {
        if (getArguments() != null) {
            classifyId = getArguments().getString("classifyId");
            classify = getArguments().getString("classify");
            position = getArguments().getInt("position");
        }
    }

    private void initView() {
        recyclerView = (SuperRecyclerView) fragmentView.findViewById(R.id.data_list);
        recyclerView.getRecyclerView().setHasFixedSize(false);
        final RecyclerView.ItemAnimator animator = recyclerView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_download_bgm_divider), false, false));
        adapter = new DownloadBgmAdapter(getBaseActivity(), classify);
        recyclerView.setAdapter(adapter);
    }

    private void bindListener() {
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Example: page is 4, and a page-3 request is still running under generation 0.
                // Refresh sets page to 1 and generation to 1. The page-3 result then arrives with
                // requestGeneration 0 and is dropped; only the new page-1 result clears and
                // refills the list.
                page = 1;
                generation++;
                loadData();
            }
        });
        recyclerView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Skipped while a request is in flight, so scrolling cannot ask for the same page
                // twice. The more-progress indicator is hidden either way.
                if (!loading) {
                    loadData();
                }
                recyclerView.hideMoreProgress();
            }
        });
    }

    private void loadData() {
        loading = true;
        final int requestGeneration = generation;
        getDataLayer().getPartyManager().musicByClassifyRequest(classifyId, page)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<List<Music>>applyIoSchedulers())
                .subscribe(new Action1<List<Music>>() {
                    @Override
                    public void call(List<Music> musics) {
                        if (requestGeneration != generation) {
                            return;
                        }
                        loading = false;
                        // A first page replaces the list contents, which is how a refresh swaps
                        // content without a separate clear step.
                        if (page == 1) {
                            adapter.clearList();
                        }
                        if (musics != null) {
                            adapter.addDataList(musics);
                        }
                        recyclerView.hideMoreProgress();
                        // Example: after page 2 succeeds, page becomes 3 and the next load-more
                        // requests page 3.
                        page++;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (requestGeneration != generation) {
                            return;
                        }
                        loading = false;
                        recyclerView.hideMoreProgress();
                        // Stops the refresh spinner after a failed load; page is left unchanged.
                        recyclerView.getSwipeToRefresh().setRefreshing(false);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Also ends a request that the lifecycle binding cut off at pause, which
                        // delivers neither a result nor an error.
                        if (requestGeneration == generation) {
                            loading = false;
                        }
                    }
                });
    }

}
