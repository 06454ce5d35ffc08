package im.kuaipai.ui.views.superrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.kuaipai.R;

/**
 * A RecyclerView inside a SwipeRefreshLayout, with a "more" progress at the bottom and an empty
 * text. Pull-to-refresh is enabled only while a refresh listener is set. Once the list holds more
 * items than it shows and the last visible item comes within the more-listener's threshold of the
 * end, the listener is asked for more and is not asked again until the adapter's data changes or
 * hideMoreProgress() is called. A header or a short page alone, as after the first layout while
 * the first page loads, does not ask.
 */
public class SuperRecyclerView extends FrameLayout {

    private static final int DEFAULT_ITEM_LEFT_TO_LOAD_MORE = 10;

    private RecyclerView mRecycler;
    private SwipeRefreshLayout mPtrLayout;
    private ProgressBar mMoreProgress;
    private TextView mEmpty;

    private OnMoreListener mOnMoreListener;
    private int mItemLeftToLoadMore = DEFAULT_ITEM_LEFT_TO_LOAD_MORE;
    private boolean isLoadingMore;
    private RecyclerView.OnScrollListener mExternalScrollListener;

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            update();
        }
    };

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        mPtrLayout = new SwipeRefreshLayout(getContext());
        mPtrLayout.setEnabled(false);
        mPtrLayout.setColorSchemeColors(getResources().getColor(R.color.base_cyan));
        mRecycler = new RecyclerView(getContext());
        mPtrLayout.addView(mRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mPtrLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mEmpty = new TextView(getContext());
        mEmpty.setTextColor(getResources().getColor(R.color.base_dark_gray));
        mEmpty.setGravity(Gravity.CENTER);
        mEmpty.setVisibility(View.GONE);
        addView(mEmpty, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mMoreProgress = new ProgressBar(getContext());
        mMoreProgress.setVisibility(View.GONE);
        addView(mMoreProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    private void checkLoadMore() {
        RecyclerView.Adapter adapter = mRecycler.getAdapter();
        RecyclerView.LayoutManager layoutManager = mRecycler.getLayoutManager();
        if (mOnMoreListener == null || isLoadingMore || adapter == null || layoutManager == null) {
            return;
        }
        int total = adapter.getItemCount();
        int lastVisible;
        if (layoutManager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else {
            View last = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
            lastVisible = last == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(last);
        }
        // E.g. 20 items with a threshold of 2: asks once item 18 (the 19th) is visible.
        if (total > layoutManager.getChildCount() && lastVisible != RecyclerView.NO_POSITION && total - 1 - lastVisible <= mItemLeftToLoadMore) {
            isLoadingMore = true;
            mMoreProgress.setVisibility(View.VISIBLE);
            mOnMoreListener.onMoreAsked(total, mItemLeftToLoadMore, lastVisible);
        }
    }

    private void update() {
        isLoadingMore = false;
        mMoreProgress.setVisibility(View.GONE);
        mPtrLayout.setRefreshing(false);
        RecyclerView.Adapter adapter = mRecycler.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        mEmpty.setVisibility(empty && mEmpty.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    public RecyclerView getRecyclerView() {
        return mRecycler;
    }

    public SwipeRefreshLayout getSwipeToRefresh() {
        return mPtrLayout;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = mRecycler.getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        mRecycler.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        isLoadingMore = false;
        mMoreProgress.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecycler.getAdapter();
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        mRecycler.setLayoutManager(manager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        mRecycler.addItemDecoration(decoration);
    }

    public void removeItemDecoration(RecyclerView.ItemDecoration decoration) {
        mRecycler.removeItemDecoration(decoration);
    }

    public void setEmptyText(String text) {
        mEmpty.setText(text);
    }

    public void setEmptyText(int resId) {
        mEmpty.setText(resId);
    }

    /**
     * Asks for more when the last visible item is within the default threshold of 10 of the end.
     */
    public void setOnMoreListener(OnMoreListener listener) {
        setupMoreListener(listener, DEFAULT_ITEM_LEFT_TO_LOAD_MORE);
    }

    public void setupMoreListener(OnMoreListener listener, int max) {
        mOnMoreListener = listener;
        mItemLeftToLoadMore = max;
    }

    public void removeMoreListener() {
        mOnMoreListener = null;
    }

    /**
     * Hides the more progress and allows the next ask, also when the page brought no data.
     */
    public void hideMoreProgress() {
        isLoadingMore = false;
        mMoreProgress.setVisibility(View.GONE);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mPtrLayout.setEnabled(listener != null);
        mPtrLayout.setOnRefreshListener(listener);
    }

    /**
     * Replaces the scroll listener set before, if any; the load-more check keeps running.
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (mExternalScrollListener != null) {
            mRecycler.removeOnScrollListener(mExternalScrollListener);
        }
        mExternalScrollListener = listener;
        if (listener != null) {
            mRecycler.addOnScrollListener(listener);
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        mRecycler.smoothScrollBy(dx, dy);
    }
}
