/*
 * Shows one category's messages in a pull-to-refresh list that loads more as the user nears its
 * end. mTimestamp is the paging cursor shared by both paths. A refresh resets it to 0, and each
 * loaded page moves it to the ctime of the last message. The result handler reads it to choose
 * between replacing the list and appending to it. Follow events from other screens update the
 * follow state the adapter shows for a user.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.message.InboxMessage;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.ui.adapter.NotifyListAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;

import rx.functions.Action1;

/**
 * The messages of one category (NotifyActivity's String param), newest first, paged by time.
 * The server marks the messages it sends as read.
 */
public class NotifyListFragment extends BaseFragment {

    private View mFragmentView;
    private SuperRecyclerView mListView;
    private NotifyListAdapter mAdapter;
    /**
     * Used when the activity's param is empty or not all digits.
     */
    private int mType = 10;
    /**
     * 0 asks for the newest page; otherwise it holds the ctime of the oldest message shown.
     */
    private long mTimestamp = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup, registration and the first load run once per fragment; a recreated view reuses
        // this one.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_base_list, container, false);
            String type = getBaseActivity().getStringParam();
            if (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) {
                mType = Integer.parseInt(type);
            }
            mListView = (SuperRecyclerView) mFragmentView.findViewById(R.id.data_list);
            mListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            mAdapter = new NotifyListAdapter(getBaseActivity());
            mListView.setAdapter(mAdapter);
            mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mTimestamp = 0;
                    loadData();
                }
            });
            mListView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    loadData();
                }
            }, 2);
            EventBus.getDefault().register(this);
            loadData();
        }
        return mFragmentView;
    }

    private void loadData() {
        getDataLayer().getMessageManager().messagesRequest(mType, mTimestamp, 20)
                .compose(this.<List<InboxMessage>>bindToLifecycle())
                .compose(SchedulersCompat.<List<InboxMessage>>applyIoSchedulers())
                .subscribe(new Action1<List<InboxMessage>>() {
                    @Override
                    public void call(List<InboxMessage> messages) {
                        // Checked before the cursor moves, so a page asked for with 0 replaces the
                        // list and every later page is appended.
                        if (mTimestamp <= 0) {
                            mAdapter.clear();
                        }
                        // An empty or null page leaves the cursor as it is, so a later more
                        // request asks for the same page again.
                        if (messages != null && messages.size() > 0) {
                            mAdapter.addMore(messages);
                            // The next page holds the messages older than the last one shown.
                            mTimestamp = messages.get(messages.size() - 1).getCtime();
                        }
                        // Both indicators are stopped, because the call may come from a pull
                        // refresh or from a more request.
                        mListView.getSwipeToRefresh().setRefreshing(false);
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

    /**
     * Keeps the follow buttons of listed messages in step with follows and unfollows done on other
     * screens.
     */
    public void onEventMainThread(FollowEvent.Follow event) {
        mAdapter.followUser(event.getUid());
    }

    public void onEventMainThread(FollowEvent.UnFollow event) {
        mAdapter.unFollowUser(event.getUid());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
