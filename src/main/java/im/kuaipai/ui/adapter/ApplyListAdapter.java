/*
 * Shows pending party join applications in a RecyclerView, one row per PartyApply with avatar,
 * nickname, a sign line and accept/reject buttons. Rows are appended through addDataList. A row
 * leaves the list only when the PartyManager accept or reject request reports success. The row is
 * then removed by identity and an ApplyOrRejectEvent goes out on the default EventBus, plus an
 * ApplyListEmptyEvent when the last row goes. The partyId given to the constructor is sent with
 * every request and every ApplyOrRejectEvent.
 */
package im.kuaipai.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyApply;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.manager.PartyManager;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.util.BitsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请列表的adapter
 */

public class ApplyListAdapter extends RecyclerView.Adapter {
    /**
     * Backing rows in display order; binding reads this list and the request callbacks edit it, so
     * positions shift after each removal.
     */
    private List<PartyApply> dataList = new ArrayList<>();
    private String partyId;

    public ApplyListAdapter(String partyId) {
        this.partyId = partyId;
    }

    /**
     * Appends after the existing rows and redraws the whole list; a null argument throws from
     * addAll.
     */
    public void addDataList(List<PartyApply> data) {
        int start = this.dataList.size();
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Returns the ctime of the first row, or 0 when the list is empty, so callers get a fixed
     * value before any data arrives.
     */
    public long getFirstTimeStamp(){
        return dataList.size() > 0 ?  dataList.get(0).getCtime() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apply_list, parent, false);
        return new ApplyHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PartyApply partyApply = dataList.get(position);
        bindData((ApplyHolder)holder, partyApply);
    }

    /**
     * Fills one row from its application and wires both buttons to requests that capture this
     * PartyApply object rather than the row position.
     */
    private void bindData(final ApplyHolder holder, final PartyApply partyApply) {
        // The avatar is set before the null check, so a row without a user still passes null to
        // setUser.
        holder.avatar.setUser(partyApply.getUser());
        // Holders are recycled and keep the previous row's text and listeners, so the null-user
        // case clears them before returning.
        if (partyApply.getUser() == null) {
            holder.nick.setText("");
            holder.sign.setVisibility(View.GONE);
            holder.reject.setOnClickListener(null);
            holder.accept.setOnClickListener(null);
            return;
        }
        holder.nick.setText(partyApply.getUser().getNick());
        // Celebrities show their auth info when present and fall back to the signature; everyone
        // else shows only the signature; when the chosen text is empty the line is hidden.
        if (BitsUtil.isCelebrity(partyApply.getUser().getFlagBits())) {
            if (TextUtils.isEmpty(partyApply.getUser().getAuthInfo())) {
                if (TextUtils.isEmpty(partyApply.getUser().getSignature())) {
                    holder.sign.setVisibility(View.GONE);
                } else {
                    holder.sign.setText(partyApply.getUser().getSignature());
                    holder.sign.setVisibility(View.VISIBLE);
                }
            } else {
                holder.sign.setText(partyApply.getUser().getAuthInfo());
                holder.sign.setVisibility(View.VISIBLE);
            }
        } else {
            if (TextUtils.isEmpty(partyApply.getUser().getSignature())) {
                holder.sign.setVisibility(View.GONE);
            } else {
                holder.sign.setText(partyApply.getUser().getSignature());
                holder.sign.setVisibility(View.VISIBLE);
            }
        }
        // Both requests need the applicant's uid, so a row without one has its button
        // listeners cleared.
        if(partyApply.getUser() == null || TextUtils.isEmpty(partyApply.getUser().getUid())){
            holder.reject.setOnClickListener(null);
            holder.accept.setOnClickListener(null);
            return;
        }

        // Reject and accept run the same success path and differ only in the PartyManager call.
        holder.reject.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拒绝
                PartyManager.getInstance().rejectApply(partyId, partyApply.getUser().getUid(),
                        new BaseManager.CallBack<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                if (result) {
                                    // 发送拒绝消息
                                    EventBus.getDefault().post(new PartyEvent.ApplyOrRejectEvent(partyApply.getUser().getUid(), partyId));
                                    // The position is looked up again rather than taken from
                                    // binding, since earlier removals may have moved this row; -1
                                    // means it is already gone, for example after a second success
                                    // for the same row, and then nothing else changes.
                                    int index = dataList.indexOf(partyApply);
                                    if (index >= 0) {
                                        dataList.remove(index);
                                        // The empty-list event is posted before notifyItemRemoved,
                                        // so listeners see it while the removal is still being
                                        // announced.
                                        if (dataList.size() == 0) {
                                            // 如果是最后一个，则发出消息让页面显示空白页面
                                            EventBus.getDefault().post(new PartyEvent.ApplyListEmptyEvent());
                                        }
                                        notifyItemRemoved(index);
                                    }
                                }
                            }
                        });
            }
        }));
        holder.accept.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确认申请
                PartyManager.getInstance().acceptApply(partyId, partyApply.getUser().getUid(),
                        new BaseManager.CallBack<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                if (result) {
                                    // 发送申请消息
                                    EventBus.getDefault().post(new PartyEvent.ApplyOrRejectEvent(partyApply.getUser().getUid(), partyId));
                                    // Same removal steps as reject: find the current index, drop
                                    // the row, signal an empty list if it was the last, then
                                    // notify the removed position.
                                    int index = dataList.indexOf(partyApply);
                                    if (index >= 0) {
                                        dataList.remove(index);
                                        if (dataList.size() == 0) {
                                            // 如果是最后一个，则发出消息让页面显示空白页面
                                            EventBus.getDefault().post(new PartyEvent.ApplyListEmptyEvent());
                                        }
                                        notifyItemRemoved(index);
                                    }
                                }
                            }
                        });
            }
        }));
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Caches the row's views, looked up once per inflated item_apply_list layout.
     */
    private static class ApplyHolder extends RecyclerView.ViewHolder {
        private TextView nick;
        private TextView sign;
        private AvatarBiuView avatar;
        private RoundTextView reject;
        private RoundTextView accept;

        public ApplyHolder(View itemView) {
            super(itemView);
            nick = (TextView) itemView.findViewById(R.id.user_nick);
            sign = (TextView) itemView.findViewById(R.id.user_sign);
            avatar = (AvatarBiuView) itemView.findViewById(R.id.user_avatar);
            reject = (RoundTextView) itemView.findViewById(R.id.reject_btn);
            accept = (RoundTextView) itemView.findViewById(R.id.accept_btn);
        }
    }
}
