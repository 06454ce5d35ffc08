/*
 * Builds a vertical list of recommendation tabs, each row holding a title and its own horizontal,
 * paged list of users. Binding seeds the nested adapter with the users already in the box, then
 * requests page 1 for that tab, which replaces them. Scrolling to the end of a row asks for the
 * next page. Paging state lives on each holder, so it moves with the view as it is recycled.
 * Network callbacks drop any response whose holder has been given a new nested adapter since the
 * request.
 */
package im.kuaipai.ui.adapter.explore;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendBox;
import com.belvinor.live.top.dto.rec.RecommendUser;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.ui.views.superrecyclerview.OnMoreListener;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

public class VerifiedTabListAdapter extends GcRecyclerViewAdapter {

    private BaseActivity mContext;

    /**
     * Positions map directly to this list; no header is counted.
     */
    private List<RecommendBox> mDataList = new ArrayList<>();

    private final Logger logger = Logger.getInstance(VerifiedTabListAdapter.class.getName());

    public VerifiedTabListAdapter(BaseActivity context) {
        mContext = context;
        setHasStableIds(false);
    }

    /**
     * The size is captured before clearing so the removal covers every old row.
     */
    public void clearList() {
        int size = mDataList.size();
        mDataList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Appends and reports the new rows starting at the old size.
     */
    public void addList(List<RecommendBox> list) {
        int size = mDataList.size();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_verified_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            RecommendBox recommendBox = mDataList.get(position);
            // A null box skips binding. Otherwise the tab name becomes the title.
            if (recommendBox != null) {
                ((ViewHolder) holder).mTitle.setText(recommendBox.getTab().getName());
                // Each bind creates a new horizontal layout manager and a new nested adapter, so a
                // recycled holder starts fresh. The first row passes false as the adapter's second
                // argument, and every other row passes true.
                LinearLayoutManager llm = new LinearLayoutManager(mContext);
                llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                ((ViewHolder) holder).mRecommendList.setLayoutManager(llm);
                ((ViewHolder) holder).setAdapter(new VerifiedUserListAdapter(mContext, position != 0));
                ((ViewHolder) holder).mPage = 1;
                ((ViewHolder) holder).mTab = recommendBox.getTab().getTab();
                ((ViewHolder) holder).mAdapter.addList(Arrays.asList(recommendBox.getUsers()));
                ((ViewHolder) holder).mRecommendList.setOnMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        // Reads the holder's tab and page when the scroll happens, not when the
                        // row was bound.
                        loadMoreList((ViewHolder) holder);
                    }
                });

                // Replaces the seeded users with a freshly fetched first page; the seed fills the
                // row until the response arrives.
                loadList((ViewHolder) holder);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ((ViewHolder) holder).mRecommendList.getLayoutParams();
                // The first row takes VerifiedUserListAdapter's taller cell height, and the other
                // rows take the smaller one.
                if (position == 0) {
                    llp.height = VerifiedUserListAdapter.CELL_HEIGHT;
                } else {
                    llp.height = VerifiedUserListAdapter.CELL_SMALL_HEIGHT;
                }

            }
        }
    }

    /**
     * Always asks for page 1 with 20 users per page. On success it clears the nested list, stops
     * the refresh indicator and adds the result.
     */
    private void loadList(final ViewHolder holder) {
        final VerifiedUserListAdapter adapter = holder.mAdapter;
        AppDataLayer.getInstance().getRecommendManager().recommendsRequest(holder.mTab, 1, 20).compose(SchedulersCompat.<List<RecommendUser>>applyIoSchedulers()).subscribe(new Action1<List<RecommendUser>>() {
            @Override
            public void call(List<RecommendUser> recommendUsers) {
                // Ignores the response if the holder has been rebound to a new adapter while the
                // request was in flight, so one tab's users never land in another row.
                if (holder.mAdapter != adapter) {
                    return;
                }
                // The list is cleared even when the response is empty, so an empty first page
                // leaves the row blank and mPage unchanged.
                holder.mAdapter.clearList();
                holder.mRecommendList.getSwipeToRefresh().setRefreshing(false);
                if (recommendUsers != null && recommendUsers.size() > 0) {
                    holder.mAdapter.addList(recommendUsers);
                    // After a non-empty page 1, the next request asks for page 2.
                    holder.mPage++;
                }
                holder.mRecommendList.hideMoreProgress();
            }
        }, new Action1<Throwable>() {
            // On failure only the indicators are hidden; the list and page stay as they were.
            @Override
            public void call(Throwable throwable) {
                holder.mRecommendList.getSwipeToRefresh().setRefreshing(false);
                holder.mRecommendList.hideMoreProgress();
            }
        });
    }

    /**
     * Requests the holder's current page. The page advances only on a non-empty result, so an
     * empty or failed response makes the next scroll ask for the same page again.
     */
    private void loadMoreList(final ViewHolder holder) {
        final VerifiedUserListAdapter adapter = holder.mAdapter;
        AppDataLayer.getInstance().getRecommendManager().recommendsRequest(holder.mTab, holder.mPage, 20).compose(SchedulersCompat.<List<RecommendUser>>applyIoSchedulers()).subscribe(new Action1<List<RecommendUser>>() {
            @Override
            public void call(List<RecommendUser> recommendUsers) {
                // Same stale-response check as in loadList.
                if (holder.mAdapter != adapter) {
                    return;
                }
                if (recommendUsers != null && recommendUsers.size() > 0) {
                    holder.mAdapter.addList(recommendUsers);
                    holder.mPage++;
                }
                holder.mRecommendList.hideMoreProgress();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                holder.mRecommendList.hideMoreProgress();
            }
        });
    }

    /**
     * Per-row paging state: mPage is the next page to fetch, mTab is the tab id sent with each
     * request, and mAdapter is the nested adapter installed by setAdapter.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private SuperRecyclerView mRecommendList;
        private int mPage;
        private int mTab;
        private VerifiedUserListAdapter mAdapter;

        public ViewHolder(View convertView) {
            super(convertView);
            mTitle = (TextView) convertView.findViewById(R.id.verify_title);
            mRecommendList = (SuperRecyclerView) convertView.findViewById(R.id.verify_recommend_list);
        }

        /**
         * Keeps the field and the list's adapter in step, because the stale-response checks
         * compare against mAdapter.
         */
        public void setAdapter(VerifiedUserListAdapter adapter) {
            this.mAdapter = adapter;
            mRecommendList.setAdapter(adapter);
        }
    }
}
