/*
 * Shows recommended users as rows with an avatar, a name, a signature line, a follow button and up
 * to three preview cells for the user's first trends. Tapping a cell fills the shared
 * TimelineSlider with all of that user's trends and opens the detail screen at the tapped index.
 * Tapping elsewhere on the row opens the profile by uid. setTimelineSlider has to run before any
 * cell is tapped, because the cell listeners use the slider directly. followUser and unFollowUser
 * change the lowest relation bit of the matching entry and refresh only that row.
 */
package im.kuaipai.ui.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FollowButton;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExploreUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Logger logger = Logger.getInstance(ExploreUserAdapter.class.getSimpleName());

    private BaseActivity mContext;
    private List<RecommendUser> mDataList = new ArrayList<>();
    /**
     * Shared with TimelineDetailActivity; it is assigned only by setTimelineSlider and read only
     * in the cell click listeners.
     */
    private TimelineDetailActivity.TimelineSlider mTimelineSlider;
    /**
     * The three cells share the display width less 6 dp; each cell is a third of that and 4/3 as
     * tall as it is wide. With a 1080 px display where dip2px(6) gives 18, 1062 px remain, so
     * cells are 354 wide and 1062 * 4 / 9 = 472 tall.
     */
    private static final int CELL_HEIGHT = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(6)) * 4 / 9;
    private static final int CELL_WIDTH = (DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(6)) / 3;
    /**
     * Set on both sides of the middle cell only, so with dip2px(3) = 9 the row is 3 * 354 + 2 * 9
     * = 1080 px, the full width in the example above. These values are fixed once, when the class
     * loads.
     */
    private static final int CELL_MARGIN = DisplayUtil.dip2px(3);

    public ExploreUserAdapter(BaseActivity context) {
        mContext = context;
        setHasStableIds(false);
    }

    public void addList(List<RecommendUser> list) {
        // getItemCount is the list size, so new rows start after the last one: 7 existing rows
        // plus 3 added reports positions 7 to 9.
        int size = getItemCount();
        mDataList.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    public void clearList() {
        int size = mDataList.size();
        mDataList.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void followUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Sets the lowest relation bit on the first entry with this uid whether or not it is
        // already set, then rebinds just that position; relation 0 becomes 1.
        for (int i=0; i<mDataList.size(); i++) {
            User user = mDataList.get(i);
            if (user != null && !TextUtils.isEmpty(user.getUid()) && uid.equals(user.getUid())) {
                user.setRelation(user.getRelation() | 0x1);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void unFollowUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Clears the lowest bit on the first match, so relation 5 becomes 5 & ~1 = 4, and rebinds
        // only that row.
        for (int i=0; i<mDataList.size(); i++) {
            User user = mDataList.get(i);
            if (user != null && !TextUtils.isEmpty(user.getUid()) && uid.equals(user.getUid())) {
                user.setRelation(user.getRelation() & ~0x1);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_explore_user_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  ViewHolder) {
            // Returns without binding when the position is past the end of the list, so the holder
            // keeps whatever it showed before.
            if (mDataList.size() == 0 || position >= mDataList.size()) {
                return;
            }
            final RecommendUser recommendUser = mDataList.get(position);
            // A null entry leaves an invisible row with no click target; visibility is restored
            // below for non-null entries because holders are recycled.
            if (recommendUser == null) {
                holder.itemView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(null);
                return;
            }
            // From here the row is shown, and an empty or null nick is displayed as the null_name
            // string.
            holder.itemView.setVisibility(View.VISIBLE);
            ((ViewHolder)holder).avatar.setUser(recommendUser);
            ((ViewHolder)holder).name.setText(TextUtils.isEmpty(recommendUser.getNick()) ? mContext.getString(R.string.null_name) : recommendUser.getNick());
            ((ViewHolder)holder).followBtn.setUser(recommendUser);

            // Users with the celebrity flag show their auth info on the sign line; everyone else
            // shows their signature.
            if (BitsUtil.isCelebrity(recommendUser.getFlagBits())) {
                ((ViewHolder)holder).sign.setText(recommendUser.getAuthInfo());
            } else {
                ((ViewHolder)holder).sign.setText(recommendUser.getSignature());
            }

            ((ViewHolder)holder).gifView0.clearStatus();
            ((ViewHolder)holder).gifView1.clearStatus();
            ((ViewHolder)holder).gifView2.clearStatus();
            ((ViewHolder)holder).gifView0.setOnClickListener(null);
            ((ViewHolder)holder).gifView1.setOnClickListener(null);
            ((ViewHolder)holder).gifView2.setOnClickListener(null);
            ((ViewHolder)holder).gifView0.setClickable(false);
            ((ViewHolder)holder).gifView1.setClickable(false);
            ((ViewHolder)holder).gifView2.setClickable(false);

            // All three cells were just made unclickable with no listener, so a recycled holder
            // doesn't keep the previous user's click targets. A cell is filled only when the trend
            // at its index is non-null and has a non-empty media url. A null or empty trends array
            // skips all three cells.
            if (recommendUser.getTrends() != null && recommendUser.getTrends().length > 0 ) {
                Timeline timeline = recommendUser.getTrends()[0];
                if (timeline != null && !TextUtils.isEmpty(timeline.getMediaurl())) {
                    ((ViewHolder)holder).gifView0.setRatio(timeline.getWidth(), timeline.getHeight());
                    ((ViewHolder)holder).gifView0.setSize(timeline.getFrames());
                    // The small picture url is built from the trend's url, size and frame count;
                    // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the
                    // image is not scaled to the view's size.
                    Glide.with(mContext).load(PhotoUtil.getSmallPic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames()))
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .into(((ViewHolder)holder).gifView0);
                    ((ViewHolder)holder).gifView0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole trends array goes into the shared slider at click time,
                            // not bind time, so the detail screen gets the tapped user's trends;
                            // the index passed matches the cell.
                            mTimelineSlider.setTimelineList(Arrays.asList(recommendUser.getTrends()));
                            TimelineDetailActivity.startActivity(mContext, recommendUser.getTrends()[0], mTimelineSlider, 0);
                        }
                    });
                }

                // The second and third cells repeat the first cell's steps for indexes 1 and 2,
                // guarded by the array length so a user with one trend never reads past it.
                if (recommendUser.getTrends().length >= 2) {
                    timeline = recommendUser.getTrends()[1];
                    if (timeline != null && !TextUtils.isEmpty(timeline.getMediaurl())) {
                        ((ViewHolder)holder).gifView1.setRatio(timeline.getWidth(), timeline.getHeight());
                        ((ViewHolder)holder).gifView1.setSize(timeline.getFrames());
                        Glide.with(mContext).load(PhotoUtil.getSmallPic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames()))
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .into(((ViewHolder)holder).gifView1);
                        ((ViewHolder)holder).gifView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTimelineSlider.setTimelineList(Arrays.asList(recommendUser.getTrends()));
                                TimelineDetailActivity.startActivity(mContext, recommendUser.getTrends()[1], mTimelineSlider, 1);
                            }
                        });
                    }
                }

                if (recommendUser.getTrends().length >= 3) {
                    timeline = recommendUser.getTrends()[2];
                    if (timeline != null && !TextUtils.isEmpty(timeline.getMediaurl())) {
                        ((ViewHolder)holder).gifView2.setRatio(timeline.getWidth(), timeline.getHeight());
                        ((ViewHolder)holder).gifView2.setSize(timeline.getFrames());
                        Glide.with(mContext).load(PhotoUtil.getSmallPic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames()))
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .into(((ViewHolder)holder).gifView2);
                        ((ViewHolder)holder).gifView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTimelineSlider.setTimelineList(Arrays.asList(recommendUser.getTrends()));
                                TimelineDetailActivity.startActivity(mContext, recommendUser.getTrends()[2], mTimelineSlider, 2);
                            }
                        });
                    }
                }

            }

            // Set for every non-null entry, replacing any listener from an earlier bind; it opens
            // the profile with the uid under the key "uid".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("uid", recommendUser.getUid());
                    mContext.startActivity(ProfileActivity.class, args);
                }
            });

        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        AvatarBiuView avatar;
        TextView sign;
        FollowButton followBtn;

        GifBiuProView gifView0;
        GifBiuProView gifView1;
        GifBiuProView gifView2;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_name);
            avatar = (AvatarBiuView) itemView.findViewById(R.id.user_avatar);
            sign = (TextView) itemView.findViewById(R.id.user_signature);
            followBtn = (FollowButton) itemView.findViewById(R.id.follow_btn);

            gifView0 = (GifBiuProView) itemView.findViewById(R.id.gif_biu_pro_0);
            gifView1 = (GifBiuProView) itemView.findViewById(R.id.gif_biu_pro_1);
            gifView2 = (GifBiuProView) itemView.findViewById(R.id.gif_biu_pro_2);

            // Sizes are applied once per holder, at creation, and the casts require the cells to
            // sit in a LinearLayout.
            LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) gifView0.getLayoutParams();
            params0.height = CELL_HEIGHT;
            params0.width = CELL_WIDTH;
            gifView0.setLayoutParams(params0);

            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) gifView1.getLayoutParams();
            params1.height = CELL_HEIGHT;
            params1.width = CELL_WIDTH;
            params1.leftMargin = CELL_MARGIN;
            params1.rightMargin = CELL_MARGIN;
            gifView1.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) gifView2.getLayoutParams();
            params2.height = CELL_HEIGHT;
            params2.width = CELL_WIDTH;
            gifView2.setLayoutParams(params2);

            gifView0.setIsCutEdge(true);
            gifView1.setIsCutEdge(true);
            gifView2.setIsCutEdge(true);
        }
    }

    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
        mTimelineSlider = timelineSlider;
    }

}
