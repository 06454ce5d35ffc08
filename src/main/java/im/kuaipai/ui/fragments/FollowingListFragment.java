/*
 * Shows the timeline of followed users below a list of locally saved publish drafts, using
 * BaseGifFragment's paging state (mTimeStamp, mType, the adapters and layout managers).
 * getDataObservable requests 20 timelines per page and, for the first request, falls back to a
 * cached response if the request fails. loadData clears the adapters for a fresh load, fills the
 * adapter that matches mType, and stores the returned max timestamp as the cursor for the next
 * page. Drafts are read from the user database once storage permission is granted, either straight
 * away or through the PermissionGranted event. The event handlers keep the draft list and timeline
 * in step with publishing, saving and deleting drafts.
 */
package im.kuaipai.ui.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import im.kuaipai.R;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PublishDraftAdapter;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.util.PermissionUtil;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FollowingListFragment extends BaseGifFragment {

    private final Logger logger = Logger.getInstance(FollowingListFragment.class.getSimpleName());

    private RecyclerView mDraftListView;
    private PublishDraftAdapter mDraftAdapter;

    /**
     * The permission events carry this request code; the switches in both handlers ignore any
     * other code.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE = 67;

    /**
     * Spacing for a two-column grid with 6 dp gaps; it is added only when mType is 255 and toggled
     * by switchMode.
     */
    private GridSpacingItemDecoration spacing
            = new GridSpacingItemDecoration(2, DisplayUtil.dip2px(6.0F), true, false);

    @Override
    protected Observable<TimelineResponse> getDataObservable() {
        // When mTimeStamp is -1 or less, a failed request falls back to the response cached under
        // CACHE_FOLLOWING_KEY; a null cached response is filtered out, so nothing is emitted.
        // Later pages have no fallback, and their errors reach loadData's error handler.
        if (mTimeStamp <= -1) {
            return getDataLayer().getTimelineManager().followingTimelinesRequest(mTimeStamp, 20)
                    .onErrorResumeNext(
                            getDataLayer().getTimelineManager().getTimelineCache(
                                    "CACHE_FOLLOWING_KEY")
                                    .filter(new Func1<TimelineResponse, Boolean>() {
                                        @Override
                                        public Boolean call(TimelineResponse timelineResponse) {
                                            return timelineResponse != null;
                                        }
                                    })
                    );
        }
        return getDataLayer().getTimelineManager().followingTimelinesRequest(mTimeStamp, 20);

    }

    @Override
    protected void initTopList() {
        mDraftListView = (RecyclerView) mFragmentView.findViewById(R.id.draft_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mDraftListView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = mDraftListView.getItemAnimator();
        // The change-animation setting exists only on SimpleItemAnimator, so other animators are
        // left as they are.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
        }
        mDraftAdapter = new PublishDraftAdapter(getContext());
        mDraftListView.setAdapter(mDraftAdapter);
        mDraftListView.setVisibility(View.VISIBLE);

        // When the call returns true, drafts load immediately; otherwise loading waits for a
        // PermissionGranted event with this request code.
        if (PermissionUtil.requestStoragePermission(getBaseActivity(), STORAGE_PERMISSION_REQUEST_CODE)) {
            loadDraft();
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                loadDraft();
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

    private void loadDraft() {
        // Observable.just evaluates its argument eagerly, so wrapping findTimelineDraft in defer
        // makes the database read run at subscription time, on the io scheduler set by
        // subscribeOn, rather than on the calling thread.
        Observable.defer(new Func0<Observable<List<TimelineDraft>>>() {
            @Override
            public Observable<List<TimelineDraft>> call() {
                return findTimelineDraft();
            }
        }).compose(this.<List<TimelineDraft>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(new Func1<List<TimelineDraft>, Boolean>() {
                    @Override
                    public Boolean call(List<TimelineDraft> timelineDrafts) {
                        // Null or empty results are dropped, so the draft adapter is left
                        // untouched when no drafts are stored.
                        return timelineDrafts != null && timelineDrafts.size() > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<TimelineDraft>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showToast(R.string.read_draft_failed);
                    }

                    @Override
                    public void onNext(List<TimelineDraft> list) {
                        mDraftAdapter.addList(list);
                    }
                });
    }

    private Observable<List<TimelineDraft>> findTimelineDraft() {
        return Observable.just(KuaipaiService.getInstance().getFlyingUserDB()
                .findAll(TimelineDraft.class));
    }

    @Override
    protected void setAdapterType() {

        // mType 255 pairs with mDataAdapter and mGridLayoutManager, and 127 with mLargeDataAdapter
        // and mLinearLayoutManager. mDataAdapter is set to list type 127 in either case.
        if (mType == 255) {
            mListView.addItemDecoration(spacing);
        }
        mDataAdapter.setListType(127);
    }

    @Override
    protected void loadData() {
        // A positive cursor means a further page is being loaded, so only those loads are counted
        // as "more" events.
        if (mTimeStamp > 0) {
            AnalyseUtil.onEvent(getBaseActivity(), "FOLLOWING_MORE_LOAD");
        }
        getDataObservable().compose(this.<TimelineResponse>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        // A non-positive cursor marks a fresh load, so both adapters are cleared
                        // even if the response brings no timelines.
                        if (mTimeStamp <= 0) {
                            mDataAdapter.clear();
                            mLargeDataAdapter.clear();
                        }
                        if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                            List<Timeline> timelineList = Arrays.asList(timelineResponse.getTimelines());
                            switch (mType) {
                                case 127:
                                    mLargeDataAdapter.addList(timelineList);
                                    break;
                                case 255:
                                    mDataAdapter.addList(timelineList);
                                    break;
                            }
                        }
                        // The server's max timestamp becomes the cursor for the next loadData
                        // call, whether or not this page held any items.
                        mTimeStamp = timelineResponse.getMaxTimestamp();
                        mListView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The cursor is not changed on error, so the next load asks for the same
                        // page; only the refresh and load-more indicators are stopped.
                        mListView.getSwipeToRefresh().setRefreshing(false);
                        mListView.hideMoreProgress();
                    }
                });

    }

    /**
     * Inserts the newly published timeline into the adapter for the current mType and scrolls that
     * list to the top. The draft it was published from, matched by draftId, is then removed
     * whatever the mType.
     */
    public void onEventMainThread(TimelineEvent.PublishSuccess event) {
        switch (mType) {
            case 127:
                mLargeDataAdapter.addData(event.timelineDetail);
                mLinearLayoutManager.scrollToPosition(0);
                break;
            case 255:
                mDataAdapter.addData(event.timelineDetail);
                mGridLayoutManager.scrollToPosition(0);
                break;
        }
        mDraftAdapter.removeData(event.draftId);
    }

    public void onEventMainThread(TimelineEvent.SaveDraft event) {
        logger.d("[onEventMainThread]SaveDraft event");
        mDraftAdapter.addData(event.getTimelineDraft());
    }

    public void onEventMainThread(TimelineEvent.DraftDelete event) {
        mDraftAdapter.removeData(event.draftId);
    }

    @Override
    public void switchMode(boolean mode) {
        super.switchMode(mode);
        // A true mode removes the grid spacing and a false mode adds it, after the base class has
        // switched the mode.
        if (mode) {
            mListView.removeItemDecoration(spacing);
        } else {
            mListView.addItemDecoration(spacing);
        }
    }

    public void onEventMainThread(TimelineEvent.RefreshList event) {
        // Only a flag of 0 refreshes the list; other flags are ignored here.
        if (event.flag == 0) {
            refreshList();
        }
    }

    @Override
    public boolean isAnalyse() {
        return false;
    }
}
