/*
 * Backs a pick list of users for mentioning, holding the full set in users, the visible subset in
 * filteredUsers and the picked ones in choosedUsers. Data arrives through initList or
 * syncFollowing. search and the optional FilterProvider each replace filteredUsers with a new list
 * drawn from users, and whichever ran last decides what is shown. Tapping a row toggles it in
 * choosedUsers, asks the OnItemClickListener's isOverLength before adding, and reports the nick
 * back through onItemClick.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.core.RelationManager;
import im.kuaipai.model.User;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class AtUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows actually shown; binding positions index this list, never users.
     */
    private List<User> filteredUsers = new ArrayList<>();
    /**
     * Picked users, matched with contains/equals on User objects rather than by position, so picks
     * survive searches and filtering.
     */
    private List<User> choosedUsers = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    private Context context;
    private OnItemClickListener onItemClickListener;
    private RelationManager relationManager;
    private FilterProvider filter;

    public AtUserListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces both lists with copies of the new data, undoing any search or filter; null or empty
     * input leaves both empty, and choosedUsers is not touched.
     */
    public void initList(List<User> list){
        users.clear();
        filteredUsers.clear();
        if (list != null && list.size() > 0){
            users.addAll(list);
            filteredUsers.addAll(list);
        }

        notifyDataSetChanged();
    }
    public void clearList(){
        filteredUsers.clear();
        users.clear();
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive prefix match on the nick over the full users list, not the current filter
     * result: for "to", nicks "Tom" and "TONY" match but "Otto" does not, and users with an empty
     * nick never match.
     */
    public void search(String keyWords) {
        if (users == null && users.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(keyWords)) {
            // 复制一份，避免与users共用同一个列表
            filteredUsers = new ArrayList<User>(users);
            notifyDataSetChanged();
        } else {
            List<User> resultList = new ArrayList<User>();
            for (User user : users) {
                if (!TextUtils.isEmpty(user.getNick()) && user.getNick().toLowerCase().startsWith(keyWords.toLowerCase())) {
                    resultList.add(user);
                }
            }
            // 通知数据变化
            filteredUsers = resultList;
            notifyDataSetChanged();
        }
    }

    public void setRelationManager(RelationManager relationManager) {
        this.relationManager = relationManager;
    }

    /**
     * The provider then decides the rows shown, and tells the adapter when its criteria change.
     */
    public void setFilter(FilterProvider filter) {
        this.filter = filter;
        // Every later change reported by the provider reruns applyFilter; setting the provider
        // does not filter at once, and a null provider throws here.
        filter.setOnFilterChangedListener(new OnFilterChangedListener() {
            @Override
            public void onFilterChanged() {
                applyFilter();
            }
        });
    }

    /**
     * Runs the provider over the full users list and copies its result, so filteredUsers never
     * becomes the same list as users; with no provider all users show, and a null result shows
     * none.
     */
    private void applyFilter() {
        List<User> result = filter != null ? filter.filter(users) : users;
        filteredUsers = result != null ? new ArrayList<User>(result) : new ArrayList<User>();
        notifyDataSetChanged();
    }

    /**
     * Loads the stored followings from the relation manager into the list; the callback may be null.
     */
    public void syncFollowing(final BaseManager.CallBack<List<User>> callBack) {
        // relationManager is used without a check, so setRelationManager must be called first.
        relationManager.getFollowings().compose(SchedulersCompat.<List<User>>applyIoSchedulers())
                .subscribe(new Action1<List<User>>() {
                    @Override
                    public void call(List<User> list) {
                        // initList shows every user, then applyFilter narrows the list again, so
                        // the provider's criteria still hold after the reload.
                        initList(list);
                        applyFilter();
                        if (callBack != null) {
                            callBack.onSuccess(list);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (callBack != null) {
                            // Failures are reported with code -1 and the throwable's message, and
                            // the shown list stays as it was.
                            callBack.onFailed(-1, throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up at the next bind.
     */
    public List<User> getChoosedUsers() {
        return choosedUsers;
    }

    /**
     * Each entry is compared after dropping its final character, so "Tom!" matches a user whose
     * nick is "Tom"; empty entries are skipped and a user already picked is not added twice.
     */
    public void setChoosedUsers(List<String> userNicks) {
        for (String nick: userNicks) {
            for (User user: users){
                if(nick.length() > 0 && nick.substring(0, nick.length() - 1).equals(user.getNick()) && !choosedUsers.contains(user)){
                    choosedUsers.add(user);
                }
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_at_user_list, parent, false);
        return new AtUserHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AtUserHolder) {
            final User user = filteredUsers.get(position);
            if (user != null) {
                final AtUserHolder atUserHolder = (AtUserHolder)holder;
                // The icon reflects choosedUsers at bind time; the click handler below changes it
                // directly instead of rebinding the row.
                if (choosedUsers.contains(user)) {
                    atUserHolder.chooseIcon.setImageResource(R.drawable.user_check);
                } else {
                    atUserHolder.chooseIcon.setImageResource(R.drawable.user_choose);
                }
                atUserHolder.avatar.setDbUser(user);
                atUserHolder.nick.setText(user.getNick());

                atUserHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (choosedUsers.contains(user)) {
                            choosedUsers.remove(user);
                            atUserHolder.chooseIcon.setImageResource(R.drawable.user_choose);
                        } else {
                            // A new pick is refused with a toast when the listener's isOverLength
                            // returns false; with no listener, picks are unlimited, and removing a
                            // pick is never checked.
                            if (onItemClickListener != null && !onItemClickListener.isOverLength(user.getNick())) {
                                ToastUtil.showToast(R.string.at_user_max_tips);
                                return;
                            }
                            choosedUsers.add(user);
                            atUserHolder.chooseIcon.setImageResource(R.drawable.user_check);
                        }

                        // onItemClick follows both adding and removing, but not a refused pick,
                        // which has already returned.
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(v, user.getNick());
                        }
                    }
                });
            }
        }
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private class AtUserHolder extends RecyclerView.ViewHolder {
        ImageView chooseIcon;
        AvatarBiuView avatar;
        TextView nick;
        View view;

        public AtUserHolder(View itemView) {
            super(itemView);
            chooseIcon = (ImageView) itemView.findViewById(R.id.choose_icon);
            avatar = (AvatarBiuView) itemView.findViewById(R.id.user_avatar);
            nick = (TextView) itemView.findViewById(R.id.user_nick);
            view = itemView;
        }
    }

    /**
     * Supplies the shown subset from the full user list and calls back through
     * OnFilterChangedListener when its criteria change.
     */
    public interface FilterProvider {
        List<User> filter(List<User> source);

        void setOnFilterChangedListener(OnFilterChangedListener listener);
    }

    public interface OnFilterChangedListener {
        void onFilterChanged();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, final String nick);
        public boolean isOverLength(final String nick);
    }
}
