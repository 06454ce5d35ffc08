/*
 * Shows one of four profile lists, chosen by PARAM_TYPE. Fans and following use a linear list with
 * BaseUserAdapter, while gifs and favors use a three-column grid with ProfileGifAdapter. loadData
 * sends each load to the loader for the type. Each loader requests FETCH items from cursor 0 when
 * forced or from mTimeStamp otherwise, runs through the IO schedulers bound to the lifecycle, then
 * replaces or appends rows and stores the response's max timestamp as the next cursor.
 * Pull-to-refresh forces a reload, while the more listener and TimelineSlider.loadMore append.
 * Timeline deletions arrive on the EventBus.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.dto.user.FlwResponse;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.ui.adapter.BaseUserAdapter;
import im.kuaipai.ui.adapter.ProfileGifAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

public class BaseProfileListActivity extends BaseActivity implements TimelineDetailActivity.TimelineSlider {

    /**
     * Type codes passed under PARAM_TYPE; they pick the title, the layout and adapter, and the
     * request.
     */
    public static final int FANS_TYPE = 1;
    public static final int FOLLOWING_TYPE = 2;
    public static final int GIF_TYPE = 3;
    public static final int FAVOR_TYPE = 4;

    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_UID = "PARAM_UID";

    /**
     * Page size sent with every request.
     */
    private final static int FETCH = 20;

    /**
     * Falls back to FANS_TYPE when there is no bundle or no type in it.
     */
    private int mType = FANS_TYPE;
    /**
     * Used only by the gif and favor requests; the fans and following requests take no uid.
     */
    private String mUid;
    /**
     * Paging cursor shared by every loader: 0 asks for the first page, then it holds the last
     * response's max timestamp. For example, a first page with max timestamp 1500 makes the next
     * append request from 1500.
     */
    private long mTimeStamp = 0;

    private SuperRecyclerView mRecycleView;
    private BaseUserAdapter mUserAdapter;
    private ProfileGifAdapter mGifAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_profile);
        // Order matters: the type must be known before the title and adapter are chosen, and the
        // adapter must exist before loadData's callbacks touch it.
        initArgs();
        initView();
        bindListener();
        loadData(true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initArgs() {
        Bundle bundle = getParams_2();
        if (bundle != null) {
            mType = bundle.getInt(PARAM_TYPE, FANS_TYPE);
            mUid = bundle.getString(PARAM_UID, "");
        }
    }

    private void initView() {
        mRecycleView = (SuperRecyclerView) findViewById(R.id.data_list);
        // Stays 0 when the type matches none of the four codes.
        int titleResId = 0;
        switch (mType) {
            case FANS_TYPE : {
                titleResId = R.string.profile_fans_title;
                break;
            }
            case FOLLOWING_TYPE : {
                titleResId = R.string.profile_following_title;
                break;
            }
            case GIF_TYPE : {
                titleResId = R.string.profile_gif_title;
                break;
            }
            case FAVOR_TYPE : {
                titleResId = R.string.profile_favor_title;
                break;
            }
        }

        initHeader(titleResId, R.drawable.titlebar_back_icon
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, 0, null);
    }

    private void bindListener() {
        // Each pair falls through to share a setup, and only one of the two adapters is created;
        // the other stays null.
        switch (mType) {
            case FANS_TYPE :
            case FOLLOWING_TYPE :
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                mRecycleView.setLayoutManager(linearLayoutManager);
                mUserAdapter = new BaseUserAdapter(this);
                mRecycleView.setAdapter(mUserAdapter);
                break;
            case GIF_TYPE :
            case FAVOR_TYPE :
                // Three cells per row for the grid types.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
                mRecycleView.setLayoutManager(gridLayoutManager);
                mGifAdapter = new ProfileGifAdapter(this, this);
                mRecycleView.setAdapter(mGifAdapter);
                break;
        }

        // Change animations are enabled only when the animator is a SimpleItemAnimator, so another
        // animator type is left untouched.
        RecyclerView.ItemAnimator itemAnimator = mRecycleView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
        }

        mRecycleView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced reload requests from cursor 0; the stored cursor changes only once the
                // first page arrives.
                loadData(true);
            }
        });

        mRecycleView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Appends the next page from the stored cursor.
                loadData(false);
            }
        });

    }

    private void loadData(boolean force) {
        switch (mType) {
            case FANS_TYPE : {
                loadFansList(force);
                break;
            }
            case FOLLOWING_TYPE : {
                loadFollowingList(force);
                break;
            }
            case GIF_TYPE : {
                loadGifList(force);
                break;
            }
            case FAVOR_TYPE : {
                loadFavorList(force);
                break;
            }
        }
    }

    private void loadFansList(final boolean force) {
        // On force the request starts at 0 whatever the cursor holds, and the swipe spinner is
        // stopped only on that path or on error.
        getDataLayer().getFollowManager().followedRequest(force ? 0 : mTimeStamp, FETCH).compose(bindToLifecycle())
                .compose(SchedulersCompat.<FlwResponse>applyIoSchedulers())
                .subscribe(new Action1<FlwResponse>() {
                    @Override
                    public void call(FlwResponse flwResponse) {
                        // A null response leaves the list and cursor unchanged but still hides the
                        // load-more progress.
                        if (flwResponse != null) {
                            if (force) {
                                mRecycleView.getSwipeToRefresh().setRefreshing(false);
                                // Clearing before adding makes a refresh replace the list instead
                                // of appending to it.
                                mUserAdapter.clearList();
                            }

                            // The cursor advances even when the page holds no users.
                            mTimeStamp = flwResponse.getMaxTimestamp();
                            // A null or empty users array adds nothing.
                            if (flwResponse.getUsers() != null && flwResponse.getUsers().length > 0) {
                                mUserAdapter.addList(Arrays.asList(flwResponse.getUsers()));
                            }
                        }
                        mRecycleView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error both indicators stop while the list and cursor stay, so the
                        // next attempt asks for the same page again.
                        mRecycleView.getSwipeToRefresh().setRefreshing(false);
                        mRecycleView.hideMoreProgress();
                    }
                });
    }

    private void loadFollowingList(final boolean force) {
        // Same flow as the fans loader, against the following request.
        getDataLayer().getFollowManager().followingRequest(force ? 0 : mTimeStamp, FETCH).compose(bindToLifecycle())
                .compose(SchedulersCompat.<FlwResponse>applyIoSchedulers())
                .subscribe(new Action1<FlwResponse>() {
                    @Override
                    public void call(FlwResponse flwResponse) {
                        if (flwResponse != null) {
                            if (force) {
                                mRecycleView.getSwipeToRefresh().setRefreshing(false);
                                mUserAdapter.clearList();
                            }
                            mTimeStamp = flwResponse.getMaxTimestamp();
                            if (flwResponse.getUsers() != null && flwResponse.getUsers().length > 0) {
                                mUserAdapter.addList(Arrays.asList(flwResponse.getUsers()));
                            }
                        }

                        mRecycleView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecycleView.getSwipeToRefresh().setRefreshing(false);
                        mRecycleView.hideMoreProgress();
                    }
                });
    }

    private void loadGifList(final boolean force) {
        // Loads the given user's own timelines into the grid, with the same cursor handling as the
        // other loaders.
        getDataLayer().getTimelineManager().userTimelinesRequest(mUid, force ? 0 : mTimeStamp, FETCH)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        if (force) {
                            mRecycleView.getSwipeToRefresh().setRefreshing(false);
                            mGifAdapter.clearList();
                        }
                        mTimeStamp = timelineResponse.getMaxTimestamp();
                        if (timelineResponse.getTimelines() != null
                                && timelineResponse.getTimelines().length > 0) {
                            mGifAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                        }
                        mRecycleView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecycleView.hideMoreProgress();
                        mRecycleView.getSwipeToRefresh().setRefreshing(false);
                    }
                });
    }

    private void loadFavorList(final boolean force) {
        // Loads the user's favoured timelines; a null response leaves list and cursor unchanged.
        getDataLayer().getTimelineManager().favouredTimelinesRequest(mUid
                , force ? 0 : mTimeStamp, FETCH).compose(bindToLifecycle())
                .compose(SchedulersCompat.<TimelineResponse>applyIoSchedulers())
                .subscribe(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse timelineResponse) {
                        if (timelineResponse != null) {
                            if (force) {
                                mRecycleView.getSwipeToRefresh().setRefreshing(false);
                                mGifAdapter.clearList();
                            }
                            mTimeStamp = timelineResponse.getMaxTimestamp();
                            if (timelineResponse.getTimelines() != null
                                    && timelineResponse.getTimelines().length > 0) {
                                mGifAdapter.addList(Arrays.asList(timelineResponse.getTimelines()));
                            }
                        }
                        mRecycleView.hideMoreProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecycleView.getSwipeToRefresh().setRefreshing(false);
                        mRecycleView.hideMoreProgress();
                    }
                });
    }

    public void onEventMainThread(TimelineEvent.Delete event) {
        // The guard skips list types, where mGifAdapter is null, and an empty grid.
        if (mGifAdapter != null && mGifAdapter.getItemCount() > 0) {
            mGifAdapter.deleteTimeline(event.getTimelineId());
        }
    }

    @Override
    public void scrollToPosition(int position) {

    }

    @Override
    public List<Timeline> getTimelineList() {
        // Exposes the grid adapter's list; it exists only for the gif and favor types.
        return mGifAdapter.getList();
    }

    @Override
    public void setTimelineList(List<Timeline> list) {

    }

    @Override
    public void loadMore() {
        // Appends only for the grid types; fans and following ignore it.
        switch (mType) {
            case GIF_TYPE : {
                loadGifList(false);
                break;
            }
            case FAVOR_TYPE : {
                loadFavorList(false);
                break;
            }
        }
    }
}
