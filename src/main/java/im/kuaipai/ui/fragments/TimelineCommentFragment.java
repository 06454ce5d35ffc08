/*
 * Shows the comments of one timeline post in a paged list, with an input box for posting a new
 * comment. onCreateView reads the post and user parameters from the host activity, builds the
 * input and list views, then schedules the first page load 100 ms later. Loaded pages and posted
 * comments go into the same adapter. lastCommentTime is the shared paging cursor: loadComment
 * resets it and refills the list, and each pull-to-refresh asks for the next page from it and
 * moves it forward. Tapping a comment inserts an @mention of its author into the input box.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belvinor.live.top.dto.timeline.TimelineComment;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.TimelineCommentAdapter;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.TagAtUtil;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

public class TimelineCommentFragment extends BaseFragment {

    private String timelineId;
    private SuperRecyclerView listView;
    private LinearLayoutManager linearLayoutManager;
    private TimelineCommentAdapter commentAdapter;

    /**
     * Serves two jobs: it delays the first load, and it is passed to ClickUtil along with the send
     * button's click listener.
     */
    private Handler handler = new Handler();
    /**
     * Paging cursor, -1 before any page is loaded, otherwise the ctime of the last comment in the
     * most recent non-empty page.
     */
    private long lastCommentTime = -1;

    private EditText commentText;
    private RoundTextView commentButton;
    private String timelineUserId;
    private String atUserNick;
    private boolean showSoftInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.fragment_timeline_comment, container, false);

        initParams();
        initView(mainView);

        // The first load runs on the handler 100 ms later instead of immediately, after the views
        // above are in place.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadComment();
            }
        }, 100);

        return mainView;
    }

    private void initParams() {
        // All four values come from the activity's second parameter bundle, so a missing string
        // stays null and a missing showSoftInput reads as false.
        this.timelineId = getBaseActivity().getParams_2().getString("timelineId");
        this.timelineUserId = getBaseActivity().getParams_2().getString("timelineUserId");
        this.atUserNick = getBaseActivity().getParams_2().getString("atUserNick");
        this.showSoftInput = getBaseActivity().getParams_2().getBoolean("showSoftInput");
    }

    private void initView(View mainView) {
        commentText = (EditText) mainView.findViewById(R.id.comment_text);
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Dim the send button while there is no text
                if (TextUtils.isEmpty(commentText.getText().toString())) {
                    commentButton.setAlpha(0.5f);
                } else {
                    commentButton.setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // commentButton is assigned after the watcher is added but before the text is first
        // changed below, so the watcher's reference to it is set by the time it runs.
        commentButton = (RoundTextView) mainView.findViewById(R.id.comment_button);
        commentButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentButtonOnclick();
            }
        }));

        initListView(mainView);

        // Prefills a mention from atUserNick, e.g. "amy" gives "@amy " with the cursor moved past
        // the trailing space.
        if (!TextUtils.isEmpty(atUserNick)) {
            commentText.append("@" + atUserNick + " ");
            TagAtUtil.display(getBaseActivity(), commentText, commentText.getText().toString(), 2);
            commentText.setSelection(commentText.getText().length());
        }

        // The keyboard opens when a nick was prefilled or when the caller asked for it.
        if (!TextUtils.isEmpty(atUserNick) || this.showSoftInput) {
            commentText.requestFocus();
            getBaseActivity().showSoftInput(commentText);
        }

    }

    private void initListView(View mainView) {
        linearLayoutManager = new LinearLayoutManager(getBaseActivity());

        listView = (SuperRecyclerView) mainView.findViewById(R.id.data_list);
        listView.setLayoutManager(linearLayoutManager);

        listView.getRecyclerView().setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = listView.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
        listView.setEmptyText(R.string.no_comment_data_tips);

        commentAdapter = new TimelineCommentAdapter(getBaseActivity());
        // Owner mode holds only when the post's user id matches the signed-in account's id, and a
        // null timelineUserId gives false.
        commentAdapter.setOwn(timelineUserId != null && timelineUserId.equals(KuaipaiService.getInstance().getAccount().getUserid()));
        commentAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TimelineComment timelineComment = commentAdapter.getItem(i);
                if (timelineComment != null && timelineComment.getUser() != null) {
                    // An author already mentioned anywhere in the text is not added again.
                    // Otherwise "hi" with author "amy" becomes "hi@amy " with the cursor at the
                    // end, and the mention is formatted before the space is appended.
                    if (!commentText.getText().toString().contains("@" + timelineComment.getUser().getNick())) {
                        commentText.append("@" + timelineComment.getUser().getNick());
                        TagAtUtil.display(getBaseActivity(), commentText, commentText.getText().toString(), 2);
                        commentText.append(" ");
                        commentText.setSelection(commentText.getText().length());
                    }
                }
            }
        });
        listView.setAdapter(commentAdapter);
        // Reaching the end of the list loads nothing, because this listener only hides the
        // more-progress indicator.
        listView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                listView.hideMoreProgress();
            }
        }, 1);
        // Pulling to refresh loads older comments
        listView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreComment();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads from scratch: the cursor goes back to -1 so the request starts from the beginning,
     * and the adapter is cleared before the new page is added.
     */
    private void loadComment() {
        lastCommentTime = -1;
        if (!TextUtils.isEmpty(timelineId)) {
            // Asks for up to 20 comments. The subscription is bound to the fragment's lifecycle
            // and run through the app's IO schedulers.
            getDataLayer().getTimelineManager().moreCommentsRequest(lastCommentTime, 20, timelineId)
                    .compose(this.<List<TimelineComment>>bindToLifecycle())
                    .compose(SchedulersCompat.<List<TimelineComment>>applyIoSchedulers())
                    .subscribe(new Action1<List<TimelineComment>>() {
                        @Override
                        public void call(List<TimelineComment> timelineComments) {
                            // Success and error both stop the pull-to-refresh spinner and the
                            // more-progress indicator.
                            listView.getSwipeToRefresh().setRefreshing(false);
                            if (timelineComments != null && timelineComments.size() > 0) {
                                // The cursor becomes the ctime of the page's last item, and on an
                                // empty page it stays -1.
                                lastCommentTime = timelineComments.get(timelineComments.size() - 1).getCtime();
                            }
                            commentAdapter.clear();
                            commentAdapter.addAll(timelineComments);
                            if (timelineComments != null && timelineComments.size() > 0) {
                                // Scrolls to the last loaded item, e.g. position 19 for a full
                                // page of 20.
                                linearLayoutManager.scrollToPosition(timelineComments.size() - 1);
                            }
                            listView.hideMoreProgress();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            listView.getSwipeToRefresh().setRefreshing(false);
                            listView.hideMoreProgress();
                        }
                    });
        }
    }

    /**
     * Fetches the page after lastCommentTime, adds it to the adapter and scrolls to the top. An
     * empty page leaves both the cursor and the list unchanged, and an error only stops the
     * spinner and progress indicator.
     */
    private void loadMoreComment() {
        if (!TextUtils.isEmpty(timelineId)) {
            getDataLayer().getTimelineManager().moreCommentsRequest(lastCommentTime, 20, timelineId)
                    .compose(this.<List<TimelineComment>>bindToLifecycle())
                    .compose(SchedulersCompat.<List<TimelineComment>>applyIoSchedulers())
                    .subscribe(new Action1<List<TimelineComment>>() {
                        @Override
                        public void call(List<TimelineComment> timelineComments) {
                            listView.getSwipeToRefresh().setRefreshing(false);
                            if (timelineComments != null && timelineComments.size() > 0) {
                                lastCommentTime = timelineComments.get(timelineComments.size() - 1).getCtime();
                                commentAdapter.addAll(timelineComments);
                                linearLayoutManager.scrollToPosition(0);
                            }
                            listView.hideMoreProgress();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            listView.getSwipeToRefresh().setRefreshing(false);
                            listView.hideMoreProgress();
                        }
                    });
        }
    }

    /**
     * Sends the trimmed text, so "  hi " is posted as "hi" and input that is only whitespace sends
     * nothing. A loading dialog is shown from subscription start until completion or error.
     */
    private void commentButtonOnclick() {

        if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {

            getDataLayer().getTimelineManager().commentAction(timelineId, commentText.getText().toString().trim(), null)
                    .compose(this.<TimelineComment>bindToLifecycle())
                    .compose(SchedulersCompat.<TimelineComment>applyIoSchedulers())
                    .subscribe(new Subscriber<TimelineComment>() {
                        @Override
                        public void onStart() {
                            LoadingDialog.startLoading(getBaseActivity(), R.string.timeline_commenting);
                        }

                        @Override
                        public void onCompleted() {
                            LoadingDialog.stopLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.stopLoading();
                        }

                        @Override
                        public void onNext(TimelineComment timelineComment) {
                            // The returned comment is added and announced as inserted at the last
                            // position. The input is then cleared, which dims the button through
                            // the watcher, and the keyboard is hidden.
                            commentAdapter.add(timelineComment);
                            commentAdapter.notifyItemInserted(commentAdapter.getItemCount() - 1);
                            commentText.setText(null);
                            getBaseActivity().hideSoftInput(commentText);
                        }
                    });

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard whenever the view is torn down, so it does not stay open after this
        // screen goes away.
        getBaseActivity().hideSoftInput(commentText);
    }

}
