/*
 * Lists users in a RecyclerView with an optional header row taken from the inherited mHeadView.
 * When the header exists it takes position 0 with view type 2, and every user index is shifted by
 * one in counting, binding, inserting, removing and change notices. Without it, positions and list
 * indices are equal. Each user row shows avatar, nickname, signature and a follow button, and
 * opens ProfileActivity with the uid when tapped. followUser and unFollowUser flip the lowest
 * relation bit of the first matching user and refresh that row.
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
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FollowButton;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;
import im.kuaipai.util.BitsUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseUserAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private Logger logger = Logger.getInstance(BaseUserAdapter.class.getSimpleName());
    private BaseActivity mContext;
    private List<User> mUserList;

    public BaseUserAdapter(BaseActivity context) {
        mUserList = new ArrayList<>();
        mContext = context;
    }

    @Override
    public int getItemCount() {
        // Total rows are the users plus one for the header, so 3 users with a header give 4.
        int addHeadCount = 0;
        int itemCount;

        if (mHeadView != null) {
            addHeadCount = 1;
        }

        if (mUserList != null) {
            itemCount = mUserList.size();
        } else {
            itemCount = 0;
        }

        itemCount = itemCount + addHeadCount;
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;

            // Position 0 is the header, so user rows shift down by one: position 3 reads
            // mUserList.get(2).
            int userIndex = position;
            if (mHeadView != null) {
                userIndex = position - 1;
            }
            final User user = mUserList.get(userIndex);
            if (user != null) {
                vh.userAvatar.setUser(user);
                // An empty nick shows the null_name placeholder string instead of a blank line.
                vh.userNick.setText(TextUtils.isEmpty(user.getNick()) ? mContext.getString(R.string.null_name) : user.getNick());

                if (!TextUtils.isEmpty(user.getSignature())) {
                    vh.userSign.setText(user.getSignature());
                    vh.userSign.setVisibility(View.VISIBLE);
                } else {
                    vh.userSign.setVisibility(View.GONE);
                }

                vh.actionButton.setUser(user);

                // The listener keeps the bound user, so the tap opens the profile of the user
                // shown when the row was last bound.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("uid", user.getUid());
                            mContext.startActivity(ProfileActivity.class, bundle);
                        }
                    }
                });
            }
        } else if (mHeadView != null && position == 0) {
            // The header is stretched to the display width each time position 0 is bound.
            final ViewGroup.LayoutParams layoutParams = mHeadView.getLayoutParams();
            layoutParams.width = DisplayUtil.getDisplayWidth();
            mHeadView.setLayoutParams(layoutParams);
        }

    }

    public void addList(List<User> users) {
        int before;
        // Insertion starts after the header and the existing users: with a header and 5 users,
        // adding 3 notifies positions 6 to 8.
        if (mHeadView != null) {
            before = 1 + mUserList.size();
        } else {
            before = mUserList.size();
        }
        mUserList.addAll(users);

        notifyItemRangeInserted(before, users.size());
    }

    public void clearList() {
        int before = mUserList.size();
        mUserList.clear();
        // With a header, removal starts at 1 so the header row stays; 4 users then remove
        // positions 1 to 4.
        if (mHeadView == null) {
            notifyItemRangeRemoved(0, before);
        } else {
            notifyItemRangeRemoved(1, before);
        }
    }

    /**
     * Empties the list without telling the RecyclerView, so the caller must notify the adapter
     * before the list is laid out again.
     */
    public void clearListWithoutRefresh() {
        mUserList.clear();
    }

    public void followUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (int i = 0; i < mUserList.size(); i++) {
                User user = mUserList.get(i);
                // Only a user not yet following is changed; setting bit 1 turns relation 2 into 3,
                // and the loop stops at the first match.
                if (uid.equals(user.getUid()) && !BitsUtil.isFollowing(user.getRelation())) {
                    user.setRelation(user.getRelation() | 1);
                    int position;
                    if (mHeadView != null) {
                        position = i + 1;
                    } else {
                        position = i;
                    }
                    notifyItemChanged(position);
                    break;
                }
            }
        }
    }

    public void unFollowUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (int i = 0; i < mUserList.size(); i++) {
                User user = mUserList.get(i);
                if (user != null && user.getUid().equals(uid) && BitsUtil.isFollowing(user.getRelation())) {
                    // Clearing bit 1 turns relation 3 back into 2; users not following are
                    // skipped.
                    user.setRelation(user.getRelation() & (~1));
                    int position;
                    if (mHeadView != null) {
                        position = i + 1;
                    } else {
                        position = i;
                    }
                    notifyItemChanged(position);
                    break;
                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Type 2 marks the header row, and onCreateViewHolder checks for the same number, so both
        // must change together.
        if (position == 0) {
            if (mHeadView != null) {
                return 2;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 2) {
            holder = new GcRecyclerViewAdapter.HeadViewHolder(mHeadView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_candidate_list, parent, false);
            holder = new ViewHolder(view);
        }

        return holder;
    }


    /**
     * Returns the live list; callers that change it must notify the adapter themselves.
     */
    public List<User> getUserList() {
        return mUserList;
    }

    /**
     * Holds the views of one item_candidate_list row, looked up once per inflated row.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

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

}
