/*
 * Shows recommended users as tappable cards, each with a nickname and an avatar that opens that
 * user's profile screen. The avatar is animated when a GIF avatar URL is present. Callers fill the
 * list through clearList and addList, which change the backing list and send matching range
 * notifications so only the changed rows animate. Each bind loads the avatar with Glide into a
 * GifBiuProView and rewires the click handler for the bound user. It then resizes the avatar and
 * nickname area to the small or large cell size chosen at construction.
 */
package im.kuaipai.ui.adapter.explore;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendUser;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

public class VerifiedUserListAdapter extends GcRecyclerViewAdapter {

    private final Logger logger = Logger.getInstance(VerifiedUserListAdapter.class.getName());

    private BaseActivity mContext;
    private List<RecommendUser> mDataList = new ArrayList<>();
    /**
     * Chooses the cell size applied on every bind: true selects the 120x160 dp cell, false the
     * 150x200 dp cell.
     */
    private boolean mIsSmall = true;

    public static final int CELL_WIDTH = DisplayUtil.dip2px(150);
    public static final int CELL_HEIGHT = DisplayUtil.dip2px(200);

    public static final int CELL_SMALL_WIDTH = DisplayUtil.dip2px(120);
    public static final int CELL_SMALL_HEIGHT = DisplayUtil.dip2px(160);

    public VerifiedUserListAdapter(BaseActivity context) {
        this(context, true);
    }

    public VerifiedUserListAdapter(BaseActivity context, boolean isSmall) {
        super();
        this.mContext = context;
        // Ids are not declared stable, so getItemId returning the position does not let
        // RecyclerView track items across insertions or removals.
        this.setHasStableIds(false);
        this.mIsSmall = isSmall;
    }

    public void clearList() {
        // The count is read before clearing because after clear() the list is empty and the
        // removal notice would cover zero rows.
        int itemCount = mDataList.size();
        mDataList.clear();
        notifyItemRangeRemoved(0, itemCount);
    }

    public void addList(List<RecommendUser> dataList) {
        // A null list is ignored without notifying; an empty list inserts nothing and notifies a
        // zero-length range.
        if (dataList != null) {
            // New rows are appended after the existing ones; with 5 rows and 3 added, rows 5 to 7
            // are reported as inserted.
            int startPos = mDataList.size();
            mDataList.addAll(dataList);
            notifyItemRangeInserted(startPos, dataList.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_verified_user, parent, false);
        return new ViewHolder(view);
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            // A null entry skips all binding, leaving whatever the recycled holder showed before.
            final RecommendUser user = mDataList.get(position);
            if (user != null) {
                ((ViewHolder) holder).mNick.setText(user.getNick());

                String avatarUrl = "";
                // Prefers the GIF avatar URL and falls back to the static avatar when the GIF one
                // is null or empty.
                if (TextUtils.isEmpty(user.getGifAvatar())) {
                    avatarUrl = user.getAvatar();
                } else {
                    avatarUrl = user.getGifAvatar();
                }

                if (!TextUtils.isEmpty(avatarUrl)) {
                    ((ViewHolder) holder).mAvatar.clearStatus();
                    ((ViewHolder) holder).mAvatar.setSize(user.getFrames());
                    ((ViewHolder) holder).mAvatar.setRatio(user.getWidth(), user.getHeight());
                    ((ViewHolder) holder).mAvatar.setIsCutEdge(true);
                    // Integer.MIN_VALUE for both sides is Glide's original-size marker, so Glide
                    // does not scale to the view's bounds; PhotoUtil picks the URL variant from
                    // width, height and frame count.
                    Glide.with(mContext).load(PhotoUtil.getSmallPic(avatarUrl, user.getWidth(), user.getHeight(), user.getFrames()))
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(((ViewHolder) holder).mAvatar);
                } else {
                    ((ViewHolder) holder).mAvatar.clearStatus();
                    // With no avatar URL, any pending Glide request for this recycled view is
                    // cancelled and the image cleared, so an earlier user's avatar cannot appear
                    // or arrive late.
                    Glide.clear(((ViewHolder) holder).mAvatar);
                    ((ViewHolder) holder).mAvatar.setImageDrawable(null);
                }

                ((ViewHolder) holder).mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("uid", user.getUid());
                            // Passes the user's id under "uid" to ProfileActivity through
                            // BaseActivity's startActivity helper.
                            mContext.startActivity(ProfileActivity.class, bundle);
                        }
                    }
                });

                // Size is applied on each bind, replacing the large size set in the ViewHolder
                // constructor whenever mIsSmall is true.
                this.setViewHolderSize((ViewHolder) holder, mIsSmall);
            }
        }
    }

    private void setViewHolderSize(ViewHolder vh, boolean isSmall) {
        if (vh != null && vh.mAvatar != null) {
            // Both casts require the avatar and nickname layout to sit directly inside a
            // RelativeLayout in the item layout, or a ClassCastException is thrown.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.mAvatar.getLayoutParams();
            RelativeLayout.LayoutParams nickLayoutParams = (RelativeLayout.LayoutParams) vh.mNickLayout.getLayoutParams();
            if (isSmall) {
                rlp.width = CELL_SMALL_WIDTH;
                rlp.height = CELL_SMALL_HEIGHT;
                nickLayoutParams.width = CELL_SMALL_WIDTH;
                // The nickname area takes the cell width so the text lines up under the avatar,
                // while its height wraps the text.
                nickLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                rlp.width = CELL_WIDTH;
                rlp.height = CELL_HEIGHT;
                nickLayoutParams.width = CELL_WIDTH;
                nickLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            vh.mAvatar.setLayoutParams(rlp);
            vh.mNickLayout.setLayoutParams(nickLayoutParams);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private GifBiuProView mAvatar;
        private TextView mNick;
        private RelativeLayout mContainer;
        private RelativeLayout mNickLayout;

        public ViewHolder(View convertView) {
            super(convertView);
            mAvatar = (GifBiuProView) convertView.findViewById(R.id.user_avatar);
            mNick = (TextView) convertView.findViewById(R.id.user_nick);
            mContainer = (RelativeLayout) convertView.findViewById(R.id.item_container);
            mNickLayout = (RelativeLayout) convertView.findViewById(R.id.nick_layout);

            // Every new holder starts at the large size until setViewHolderSize runs on bind.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mAvatar.getLayoutParams();
            rlp.width = CELL_WIDTH;
            rlp.height = CELL_HEIGHT;
            mAvatar.setLayoutParams(rlp);
        }
    }
}
