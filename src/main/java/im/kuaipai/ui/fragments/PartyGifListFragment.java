/*
 * Shows a party's pictures in a three-column grid with pull-to-refresh and paging, and lets the
 * party owner select and delete pictures. The party passed to newInstance seeds mPartyDetail and
 * picNum. loadRefreshData then fetches the party detail again, for the count in the title, and the
 * first page of timelines, while loadMoreData appends later pages. Both loaders share the
 * maxTimestamp cursor: a refresh resets it to 0, and each response stores its min timestamp so the
 * next page continues from there. Edit mode swaps the default title bar for the selection bar, and
 * deletions update the list and count locally before the server answers.
 */
package im.kuaipai.ui.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PartyGifListAdapter;
import im.kuaipai.ui.views.CountTextView;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class PartyGifListFragment extends BaseDialogFragment {

    /**
     * Bundle key that newInstance writes the party under and initArgs reads it back from.
     */
    private static final String ARGS_PARTYDETAIL = "ARGS_PARTYDETAIL";

    private FrameLayout defaultTitlebar;
    private ImageView backBtn;
    private TextView titleTv;
    private TextView editBtn;
    private SuperRecyclerView superRecyclerView;
    private FrameLayout chooseTitlebar;
    private TextView cancelBtn;
    private CountTextView deleteBtn;

    private PartyGifListAdapter partyGifListAdapter;

    private PartyDetail mPartyDetail;
    /**
     * Paging cursor passed to latestTimelinesRequest: 0 asks for the newest page, and afterwards
     * it holds the min timestamp of the last page received.
     */
    private long maxTimestamp = 0;
    /**
     * Picture count shown in the title and used to enable the edit button. It starts from the
     * arguments, is replaced by each party detail response and is lowered locally after a delete.
     */
    private long picNum;

    private ValueAnimator mValueAnimator;

    private static final int SCREEN_WIDTH = DisplayUtil.getDisplayWidth();

    /**
     * The party travels as a Serializable in the fragment arguments, so it is restored with the
     * fragment; initArgs unpacks it.
     */
    public static PartyGifListFragment newInstance(PartyDetail party) {
        PartyGifListFragment fragment = new PartyGifListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_PARTYDETAIL, party);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isDialogStyle() {
        return false;
    }

    private SwipeRefreshLayout.OnRefreshListener dataRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadRefreshData();
        }
    };

    /**
     * The adapter reports the current number of selected items. For example, 2 selected shows a
     * count of 2 and enables delete, while 0 disables it.
     */
    private PartyGifListAdapter.ItemSelectedListener itemSelectedListener = new PartyGifListAdapter.ItemSelectedListener() {
        @Override
        public void selected(final int selectedNum) {
            deleteBtn.setCount(selectedNum);
            deleteBtn.setEnabled(selectedNum > 0);
        }
    };


    @Override
    protected void initArgs() {
        if (getArguments() != null) {
            mPartyDetail = (PartyDetail) getArguments().getSerializable(
                    ARGS_PARTYDETAIL);
            // picNum falls back to 0 when the bundle holds no party.
            picNum = mPartyDetail != null ? mPartyDetail.getPicnum() : 0;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_party_gif_list;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // Fetches the party detail and the first page as soon as the fragment is created.
        loadRefreshData();
    }

    @Override
    protected void initView() {
        defaultTitlebar = (FrameLayout) mRootView.findViewById(R.id.default_titlebar);
        backBtn = (ImageView) mRootView.findViewById(R.id.back_btn);
        titleTv = (TextView) mRootView.findViewById(R.id.list_title);
        editBtn = (TextView) mRootView.findViewById(R.id.edit_btn);
        superRecyclerView = (SuperRecyclerView) mRootView.findViewById(R.id.data_list);
        chooseTitlebar = (FrameLayout) mRootView.findViewById(R.id.choose_titlebar);
        cancelBtn = (TextView) mRootView.findViewById(R.id.cancel_btn);
        deleteBtn = (CountTextView) mRootView.findViewById(R.id.delete_btn);

        RippleUtil.setRippleBackground(getContext(), backBtn, editBtn, cancelBtn, deleteBtn);

        // only the party owner may edit the list
        if(mPartyDetail != null) {
            // The edit button shows only when the current user id equals the party's uid.
            editBtn.setVisibility(KuaipaiService.getInstance().getUserId().equals(mPartyDetail.getUid()) ? View.VISIBLE : View.GONE);
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        superRecyclerView.setLayoutManager(gridLayoutManager);
        // Change animations are enabled so items redrawn through change notifications animate
        // instead of being replaced abruptly.
        RecyclerView.ItemAnimator itemAnimator = superRecyclerView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(true);
        }
        partyGifListAdapter = new PartyGifListAdapter(getContext(), itemSelectedListener);
        superRecyclerView.setAdapter(partyGifListAdapter);
    }

    @Override
    protected void bindListener() {
        // Back clicks are throttled to one per second and the other buttons to one per 500 ms, so
        // a double tap acts once; bindToLifecycle ends each subscription with the fragment.
        RxView.clicks(backBtn).throttleFirst(1 * 1000, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void v) {
                        quit();
                    }
                });

        RxView.clicks(editBtn).throttleFirst(500, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void v) {
                        switch2Edit(true);
                    }
                });

        RxView.clicks(cancelBtn).throttleFirst(500, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void v) {
                        switch2Edit(false);
                    }
                });

        RxView.clicks(deleteBtn).throttleFirst(500, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void v) {
                        deleteSelected();
                    }
                });

        superRecyclerView.setRefreshListener(dataRefreshListener);
        // The onMoreAsked arguments are ignored; each request simply continues from the current
        // maxTimestamp.
        superRecyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadMoreData();
            }
        }, 3);

    }

    private void quit() {
        dismiss();
    }

    /**
     * Entering or leaving edit mode always resets the delete count to 0, and exactly one of the
     * two title bars stays visible.
     */
    private void switch2Edit(boolean edit) {
        partyGifListAdapter.setEditMode(edit);
        deleteBtn.setCount(0);

        defaultTitlebar.setVisibility(edit ? View.GONE : View.VISIBLE);
        chooseTitlebar.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    private void deleteSelected() {
        // The selected ids are captured once in a final array, so every callback below refers to
        // the same ids even after the adapter has removed those items.
        final String[] deletedTid = partyGifListAdapter.getSelectedTimeline();
        Observable.just(deletedTid)
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // With nothing selected the filter drops the value, so no delete request
                        // is sent.
                        return strings != null && strings.length > 0;
                    }
                })
                .flatMap(new Func1<String[], Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String[] strings) {
                        return getDataLayer().getPartyManager().deletePartyTimelineAction(mPartyDetail.getPartyId(), strings);
                    }
                })
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onStart() {
                        // remove the items locally right away, before the request finishes
                        partyGifListAdapter.deleteSelectedTimeline();
                        switch2Edit(false);
                        // The count drops by the number of ids sent. For example, 10 pictures with
                        // 3 selected leaves 7, and reaching 0 disables the edit button.
                        picNum = picNum - deletedTid.length;
                        editBtn.setEnabled(picNum > 0);
                        setNumTitle();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    // On error the list and count are reloaded, so items removed in onStart come
                    // back if they were not deleted.
                    @Override
                    public void onError(Throwable e) {
                        loadRefreshData();
                    }

                    @Override
                    public void onNext(Boolean result) {
                        // A false result broadcasts nothing and does not reload, so the local
                        // removal stays as it is.
                        if (result){
                            // On success the deleted ids are posted as a JSON array string, for
                            // example ["a","b"], so other subscribers can drop the same pictures.
                            EventBus.getDefault().post(new PartyEvent.DeletePartyPicEvent(JSONArray.toJSONString(deletedTid)));
                        }
                    }
                });

    }

    private void loadRefreshData() {
        // Resetting the cursor makes the timeline request below fetch the newest page.
        maxTimestamp = 0;
        // The detail and timeline requests run independently. Errors from the detail request are
        // ignored, so the title keeps its previous count.
        getDataLayer().getPartyManager().partyDetailRequest(mPartyDetail.getPartyId())
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                .subscribe(new Action1<PartyDetail>() {
                    @Override
                    public void call(PartyDetail partyDetail) {
                        if (partyDetail != null){
                            mPartyDetail = partyDetail;
                            picNum = partyDetail.getPicnum();
                            setNumTitle();
                            editBtn.setEnabled(picNum > 0);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
        getDataLayer().getPartyManager().latestTimelinesRequest(mPartyDetail.getPartyId(), maxTimestamp)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        // The list is cleared before adding, so a refresh replaces the old items
                        // rather than appending. This happens even when the response is null.
                        partyGifListAdapter.clearList();
                        if (timelineResponse != null){
                            // The oldest timestamp of this page becomes the cursor that
                            // loadMoreData sends next.
                            maxTimestamp = timelineResponse.getMinTimestamp();
                            if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0){
                                partyGifListAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                            }
                        }
                        // Both the pull-to-refresh spinner and the load-more progress are stopped
                        // on success and on failure, so neither stays visible.
                        superRecyclerView.getSwipeToRefresh().setRefreshing(false);
                        superRecyclerView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        superRecyclerView.getSwipeToRefresh().setRefreshing(false);
                        superRecyclerView.hideMoreProgress();
                    }
                });
    }

    private void loadMoreData() {
        // This sends the same request as a refresh but keeps the cursor and appends. An error
        // leaves maxTimestamp unchanged, so the next attempt asks for the same page.
        getDataLayer().getPartyManager().latestTimelinesRequest(mPartyDetail.getPartyId(), maxTimestamp)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        if (timelineResponse != null){
                            maxTimestamp = timelineResponse.getMinTimestamp();
                            if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0){
                                partyGifListAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                            }
                        }
                        superRecyclerView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        superRecyclerView.hideMoreProgress();
                    }
                });
    }

    /**
     * The count appears in parentheses only when positive. For example, 12 gives "(12)", while 0
     * or a negative value inserts an empty string into the title format.
     */
    private void setNumTitle() {
        titleTv.setText(getString(
                R.string.party_gif_list_title, picNum <= 0 ? "" : "(" + String.valueOf(picNum) + ")"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.end();
        }
    }

}
