/*
 * Shows a list of recommended users in a RecyclerView, one row per entry with avatar, nick, an
 * optional signature and a follow button, and opens the profile page with the user's uid when a
 * row is tapped. The adapter owns the list. addList and clearList change it and send range
 * notifications, while followUser and unFollowUser flip the lowest relation bit on the first
 * matching entry and redraw. Rows are tied to positions, since item ids are the positions and
 * stable ids are off.
 */
package im.kuaipai.ui.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FollowButton;
import im.kuaipai.util.BitsUtil;

import java.util.ArrayList;
import java.util.List;

public class CandidateViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Logger logger = Logger.getInstance(CandidateViewAdapter.class.getSimpleName());
    private BaseActivity mContext;

    public CandidateViewAdapter(BaseActivity context) {
        mContext = context;
        setHasStableIds(false);
    }

    private List<RecommendUser> mUserList = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_candidate_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which matches setHasStableIds(false) in the constructor; an id
        // says nothing about which user a row shows once the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder vh = (ViewHolder) holder;
            // Entries are RecommendUser but are bound as User. A null entry hides the row and
            // drops its click target before returning early.
            final User user = mUserList.get(position);
            if (user == null) {
                vh.itemView.setVisibility(View.INVISIBLE);
                vh.itemView.setOnClickListener(null);
                return;
            }
            vh.itemView.setVisibility(View.VISIBLE);

            vh.userAvatar.setUser(user);
            vh.userNick.setText(user.getNick());
            // An empty or null signature collapses the line with GONE so the row shrinks; because
            // holders are recycled, the VISIBLE branch has to restore the line for rows that have
            // one.
            if (!TextUtils.isEmpty(user.getSignature())) {
                vh.userSign.setText(user.getSignature());
                vh.userSign.setVisibility(View.VISIBLE);
            } else {
                vh.userSign.setVisibility(View.GONE);
            }
            vh.actionButton.setUser(user);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        Bundle args = new Bundle();
                        args.putString("uid", user.getUid());
                        mContext.startActivity(ProfileActivity.class, args);
                    }
                }
            });
        }
    }

    public void addList(List<RecommendUser> list) {
        // The old size is the first inserted position: with 10 rows and 5 new ones, the
        // RecyclerView is told about positions 10 to 14.
        int size = mUserList.size();
        mUserList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    public void clearList() {
        int size = mUserList.size();
        mUserList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Empties the list without telling the RecyclerView, so getItemCount drops to zero while the
     * view still holds the old rows; the caller has to send a notification before the next layout.
     */
    public void clearListWithoutRefresh() {
        mUserList.clear();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        AvatarBiuView userAvatar;
        TextView userNick;
        TextView notifyTime;
        TextView userSign;
        FollowButton actionButton;

        public ViewHolder(View itemView) {
            super(itemView);
            userAvatar = (AvatarBiuView) itemView.findViewById(R.id.user_avatar);
            userNick = (TextView) itemView.findViewById(R.id.user_nick);
            notifyTime = (TextView) itemView.findViewById(R.id.notify_time);
            userSign = (TextView) itemView.findViewById(R.id.user_sign);

            actionButton = (FollowButton) itemView.findViewById(R.id.action_button);
        }
    }

    public void followUser(String uid) {
        if (TextUtils.isEmpty(uid)){
            return;
        }

        // Stops at the first entry with this uid that is not yet following, so relation 2 becomes
        // 2 | 1 = 3. notifyDataSetChanged then rebinds every row, which refreshes the follow
        // button.
        for(User user: mUserList) {
            if (user != null && uid.equals(user.getUid()) && !BitsUtil.isFollowing(user.getRelation())) {
                user.setRelation(user.getRelation() | 0x01 );
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void unFollowUser(String uid) {
        if (TextUtils.isEmpty(uid)){
            return;
        }

        for(User user: mUserList) {
            // Mirrors followUser: only an entry that is currently following is changed, by
            // clearing the lowest bit, so relation 3 becomes 3 & ~1 = 2.
            if (user!= null && user.getUid().equals(uid) && BitsUtil.isFollowing(user.getRelation())) {
                user.setRelation(user.getRelation() & ~0x1);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so edits made through it reach the rows without
     * any notification.
     */
    public List<RecommendUser> getUserList(){
        return mUserList;
    }
}
