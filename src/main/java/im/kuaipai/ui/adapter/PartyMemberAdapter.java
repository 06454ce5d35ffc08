/*
 * Shows party members as avatar cells in a grid, three per screen width. Each bind loads the
 * member's GIF avatar if one is set, otherwise the static avatar, and sets the nickname. The first
 * member's name is drawn cyan and the rest white. Tapping a cell opens ProfileActivity for that
 * user. The activity is held through a WeakReference and read again at each use.
 */
package im.kuaipai.ui.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PartyMemberAdapter extends RecyclerView.Adapter {
    private List<User> dataList = new ArrayList<>();
    /**
     * Weak, so the adapter does not keep the activity alive. Each use calls get() again, and the
     * color and click paths skip their work when it returns null.
     */
    private WeakReference<BaseActivity> activityWeakReference;

    public PartyMemberAdapter(BaseActivity activity) {
        this.activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Appends and reports only the range after the old size; for example, 9 existing members plus
     * 3 new gives an insert at 9 for 3 items.
     */
    public void addDataList(List<User> userList) {
        int preSize = dataList.size();
        dataList.addAll(userList);
        notifyItemRangeInserted(preSize, userList.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_party_member, parent, false);
        return new MemberHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final User user = dataList.get(position);
        // The holder check also guards the casts below; a null user leaves the cell as it was last
        // bound.
        if (holder instanceof MemberHolder && user != null) {
            ((MemberHolder) holder).biuProView.clearStatus();
            // A non-empty GIF avatar takes priority, and its frame count is passed to the URL
            // builder too.
            if (!TextUtils.isEmpty(user.getGifAvatar())) {
                Glide.with(activityWeakReference.get())
                        .load(PhotoUtil.getLargeBiuAvatar(user.getGifAvatar(), user.getFrames()))
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(((MemberHolder) holder).biuProView);
            } else {
                Glide.with(activityWeakReference.get())
                        .load(PhotoUtil.getNormalAvatar(user.getAvatar()))
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(((MemberHolder) holder).biuProView);
            }
            ((MemberHolder) holder).biuProView.setSize(user.getFrames());
            ((MemberHolder) holder).biuProView.setRatio(user.getWidth(), user.getHeight());
            ((MemberHolder) holder).biuProView.setIsCutEdge(true);
            ((MemberHolder) holder).name.setText(user.getNick());
            // The color is set in both branches on every bind, so a recycled holder never keeps
            // row 0's cyan.
            if (activityWeakReference.get() != null) {
                if (position == 0) {
                    ((MemberHolder) holder).name.setTextColor(activityWeakReference.get()
                            .getResources().getColor(R.color.base_cyan));
                } else {
                    ((MemberHolder) holder).name.setTextColor(Color.WHITE);
                }
            }
            holder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityWeakReference.get() != null) {
                        Bundle args = new Bundle();
                        // ProfileActivity receives the member's uid under the key "uid".
                        args.putString("uid", user.getUid());
                        activityWeakReference.get().startActivity(ProfileActivity.class, args);
                    }
                }
            }));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    private static class MemberHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private GifBiuProView biuProView;
        private View gradient;

        public MemberHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_name);
            biuProView = (GifBiuProView) itemView.findViewById(R.id.biu_gif_view);
            gradient = itemView.findViewById(R.id.bottom_gradient);

            // This cast needs the item's layout params to come from a GridLayoutManager, which is
            // why inflation passes the RecyclerView as parent. The cell is width/3 by width*4/9,
            // for example 360 by 480 on a 1080-pixel-wide screen.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView
                    .getLayoutParams();
            layoutParams.width = DisplayUtil.getDisplayWidth() / 3;
            layoutParams.height = DisplayUtil.getDisplayWidth() * 4 / 9;
            itemView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams paramsBiu = (RelativeLayout.LayoutParams) biuProView
                    .getLayoutParams();
            paramsBiu.width = DisplayUtil.getDisplayWidth() / 3;
            paramsBiu.height = DisplayUtil.getDisplayWidth() * 4 / 9;
            biuProView.setLayoutParams(paramsBiu);

            // The gradient spans the full cell width at a fixed 48 dp height, converted to pixels.
            RelativeLayout.LayoutParams paramsGradient = (RelativeLayout.LayoutParams) gradient
                    .getLayoutParams();
            paramsGradient.width = DisplayUtil.getDisplayWidth() / 3;
            paramsGradient.height = DisplayUtil.dip2px(48);
            gradient.setLayoutParams(paramsGradient);
        }
    }
}
