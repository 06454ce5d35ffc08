/*
 * Lists fans sorted by the pinyin of their nicknames, each row showing an avatar and a checkbox
 * labelled with the nick, and builds letter sections for an index. Each user is wrapped in a Fan
 * that holds a checked flag and the pinyin computed once on creation. addList re-sorts the whole
 * list, so rows can move and item ids are not stable. Ticking or unticking a checkbox updates the
 * Fan and posts an InviteFriend event on the default EventBus with the user and the new state.
 */
package im.kuaipai.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.PinYin;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.superrecyclerview.GcRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 粉丝列表适配器
 */
public class HPFansAdapter extends GcRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private BaseActivity mBaseActivity;
    /**
     * Kept sorted by mFanComparator after every addList; getSections depends on that order.
     */
    private List<Fan> mDataList = new ArrayList<Fan>();

    public HPFansAdapter(BaseActivity activity) {
        this.mBaseActivity = activity;
        // Ids are not stable because getItemId returns the position, which changes whenever the
        // list is re-sorted.
        this.setHasStableIds(false);
    }

    public void clearList() {
        // The count is read before clearing so the removed range covers every old row: 5 fans give
        // rows 0 to 4 removed.
        int count = mDataList.size();
        mDataList.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void addList(List<User> userList) {
        // Same as calling addList with needReOrder set to true.
        addList(userList, true);
    }

    public void addList(List<User> userList, boolean needReOrder) {
        int oldDataSize = mDataList.size();
        for (User u : userList) {
            mDataList.add(new Fan(u));
        }
        // Old and new fans are sorted together, so new fans can land between existing rows, and
        // the full refresh redraws them all. Collections.sort is stable, so fans with equal pinyin
        // keep the order in which they were added.
        Collections.sort(mDataList, mFanComparator);

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hp_fans, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }


    /**
     * Orders fans by pinyin ignoring case, with null fans and fans without pinyin ahead of the
     * rest. For example, "" comes before "an", and "Bai" before "chen".
     */
    private Comparator<Fan> mFanComparator = new Comparator<Fan>() {
        @Override
        public int compare(Fan lhs, Fan rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs != null && rhs != null) {
                // Two fans without pinyin compare equal.
                if (TextUtils.isEmpty(lhs.getMappedPinYinName()) && TextUtils.isEmpty(rhs.getMappedPinYinName())) {
                    return 0;
                } else if (!TextUtils.isEmpty(lhs.getMappedPinYinName()) && !TextUtils.isEmpty(rhs.getMappedPinYinName())) {
                    return lhs.getMappedPinYinName().compareToIgnoreCase(rhs.getMappedPinYinName());
                } else if(TextUtils.isEmpty(lhs.getMappedPinYinName())) {
                    return -1;
                } else if (TextUtils.isEmpty(rhs.getMappedPinYinName())) {
                    return 1;
                }
            }
            // Reached when exactly one side is null; the null fan sorts first.
            if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Builds one index section per first letter and relies on the list being sorted: a letter is
     * added only when it sorts after the last one, so each section points at the first fan with
     * that letter. Fans without pinyin get no section. Returns an empty array when there are no
     * fans, so the section list can be cleared with it.
     */
    public SectionAdapter.Section[] getSections() {
        // Empty array by default, returned unchanged when there are no fans.
        SectionAdapter.Section[] res = new SectionAdapter.Section[0];
        if (mDataList != null && mDataList.size() != 0) {
            List<SectionAdapter.Section> sectionList = new ArrayList<SectionAdapter.Section>();
            for (int i = 0; i < mDataList.size(); i++) {
                if (sectionList.size() == 0)  {
                    SectionAdapter.Section s = fanToSection(mDataList.get(i), i);
                    if (s != null) {
                        if (!TextUtils.isEmpty(s.title)) {
                            sectionList.add(s);
                        }
                    }
                } else {
                    SectionAdapter.Section s = fanToSection(mDataList.get(i), i);
                    if (s != null) {
                        if (!TextUtils.isEmpty(s.title)) {
                            // Example: pinyins "", "an", "bai", "bo", "chen" at positions 0 to 4
                            // give A at 1, B at 2 and C at 4; "bo" is dropped because B does not
                            // come after B.
                            if (s.title.toString()
                                    .compareToIgnoreCase(sectionList.get(sectionList.size() -1).title.toString()) > 0) {
                                sectionList.add(s);
                            }
                        }
                    }
                }
            }
            res = sectionList.toArray(new SectionAdapter.Section[sectionList.size()]);
        }
        return res;
    }

    private SectionAdapter.Section fanToSection(Fan fan, int pos) {
        SectionAdapter.Section res = null;
        if (fan != null) {
            String py = fan.getMappedPinYinName();
            if (!TextUtils.isEmpty(py)) {
                // The title is the first pinyin character in upper case, so "zhang" gives "Z"; pos
                // is the row the section points to.
                res = new SectionAdapter.Section(pos, String.valueOf(py.toUpperCase().charAt(0)));
            }
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ignores holders of other types and positions outside the list.
        if (holder instanceof ViewHolder && position >= 0 && position < mDataList.size()) {
            final Fan fan = mDataList.get(position);
            if (fan != null) {
                final User user = fan.getUser();
                if (mBaseActivity != null) {
                    ((ViewHolder)holder).mCheckBox.setText( TextUtils.isEmpty(user.getNick()) ?
                            mBaseActivity.getString(R.string.null_name) : user.getNick());
                }
                ((ViewHolder)holder).mAvatar.setUser(user);
                // The avatar is set to a square of the width_normal dimension on each bind.
                RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(mBaseActivity.getResources().getDimensionPixelSize(R.dimen.width_normal),
                        mBaseActivity.getResources().getDimensionPixelSize(R.dimen.width_normal));
                ((ViewHolder)holder).mAvatar.setAvatarLayoutParams(vlp);
                ((ViewHolder) holder).mCheckBox.setOnCheckedChangeListener(null);
                ((ViewHolder) holder).mCheckBox.setChecked(fan.isChecked());
                ((ViewHolder) holder).mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The state is stored on the Fan, so it survives recycling and re-sorting.
                        fan.check(isChecked);
                        if (isChecked) {
                            EventBus.getDefault().post(new HiPartyEvent.InviteFriend(user, true));
                        } else {
                            EventBus.getDefault().post(new HiPartyEvent.InviteFriend(user, false));
                        }
                    }
                });
            }
        }
    }

    /**
     * The checkbox also serves as the nick label.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox mCheckBox;
        private AvatarBiuView mAvatar;

        public ViewHolder(View v) {
            super(v);
            mAvatar   = (AvatarBiuView)v.findViewById(R.id.item_avatar);
            mCheckBox = (CheckBox)v.findViewById(R.id.item_radio_button);
        }
    }

    /**
     * Not static, so the constructor can pass the adapter's activity to PinYin.
     */
    private class Fan {

        private User mUser;
        private boolean mChecked;
        private String mMappedPinYinName;

        public Fan(User user) {
            this.mUser = user;
            if (user != null) {
                // Computed once per fan. A null user or an empty result sorts the fan to the front
                // and gives it no section.
                mMappedPinYinName = PinYin.getInstance().transferCNToPinyin(mBaseActivity, user.getNick());
            }
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void check(boolean check) {
            this.mChecked = check;
        }

        public User getUser() {
            return mUser;
        }

        public String getMappedPinYinName() {
            return mMappedPinYinName;
        }
    }
}
