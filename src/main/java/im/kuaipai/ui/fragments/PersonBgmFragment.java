/*
 * Shows a paged list of background music, merging BiuMusic rows cached in the local database with
 * pages fetched from the party manager. onCreateView builds the view once and keeps it in
 * fragmentView, and onDestroyView detaches it so the same view can be returned again later. The
 * cache is read only when the storage permission call returns true, or later when a
 * PermissionGranted event carries this fragment's request code. Both sources append through
 * bindData. page tracks the next network page: it is reset to 1 on pull-to-refresh and advanced
 * after each successful response. EventBus registration in onCreateView is paired with
 * unregistering in onDestroy.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PersonBgmAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * 所有音乐列表
 */
public class PersonBgmFragment extends BaseFragment {

    private SuperRecyclerView recyclerView;
    private View fragmentView;
    private List<Object> sectionList = new ArrayList<Object>();
    private String musicId;
    private PersonBgmAdapter adapter;
    /**
     * Request code used both when asking for storage permission and to pick this fragment's result
     * out of the shared PermissionEvent broadcasts.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE = 0x44;
    /**
     * Next page passed to systemMusicRequest. It starts at 1, is reset to 1 on refresh, and goes
     * up after every successful response, including empty ones.
     */
    private int page = 1;
    private Logger logger = Logger.getInstance(PersonBgmFragment.class.getSimpleName());

    /**
     * musicId is stored under "musicId" only when it is non-empty, so for null or "" there are no
     * arguments and initArgs leaves musicId null.
     */
    public static PersonBgmFragment newInstance(String musicId) {

        PersonBgmFragment fragment = new PersonBgmFragment();
        if (!TextUtils.isEmpty(musicId)) {
            Bundle bundle = new Bundle();
            bundle.putString("musicId", musicId);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The inflated view is kept across view recreation, so setup, first loads and EventBus
        // registration run only once per fragment instance.
        if (fragmentView == null) {

            fragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            initArgs();
            initView();
            // The network load below does not depend on this result. If the call returns false,
            // cached rows arrive only through the PermissionGranted handler.
            if (PermissionUtil.requestStoragePermission(getBaseActivity(), STORAGE_PERMISSION_REQUEST_CODE)) {
                loadCacheData();
            }
            loadNetData();
            EventBus.getDefault().register(this);
        }
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained view must be removed from its old container; otherwise returning it from
        // the next onCreateView would add a view that already has a parent, which Android rejects.
        if (fragmentView != null && fragmentView.getParent() != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            parent.removeView(fragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initArgs() {

        if (getArguments() != null) {
            musicId = getArguments().getString("musicId");
        }
    }

    private void initView() {


        recyclerView = (SuperRecyclerView) fragmentView.findViewById(R.id.data_list);
        recyclerView.getRecyclerView().setHasFixedSize(false);
        RecyclerView.ItemAnimator animator = recyclerView.getRecyclerView().getItemAnimator();
        // Change animations are set only when the list's animator is a SimpleItemAnimator; any
        // other animator is left as is.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter receives musicId as read from the arguments, which may be null.
        adapter = new PersonBgmAdapter(getContext(), musicId);
        adapter.clearList();
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Resetting page and clearing the adapter before reloading makes page 1 and the
                // cache replace the old rows instead of being appended after them.
                page = 1;
                adapter.clearList();
                loadAllData();

            }
        });

        // The 5 is handed to SuperRecyclerView with the listener. Each request for more fetches
        // the current page value through loadNetData.
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadNetData();
            }
        }, 5);
    }

    /**
     * The caller must pass a non-empty list, because get(0) would throw otherwise; both load paths
     * filter out empty lists first. Both branches append, and only when the first item is online
     * is the more-progress hidden.
     */
    private void bindData(@NonNull List<BiuMusic> result) {

        if (result.get(0).isOnline()) {
            adapter.addList(result);
            recyclerView.hideMoreProgress();
        } else {
            adapter.addList(result);
        }
    }

    public void onEventMainThread(PartyEvent.DownloadBgmFinish downloadBgmFinish) {

        // A finished download is passed to the adapter through addNewMusic rather than through a
        // reload.
        adapter.addNewMusic(downloadBgmFinish.getBiuMusic());
    }

    public void onEventMainThread(PermissionEvent.PermissionGranted permissionGranted) {

        switch (permissionGranted.getRequestCode()) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                loadCacheData();
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {

        switch (event.getRequestCode()) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                ToastUtil.showToast(R.string.permission_explanation_storage);
                break;

        }
    }

    /**
     * defer postpones the findAll query until subscription, so it runs on the thread chosen by the
     * schedulers composed in loadCacheData, not on the caller's thread.
     */
    private Observable<List<BiuMusic>> getCacheData() {

        return Observable.defer(new Func0<Observable<List<BiuMusic>>>() {


            @Override
            public Observable<List<BiuMusic>> call() {

                // Cached rows are returned newest first by C_TIME.
                List<BiuMusic> cacheBgmList = KuaipaiService.getInstance().getFlyingUserDB()
                        .findAll(BiuMusic.class, "C_TIME DESC");
                return Observable.just(cacheBgmList);
            }
        });
    }

    private void loadCacheData() {

        getCacheData()
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.applyIoSchedulers())
                .filter(new Func1<List<BiuMusic>, Boolean>() {
                    @Override
                    public Boolean call(List<BiuMusic> songs) {
                        // Null or empty cache results are dropped here, which keeps bindData's
                        // first-element check from failing.
                        return songs != null && songs.size() > 0;
                    }
                })
                .subscribe(new Action1<List<BiuMusic>>() {
                    @Override
                    public void call(List<BiuMusic> biuMusics) {

                        bindData(biuMusics);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void loadNetData() {

        getDataLayer().getPartyManager().systemMusicRequest(page)
                .compose(this.<List<BiuMusic>>bindToLifecycle())
                .compose(SchedulersCompat.<List<BiuMusic>>applyIoSchedulers())
                .subscribe(new Action1<List<BiuMusic>>() {
                    @Override
                    public void call(List<BiuMusic> biuMusics) {


                        // An empty page binds nothing, but page still advances and the progress
                        // indicator is hidden.
                        if (null != biuMusics && biuMusics.size() > 0) {

                            bindData(biuMusics);
                        }

                        ++page;
                        recyclerView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure page is left unchanged, so the next request for more asks for
                        // the same page again.
                        recyclerView.hideMoreProgress();
                    }
                });
    }

    private void loadAllData() {

        // Unlike the first load in onCreateView, this path reads the cache without checking the
        // permission result.
        loadCacheData();
        loadNetData();
    }

}
