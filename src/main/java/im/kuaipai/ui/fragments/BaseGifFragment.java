/*
 * Shows a gif timeline list that can refresh and keep loading, in one of two modes: large items in
 * a single column or small items in a two-column grid. Each mode has its own adapter and layout
 * manager. onCreateView builds the list once and keeps the view for reuse. Subclasses pick the
 * adapter setup in setAdapterType and fetch data in loadData, which runs for the first page, on
 * load-more, on pull-to-refresh and when the slider asks. mType picks the active adapter, and the
 * timeline events, the slider methods and refreshList all route through it.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.adapter.LargeGifBiuProListAdapter;
import im.kuaipai.ui.adapter.SmallGifBiuProListAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import java.util.List;

import rx.Observable;

public abstract class BaseGifFragment extends BaseFragment implements TimelineDetailActivity.TimelineSlider {

    private final Logger logger = Logger.getInstance(BaseGifFragment.class.getSimpleName());
    /**
     * Inflated once and kept across view recreation; onDestroyView detaches it from its old parent
     * so onCreateView can hand it out again.
     */
    protected View mFragmentView;
    protected SuperRecyclerView mListView;
    /**
     * Grid-mode adapter, active while mType is 255.
     */
    protected SmallGifBiuProListAdapter mDataAdapter;
    /**
     * Large-mode adapter, active while mType is 127.
     */
    protected LargeGifBiuProListAdapter mLargeDataAdapter;

    protected LinearLayoutManager mLinearLayoutManager;
    protected GridLayoutManager mGridLayoutManager;

    /**
     * Paging marker for subclass loads: starts at -1 and is set to 0 by refreshData just before it
     * reloads; how it moves on is up to loadData.
     */
    protected long mTimeStamp = -1;
    // 127: large gifs in a linear list, 255: small gifs in a grid
    protected int mType = 127;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, registers on the EventBus and starts the first load. Later
        // calls return the cached view, so registration happens once per instance and is undone in
        // onDestroy.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_gif_list, container, false);
            initListView(mFragmentView);
            EventBus.getDefault().register(this);
            loadData();
        }
        return mFragmentView;
    }

    private void initListView(View view) {
        mLinearLayoutManager = new LinearLayoutManager(getBaseActivity());
        // Two columns with vertical scrolling for the small-gif mode.
        mGridLayoutManager = new GridLayoutManager(getBaseActivity(), 2);
        mGridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView = (SuperRecyclerView) view.findViewById(R.id.data_list);
        RecyclerView.ItemAnimator itemAnimator = mListView.getRecyclerView().getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(true);
        }
        mDataAdapter = new SmallGifBiuProListAdapter(getBaseActivity(), 127);
        mDataAdapter.setTimelineSlider(this);

        mLargeDataAdapter = new LargeGifBiuProListAdapter(getBaseActivity());
        mLargeDataAdapter.setTimelineSlider(this);
        // The saved preference picks the starting mode: true gives large (127), false gives grid
        // (255).
        mType = PreferenceUtils.getGifMode() ? 127 : 255;
        mListView.getSwipeToRefresh().setNestedScrollingEnabled(true);
        // Subclass hook that runs after both adapters exist and before either is attached to the
        // list.
        setAdapterType();
        switch (mType) {
            case 127:
                mListView.setLayoutManager(mLinearLayoutManager);
                mListView.setAdapter(mLargeDataAdapter);
                break;
            case 255:
                mListView.setLayoutManager(mGridLayoutManager);
                mListView.setAdapter(mDataAdapter);
                break;
        }
        initTopList();
        addFooter();
        // Load-more and pull-to-refresh both end in loadData; refresh first resets mTimeStamp
        // through refreshData.
        mListView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                logger.e("load more");
                loadData();
            }
        }, 2);
        mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        mListView.setEmptyText(R.string.none_gif_tips);
    }

    protected void initTopList() {}

    protected void addFooter() {}

    /**
     * Resetting mTimeStamp to 0 lets loadData tell a reload from the start apart from a
     * continuation.
     */
    private void refreshData() {
        mTimeStamp = 0;
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single register in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the active adapter is updated. The other one is cleared and refilled from the active
     * list when switchMode turns to it, so it cannot show a stale like.
     */
    public void onEventMainThread(TimelineEvent.TimelineLike event) {
        switch (mType) {
            case 127:
                mLargeDataAdapter.favorTimeline(event.getTimelineId());
                break;
            case 255:
                mDataAdapter.favorTimeline(event.getTimelineId());
                break;
        }

    }

    public void onEventMainThread(TimelineEvent.TimelineUnlike event) {
        switch (mType) {
            case 127:
                mLargeDataAdapter.unfavorTimeline(event.getTimelineId());
                break;
            case 255:
                mDataAdapter.unFavorTimeline(event.getTimelineId());
                break;
        }
    }

    public void onEventMainThread(TimelineEvent.Delete event) {
        switch (mType) {
            case 127:
                mLargeDataAdapter.remove(event.getTimelineId());
                break;
            case 255:
                mDataAdapter.deleteTimeline(event.getTimelineId());
                break;
        }
    }

    /**
     * Comment deletions go to the large adapter whatever the current mode is.
     */
    public void onEventMainThread(TimelineEvent.CommentDelete event) {
        if (mLargeDataAdapter != null && event != null) {
            mLargeDataAdapter.deleteComment(event.getTimelineId());
        }
    }

    public void onEventMainThread(TimelineEvent.SwitchMode event) {
        switchMode(event.getGifMode());
    }


    /**
     * Does nothing when the mode is unchanged. Otherwise it reads the first visible position from
     * the outgoing layout manager, refills the incoming adapter from the outgoing list, attaches
     * both and scrolls there, so the same item stays on top. For example, if grid item 6 is first
     * on screen, the large list opens at item 6.
     */
    public void switchMode(boolean modeLarge) {
        int type = modeLarge ? 127 : 255;
        if (type != mType) {
            mType = type;
            switch (type) {
                case 127:

                    int pos = 0;
                    if (mGridLayoutManager != null) {
                        pos = mGridLayoutManager.findFirstVisibleItemPosition();
                    }
                    // Cleared first so the copy does not append to items left from an earlier
                    // switch.
                    mLargeDataAdapter.clear();
                    if (mLinearLayoutManager == null) {
                        mLinearLayoutManager = new LinearLayoutManager(getBaseActivity());
                    }
                    mListView.setLayoutManager(mLinearLayoutManager);
                    mLargeDataAdapter.addList(mDataAdapter.getList());
                    mListView.setAdapter(mLargeDataAdapter);
                    // Scrolls only after the new adapter is attached, so the position exists in
                    // the list being shown.
                    mLinearLayoutManager.scrollToPosition(pos);
                    break;
                case 255:
                    pos = 0;
                    if (mLinearLayoutManager != null) {
                        pos = mLinearLayoutManager.findFirstVisibleItemPosition();
                    }
                    mDataAdapter.clear();
                    if (mGridLayoutManager == null) {
                        mGridLayoutManager = new GridLayoutManager(getBaseActivity(), 2);
                    }
                    mListView.setLayoutManager(mGridLayoutManager);
                    mDataAdapter.addList(mLargeDataAdapter.getList());
                    mListView.setAdapter(mDataAdapter);
                    mGridLayoutManager.scrollToPosition(pos);
                    break;
            }
        }
    }

    /**
     * Acts as tap-to-top: if the first item is fully on screen, it shows the spinner and reloads
     * from the start. Otherwise it only scrolls to the top, so a second call then triggers the
     * refresh.
     */
    public void refreshList() {
        if (mListView != null && (mDataAdapter != null || mLargeDataAdapter != null)) {
            switch (mType) {
                case 127:
                    if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        mListView.getSwipeToRefresh().setRefreshing(true);
                        refreshData();
                    } else {
                        mLinearLayoutManager.scrollToPosition(0);
                    }
                    break;
                case 255:
                    if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        mListView.getSwipeToRefresh().setRefreshing(true);
                        refreshData();
                    } else {
                        mGridLayoutManager.scrollToPosition(0);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view can have only one parent, so the cached view is removed from its old container
        // before it is returned again.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) mFragmentView.getParent();
            viewGroup.removeView(mFragmentView);
        }
    }

    @Override
    public List<Timeline> getTimelineList() {
        List<Timeline> timelines = null;
        switch (mType) {
            case 127:
                timelines = mLargeDataAdapter.getList();
                break;
            case 255:
                timelines = mDataAdapter.getList();
                break;
        }
        return timelines;
    }

    @Override
    public void setTimelineList(List<Timeline> timelineList) {

    }

    @Override
    public void loadMore() {
        loadData();
    }

    @Override
    public void scrollToPosition(int position) {
        switch (mType) {
            case 127:
                if (mLinearLayoutManager != null && mLargeDataAdapter != null) {
                    mLinearLayoutManager.scrollToPosition(position);
                }
                break;
            case 255:
                if (mGridLayoutManager != null && mDataAdapter != null) {
                    mGridLayoutManager.scrollToPosition(position);
                }
                break;
        }
    }

    protected abstract void setAdapterType();

    protected abstract Observable<TimelineResponse> getDataObservable();

    /**
     * Runs on first creation, on load-more, after refreshData and from loadMore; each run should
     * end by updating whichever adapter mType selects.
     */
    protected abstract void loadData();
}
