/*
 * Shows parties in a three-column grid of cut-edge animated cover cells, each with the party name,
 * picture count and a private marker. Rows are managed through addList, clearList and setDataAt,
 * and find maps a party id to its row. Tapping a cover opens the party detail screen.
 * Long-pressing it shows the dialog from PartyFinishDialogHelper, whose callback either sets the
 * party's status from 1 to 0 and rebinds it or removes the party from the list, depending on owner
 * and status.
 */
package im.kuaipai.ui.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.helper.PartyFinishDialogHelper;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.HiPartyDetailActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class MyHiPartyListAdapter extends RecyclerView.Adapter<MyHiPartyListAdapter.ViewHolder> {
    private BaseActivity mBaseActivity;
    /**
     * Cell sizes are computed once, when the class loads, from the display width: a third of the
     * width wide and four ninths tall, so a 1080-pixel display gives 360 by 480.
     */
    private final static int CELL_HEIGHT = DisplayUtil.getDisplayWidth() * 4 / 9;
    private final static int CELL_WIDTH = DisplayUtil.getDisplayWidth() / 3;// 3列显示
    private LayoutInflater mLayoutInflater;

    public MyHiPartyListAdapter(BaseActivity baseActivity) {
        this.mBaseActivity = baseActivity;
        mLayoutInflater = LayoutInflater.from(baseActivity);
    }

    /**
     * Backing list whose indices are the row positions.
     */
    private List<PartyDetail> mDataList = new ArrayList<>();

    /**
     * Appends at the old end, so 9 rows plus 3 new ones notifies an insert of 3 at position 9.
     */
    public void addList(List<PartyDetail> list) {
        int size = getItemCount();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    public void clearList() {
        // The size is captured before clearing so the removed range covers every old row.
        int size = getItemCount();
        mDataList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Linear search by party id that returns the first matching index, or -1 for an empty id or no
     * match.
     */
    public int find(String partyId) {
        if (!TextUtils.isEmpty(partyId) && mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (partyId.equals(mDataList.get(i).getPartyId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces one party in place; positions outside 0 to size-1 are ignored.
     */
    public void setDataAt(int position, PartyDetail party) {
        if (mDataList != null && position < mDataList.size() && position >= 0) {
            mDataList.set(position, party);
            notifyItemChanged(position);
        }

    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public MyHiPartyListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_my_hiparty_list, parent, false);
        return new ViewHolder(view);
    }

    private final Action1<Boolean> finishAction = new Action1<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {
        }
    };

    @Override
    public void onBindViewHolder(final MyHiPartyListAdapter.ViewHolder holder, int position) {
        if (position >= 0 && position < mDataList.size()) {
            final PartyDetail party = mDataList.get(position);
            if (party != null) {
                holder.mCover.clearStatus();
                // The frame count and ratio come from the party's cover size, and the image is the
                // small variant from PhotoUtil.getSmallPic, loaded at Glide's original-size value.
                holder.mCover.setSize(party.getCFrames());
                holder.mCover.setRatio(party.getCWidth(), party.getCHeight());
                holder.mCover.setIsCutEdge(true);
                Glide.with(mBaseActivity)
                        .load(PhotoUtil.getSmallPic(party.getCover(), party.getCWidth(), party.getCHeight(), party.getCFrames()))
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .into(holder.mCover);
                // The tap handler is wrapped by ClickUtil.onClickListenerWrap and passes only the
                // party id under KEY_PARTY_ID.
                holder.mCover.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("KEY_PARTY_ID", party.getPartyId());
                        if (mBaseActivity != null) {
                            mBaseActivity.startActivity(HiPartyDetailActivity.class, args);
                        }
                    }
                }));
                // Long-press depends on ownership and status: the signed-in owner of a status-1
                // party gets a callback that sets status 0 and rebinds the row, and every other
                // case gets a callback that deletes the row.
                if (KuaipaiService.getInstance().getUserId().equals(party.getUser().getUid())) {
                    if (party.getStatus() == 1) {
                        Action1<Boolean> changeAction = new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                party.setStatus(0);
                                // The row is found again with indexOf at callback time because its
                                // position may have changed since binding.
                                notifyItemChanged(mDataList.indexOf(party));
                            }
                        };
                        holder.mCover.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                PartyFinishDialogHelper.show(mBaseActivity, party, changeAction);
                                return true;
                            }
                        });
                    } else {
                        Action1<Boolean> removeAction = new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                // The index is taken before removal because once the party is gone
                                // indexOf would no longer find it.
                                int pos = mDataList.indexOf(party);
                                mDataList.remove(party);
                                notifyItemRemoved(pos);
                            }
                        };
                        holder.mCover.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                PartyFinishDialogHelper.show(mBaseActivity, party, removeAction);
                                return true;
                            }
                        });
                    }
                } else {
                    Action1<Boolean> removeAction = new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            int pos = mDataList.indexOf(party);
                            mDataList.remove(party);
                            notifyItemRemoved(pos);
                        }
                    };
                    holder.mCover.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            PartyFinishDialogHelper.show(mBaseActivity, party, removeAction);
                            return true;
                        }
                    });
                }

                holder.mTitle.setText(party.getName());
                // Status-1 titles are drawn cyan, all others white.
                if (party.getStatus() == 1) {
                    holder.mTitle.setTextColor(mBaseActivity.getResources().getColor(R.color.base_cyan));
                } else {
                    holder.mTitle.setTextColor(mBaseActivity.getResources().getColor(R.color.white));
                }
                if (mBaseActivity != null) {
                    holder.mPicNum.setVisibility(View.VISIBLE);
                    holder.mPicNum.setText(mBaseActivity.getResources().getString(R.string.hiparty_pic_num, party.getPicnum()));
                } else {
                    holder.mPicNum.setVisibility(View.GONE);
                }
                if (party.isPrivacy()) {
                    holder.mPrivateInd.setVisibility(View.VISIBLE);
                } else {
                    holder.mPrivateInd.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds one cell's views and fixes both the cover and its gradient overlay to the shared cell
     * size once, when the holder is created, so binding never resizes them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private GifBiuProView mCover;
        private TextView mTitle;
        private TextView mPicNum;
        private ImageView mPrivateInd;
        private View mGradient;

        public ViewHolder(View v) {
            super(v);
            mCover = (GifBiuProView) v.findViewById(R.id.cover);
            mTitle = (TextView) v.findViewById(R.id.title);
            mPicNum = (TextView) v.findViewById(R.id.pic_number);
            mPrivateInd = (ImageView) v.findViewById(R.id.is_private);
            mGradient = v.findViewById(R.id.gradient);
            RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) mCover.getLayoutParams();
            coverParams.width = CELL_WIDTH;
            coverParams.height = CELL_HEIGHT;
            mCover.setLayoutParams(coverParams);
            RelativeLayout.LayoutParams gradientParams = (RelativeLayout.LayoutParams) mGradient.getLayoutParams();
            gradientParams.width = CELL_WIDTH;
            gradientParams.height = CELL_HEIGHT;
            mGradient.setLayoutParams(gradientParams);
        }
    }
}
