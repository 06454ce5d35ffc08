/*
 * Shows a flat list of users with no header row, built from item_candidate_list: avatar, nickname
 * or a placeholder name, the signature when present, and a follow button. Tapping a row opens
 * ProfileActivity with the user's uid. addAll appends with a range insert, and clear empties the
 * list and redraws it. followUser and unFollowUser set or clear the lowest relation bit of the
 * first matching user and refresh only that row.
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
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FollowButton;
import im.kuaipai.util.BitsUtil;

import java.util.ArrayList;
import java.util.List;

public class CandidateListAdapter extends RecyclerView.Adapter<CandidateListAdapter.ViewHolder> {
    protected static final Logger logger = Logger.getInstance(CandidateListAdapter.class.getName());
    private List<User> userList = new ArrayList<>();
    private BaseActivity activity;

    public CandidateListAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Inflates with the activity as context and attaches nothing, leaving that to the
       // RecyclerView.
       View view = LayoutInflater.from(activity).inflate(R.layout.item_candidate_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final User user = userList.get(position);

        // Null entries are skipped, so their rows keep whatever a recycled holder showed before.
        if (user != null) {
            viewHolder.userAvatar.setUser(user);
            viewHolder.userNick.setText(TextUtils.isEmpty(user.getNick()) ? activity.getString(R.string.null_name) : user.getNick());

            if (TextUtils.isEmpty(user.getSignature())) {
                viewHolder.userSign.setVisibility(View.GONE);
            } else {
                viewHolder.userSign.setText(user.getSignature());
                viewHolder.userSign.setVisibility(View.VISIBLE);
            }

            viewHolder.actionButton.setUser(user);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", user.getUid());
                    activity.startActivity(ProfileActivity.class, bundle);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Null input is ignored; otherwise the new rows are announced from the old size, so 4 existing
     * rows plus 2 new ones notify positions 4 and 5.
     */
    public void addAll(List<User> users) {
        if (users != null) {
            int before = userList.size();
            userList.addAll(users);
            notifyItemRangeInserted(before, users.size());
        }
    }

    public void clear() {
        userList.clear();
        notifyDataSetChanged();
    }

    public void followUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (User user : userList) {
                // Skips users already following; setting bit 1 turns relation 0 into 1, and with
                // no header the list index from indexOf is the row position.
                if (user != null && uid.equals(user.getUid()) && !BitsUtil.isFollowing(user.getRelation())) {
                    user.setRelation(user.getRelation()|1);
                    int position = userList.indexOf(user);
                    notifyItemChanged(position);
                    break;
                }
            }
        }
    }

    public void unFollowUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (User user : userList) {
                if (user != null && user.getUid().equals(uid) && BitsUtil.isFollowing(user.getRelation())) {
                    // Clearing bit 1 turns relation 1 back into 0; only the first matching user
                    // that is following changes.
                    user.setRelation(user.getRelation() & (~1));
                    int position = userList.indexOf(user);
                    notifyItemChanged(position);
                    break;
                }
            }
        }
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<User> getUserList() {
        return userList;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public AvatarBiuView userAvatar;
        public TextView userNick;
        public TextView notifyTime;
        public TextView userSign;
        public FollowButton actionButton;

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
