/*
 * Shows the selection timelines in a three-column grid. The first page is loaded on create and on
 * pull-to-refresh. Further pages load when the grid scrolls to its end or when the detail slider
 * calls loadMore. Each response returns a cursor that is stored in mTimeStamp and sent with the
 * next non-forced request, while a forced load sends 0 and replaces the grid. The TimelineSlider
 * methods give the detail screen the adapter's list.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.adapter.ProfileGifAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

/**
 * The daily selection from Explore: the selection request with no party, in a 3-column grid,
 * paged by the response's max timestamp.
 */
public class SelectionActivity extends BaseActivity implements TimelineDetailActivity.TimelineSlider {

    /**
     * Paging cursor, starting at 0. After each response it holds the max timestamp the server
     * returned.
     */
    private long mTimeStamp = 0;

    private SuperRecyclerView mRecycleView;
    private ProfileGifAdapter mGifAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_profile);
        initHeader(R.string.explore_selection, R.drawable.titlebar_back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, null);
        mRecycleView = (SuperRecyclerView) findViewById(R.id.data_list);
        mRecycleView.setLayoutManager(new GridLayoutManager(this, 3));
        mGifAdapter = new ProfileGifAdapter(this, this);
        mRecycleView.setAdapter(mGifAdapter);
        mRecycleView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
        mRecycleView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadData(false);
            }
        });
        // The first load is forced, so the cursor it sends is 0.
        loadData(true);
    }

    private void loadData(final boolean force) {
        // force sends 0 whatever the cursor holds, so a refresh starts over rather than
        // continuing.
        getDataLayer().getPartyManager().selectionRequest("", force ? 0 : mTimeStamp)
                .compose(this.<TimelineResponse>bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        if (timelineResponse != null) {
                            // The grid is cleared only after a non-null answer, so a failed
                            // refresh keeps the old items.
                            if (force) {
                                mRecycleView.getSwipeToRefresh().setRefreshing(false);
                                mGifAdapter.clearList();
                            }
                            // The cursor is updated even when the page is empty, so the next
                            // more-request uses whatever the server returned.
                            mTimeStamp = timelineResponse.getMaxTimestamp();
                            if (timelineResponse.getTimelines() != null
                                    && timelineResponse.getTimelines().length > 0) {
                                mGifAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                            }
                        }
                        // Runs after both forced and more loads, so either spinner that was
                        // started is stopped.
                        mRecycleView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Both indicators are stopped because the failing call may have been
                        // either a refresh or a more-load.
                        mRecycleView.getSwipeToRefresh().setRefreshing(false);
                        mRecycleView.hideMoreProgress();
                    }
                });
    }

    @Override
    public void scrollToPosition(int position) {
    }

    @Override
    public List<Timeline> getTimelineList() {
        // The detail slider reads the grid's timelines from the adapter.
        return mGifAdapter.getList();
    }

    @Override
    public void setTimelineList(List<Timeline> list) {
    }

    @Override
    public void loadMore() {
        // The slider pages with the same cursor as scrolling, so both append to the same list.
        loadData(false);
    }
}
