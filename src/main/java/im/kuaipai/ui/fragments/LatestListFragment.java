/*
 * Grid timeline fed by incalescentTimelinesRequest in pages of 20, paged by the mTimeStamp cursor.
 * Each response goes to one of the two base-class adapters chosen by mType. The grid spacing
 * decoration is added or removed as the display mode switches.
 */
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

public class LatestListFragment extends BaseGifFragment {
    /**
     * Kept as one instance so that switchMode removes the same decoration it added.
     */
    private GridSpacingItemDecoration spacing = new GridSpacingItemDecoration(2, DisplayUtil.dip2px(6.f), true, false);

    @Override
    protected Observable<TimelineResponse> getDataObservable() {
        return getDataLayer().getTimelineManager().incalescentTimelinesRequest(mTimeStamp,
                20);
    }

    @Override
    protected void loadData() {
        getDataObservable().compose(bindToLifecycle()).compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                               @Override
                               public void call(TimelineResponse timelineResponse) {
                                   // A timestamp of zero or less marks a first load or a refresh,
                                   // so both adapters are cleared before the new page is added.
                                   if (mTimeStamp <= 0) {
                                       mDataAdapter.clear();
                                       mLargeDataAdapter.clear();
                                   }
                                   if (timelineResponse.getTimelines() != null && timelineResponse.getTimelines().length > 0) {
                                       List<Timeline> timelineList = Arrays.asList(timelineResponse.getTimelines());
                                       // Type 127 fills the large adapter and type 255 the grid
                                       // adapter; any other type adds nothing but still advances
                                       // the cursor.
                                       switch (mType){
                                           case 127:
                                               mLargeDataAdapter.addList(timelineList);
                                               break;
                                           case 255:
                                               mDataAdapter.addList(timelineList);
                                               break;
                                       }
                                   }
                                   // The response's max timestamp becomes the cursor for the next
                                   // page request.
                                   mTimeStamp = timelineResponse.getMaxTimestamp();
                                   mListView.hideMoreProgress();
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   // On error, only the refresh and load-more indicators stop; the
                                   // adapters and the cursor keep their values.
                                   mListView.getSwipeToRefresh().setRefreshing(false);
                                   mListView.hideMoreProgress();
                               }
                           }
                );
    }

    @Override
    protected void setAdapterType() {
        // Spacing is added at setup only for type 255. switchMode then removes it in large mode
        // and adds it back otherwise.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isAnalyse(){
        return true;
    }
}
