package im.kuaipai.ui.fragments;

import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Popular timelines (the server orders them by favours), the home tab's second page.
 */
public class HottestListFragment extends BaseGifFragment {

    private GridSpacingItemDecoration spacing = new GridSpacingItemDecoration(2, DisplayUtil.dip2px(6.f), true, false);

    @Override
    protected Observable<TimelineResponse> getDataObservable() {
        // The first load falls back to the first page cached by the manager, as the following
        // list does.
        if (mTimeStamp <= -1) {
            return getDataLayer().getTimelineManager().hotTimelinesRequest(mTimeStamp, 20)
                    .onErrorResumeNext(getDataLayer().getTimelineManager().getTimelineCache("CACHE_HOT_KEY")
                            .filter(new Func1<TimelineResponse, Boolean>() {
                                @Override
                                public Boolean call(TimelineResponse timelineResponse) {
                                    return timelineResponse != null;
                                }
                            }));
        }
        return getDataLayer().getTimelineManager().hotTimelinesRequest(mTimeStamp, 20);
    }

    @Override
    protected void loadData() {
        getDataObservable().compose(this.<TimelineResponse>bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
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
                        mTimeStamp = timelineResponse.getMaxTimestamp();
                        mListView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mListView.getSwipeToRefresh().setRefreshing(false);
                        mListView.hideMoreProgress();
                    }
                });
    }

    @Override
    protected void setAdapterType() {
        if (mType == 255) {
            mListView.addItemDecoration(spacing);
        }
        mDataAdapter.setListType(127);
    }

    @Override
    public void switchMode(boolean isLargeMode) {
        super.switchMode(isLargeMode);
        if (isLargeMode) {
            mListView.removeItemDecoration(spacing);
        } else {
            mListView.addItemDecoration(spacing);
        }
    }
}
