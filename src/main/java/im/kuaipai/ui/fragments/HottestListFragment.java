package im.kuaipai.ui.fragments;

import com.belvinor.live.top.dto.timeline.TimelineResponse;

import rx.Observable;
import rx.functions.Func1;

/**
 * Popular timelines (the server orders them by favours), the home tab's second page: the latest
 * list's grid and paging over the hot request.
 */
public class HottestListFragment extends LatestListFragment {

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
}
