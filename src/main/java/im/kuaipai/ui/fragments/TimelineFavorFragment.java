/*
 * Lists the users who favored one timeline, a page of 20 at a time, inside the user-list screen
 * provided by BaseUserFragment. The timeline id is read from the hosting activity before the base
 * view is created. loadData restarts from the cursor value -1 and replaces the list, while
 * loadMoreData continues from the creation time of the last favor received. A fetch that returns
 * nothing leaves the cursor unchanged.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.timeline.TimelineFavour;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class TimelineFavorFragment extends BaseUserFragment {

    private String timelineId;
    /**
     * Paging cursor; -1 means no page has been loaded, and loadMoreData will not run in that
     * state.
     */
    private long lastFavorTime = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before calling super, so timelineId is already set before the base class builds the
        // list.
        timelineId = getBaseActivity().getStringParam();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void loadData() {
        // Resetting to -1 makes a refresh fetch the first page again instead of continuing after
        // the last cursor.
        lastFavorTime = -1;
        logger.d("[loadData]lastFavorTime="+lastFavorTime);
        if (!TextUtils.isEmpty(timelineId)) {
            getDataLayer().getTimelineManager().moreFavoursRequest(lastFavorTime, 20, timelineId)
                    .compose(this.bindToLifecycle())
                    .compose(SchedulersCompat.<List<TimelineFavour>>applyIoSchedulers())
                    .subscribe(new Action1<List<TimelineFavour>>() {
                        @Override
                        public void call(List<TimelineFavour> timelineFavours) {
                            // The old rows are cleared before the new page is added, even when the
                            // response is empty, so a refresh that finds no favors shows an empty
                            // list.
                            mUserAdapter.clearList();
                            if (timelineFavours != null && timelineFavours.size() > 0) {
                                // The cursor becomes the last item's creation time. For example,
                                // if the 20th favor has ctime 1500, the next loadMoreData asks for
                                // the page after 1500.
                                lastFavorTime = timelineFavours.get(timelineFavours.size() - 1).getCtime();

                                List<User> users = new ArrayList<User>();
                                for (TimelineFavour timelineFavour : timelineFavours) {
                                    // Favors without a user are skipped, so a page can add fewer
                                    // than 20 rows.
                                    if (timelineFavour.getUser() != null) {
                                        users.add(timelineFavour.getUser());
                                    }
                                }
                                mUserAdapter.addList(users);
                            }
                            // Both the pull-to-refresh spinner and the load-more progress are
                            // stopped, after success and after failure.
                            mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                            mRecyclerView.hideMoreProgress();
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mRecyclerView.getSwipeToRefresh().setRefreshing(false);
                            mRecyclerView.hideMoreProgress();
                        }
                    });

        }
    }

    @Override
    protected void loadMoreData() {
        logger.d("[loadMoreFavor]lastFavorTime="+lastFavorTime);
        // Does nothing until a first page has set the cursor, and does nothing when no timeline id
        // is known.
        if (lastFavorTime != -1 && !TextUtils.isEmpty(timelineId)) {
            getDataLayer().getTimelineManager().moreFavoursRequest(lastFavorTime, 20, timelineId)
                    .compose(this.<List<TimelineFavour>>bindToLifecycle())
                    .compose(SchedulersCompat.<List<TimelineFavour>>applyIoSchedulers())
                    .subscribe(
                            new Action1<List<TimelineFavour>>() {
                                @Override
                                public void call(List<TimelineFavour> timelineFavours) {

                                    // New users are appended. An empty page leaves the cursor as
                                    // it was, so the next call asks for the same page again.
                                    if (timelineFavours != null && timelineFavours.size() > 0) {
                                        lastFavorTime = timelineFavours.get(timelineFavours.size() - 1).getCtime();

                                        List<User> users = new ArrayList<User>();
                                        for (TimelineFavour timelineFavour : timelineFavours) {
                                            if (timelineFavour.getUser() != null) {
                                                users.add(timelineFavour.getUser());
                                            }
                                        }
                                        mUserAdapter.addList(users);
                                    }
                                    mRecyclerView.hideMoreProgress();
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    mRecyclerView.hideMoreProgress();
                                }
                            }
                    );
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // An empty string is set as the empty-list text, so no message is shown when nobody has
        // favored the post.
        mRecyclerView.setEmptyText("");
    }
}
