/*
 * Feeds a RecyclerView with timeline posts shown as full-width animated pictures, each card
 * carrying the author, posting time, caption, up to six favouring users and up to three comment
 * previews. Callers fill and trim the backing list through addList, addData, clear and the two
 * remove methods. They patch a single post in place through deleteComment, favorTimeline and
 * unfavorTimeline, each of which edits the Timeline object and then asks for a rebind of just that
 * row. onBindViewHolder rebuilds every part of a recycled card from the Timeline at its position,
 * so the model, not the views, holds the state. Taps open the comment, favour-list or detail
 * activities, and the detail screen also receives the slider set through setTimelineSlider.
 */
package im.kuaipai.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.timeline.TimelineFavour;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.TimelineCommentActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.activity.TimelinefavorActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.CommentTextView;
import im.kuaipai.ui.views.FavorAnimView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.ArrayUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.TagAtUtil;
import im.kuaipai.util.TimeUtil;
import im.kuaipai.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class LargeGifBiuProListAdapter extends RecyclerView.Adapter<LargeGifBiuProListAdapter.ViewHolder> {
    private final Logger logger = Logger.getInstance(LargeGifBiuProListAdapter.class.getSimpleName());
    /**
     * Backing list whose indices are the row positions, so every mutator below pairs its change
     * with the matching notify call to keep RecyclerView's animations in step.
     */
    private List<Timeline> mTimelineList = new ArrayList<>();
    private BaseActivity mContext;
    private boolean mFollowFlag = false;
    /**
     * Handed unchanged to the detail activity on each picture tap; it stays null until
     * setTimelineSlider is called.
     */
    private TimelineDetailActivity.TimelineSlider timelineSlider;

    public LargeGifBiuProListAdapter(BaseActivity context) {
        mContext = context;
    }


    /**
     * Returns the live list itself, so changes made through it skip the notify calls and need a
     * manual refresh.
     */
    public List<Timeline> getList() {
        return mTimelineList;
    }

    /**
     * The size is read before addAll so the inserted range starts at the old end; for example 10
     * existing rows plus 5 new ones gives notifyItemRangeInserted(10, 5).
     */
    public void addList(List<Timeline> data) {
        int size = getItemCount();
        mTimelineList.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    /**
     * Puts the post at the top, shifting every existing row down by one.
     */
    public void addData(TimelineDetail timelineDetail) {
        mTimelineList.add(0, timelineDetail);
        notifyItemInserted(0);
    }

    /**
     * The old size is captured first because after clear() the list reports 0 and the removed
     * range would be empty.
     */
    public void clear() {
        int size = mTimelineList.size();
        mTimelineList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Indices outside 0 to size-1 are ignored rather than throwing.
     */
    public void remove(int index) {
        if (index >= 0 && index < mTimelineList.size()) {
            mTimelineList.remove(index);
            notifyItemRemoved(index);
        }

    }

    /**
     * Removes only the first post whose id matches and stops; an empty or null id does nothing.
     */
    public void remove(String timelineId) {
        if (!TextUtils.isEmpty(timelineId)) {
            for (int i = 0; i < mTimelineList.size(); i++) {
                if (mTimelineList.get(i).getTimelineId().equals(timelineId)) {
                    mTimelineList.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }
    }

    /**
     * Lowers the matching post's comment count by one only while it is above zero, so this path
     * never drives it negative; the comment previews array is left as it is, and only the
     * count-driven views change on rebind.
     */
    public void deleteComment(String timelineId) {
        if (!TextUtils.isEmpty(timelineId)) {
            for (int i = 0; i < mTimelineList.size(); i++) {
                Timeline timeline = mTimelineList.get(i);
                if (timeline != null && timeline.getTimelineId().equals(timelineId) && timeline.getCmtCount() > 0L) {
                    timeline.setCmtCount(timeline.getCmtCount() - 1L);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Applies a favour locally: marks the post favoured, raises the count and builds a favour from
     * the signed-in user's profile held by KuaipaiService.
     */
    public void favorTimeline(String timelineId) {
        if (!TextUtils.isEmpty(timelineId)) {
            for (int i = 0; i < mTimelineList.size(); i++) {
                Timeline timeline = mTimelineList.get(i);
                if (timeline != null && timeline.getTimelineId().equals(timelineId)) {
                    timeline.setFavoured(true);
                    timeline.setFavCount(timeline.getFavCount() + 1);
                    TimelineFavour timelineFavour = new TimelineFavour();
                    User user = new User();
                    user.setAvatar(KuaipaiService.getInstance().getAvatar());
                    user.setGifAvatar(KuaipaiService.getInstance().getGifAvatar());
                    user.setFrames(KuaipaiService.getInstance().getFrames());
                    user.setWidth(KuaipaiService.getInstance().getWidth());
                    user.setHeight(KuaipaiService.getInstance().getHeight());
                    user.setUid(KuaipaiService.getInstance().getUserId());
                    timelineFavour.setTimelineId(timeline.getTimelineId());
                    timelineFavour.setUser(user);
                    // The new favour reuses the post's creation time as its own timestamp.
                    timelineFavour.setCtime(timeline.getCtime());
                    // Index 0 puts the new favour at the head of the array, so the user's avatar
                    // lands in the first of the six slots on rebind.
                    timeline.setFavours(ArrayUtil.add(timeline.getFavours(), timelineFavour, 0));
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Reverses favorTimeline: clears the flag, lowers the count and drops the first favour whose
     * user id equals the signed-in user's, leaving the array unchanged if none matches.
     */
    public void unfavorTimeline(String timelineId) {
        if (!TextUtils.isEmpty(timelineId)) {
            for (int i = 0; i < mTimelineList.size(); i++) {
                Timeline timeline = mTimelineList.get(i);
                if (timeline != null && timeline.getTimelineId().equals(timelineId)) {
                    timeline.setFavoured(false);
                    timeline.setFavCount(timeline.getFavCount() - 1);
                    if (timeline.getFavours() != null) {
                        for (int j = 0; j < timeline.getFavours().length; j++) {
                            String uid = timeline.getFavours()[j].getUser().getUid();
                            if (!TextUtils.isEmpty(uid) && uid.equals(KuaipaiService.getInstance().getUserId())) {
                                // The loop stops right after removal because the array has been
                                // replaced and j no longer points at the same entries.
                                timeline.setFavours(ArrayUtil.remove(timeline.getFavours(), j));
                                break;
                            }
                        }

                    }
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mTimelineList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Timeline timeline = mTimelineList.get(position);

        if (timeline != null) {
            holder.biuProView.clearStatus();
            // The picture fills the screen width and its height comes from ViewUtil.getHeight
            // using that width and the post's own width and height, so the card's box is sized
            // before the image arrives.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.biuProView.getLayoutParams();
            layoutParams.width = DisplayUtil.getDisplayWidth();
            layoutParams.height = ViewUtil.getHeight(DisplayUtil.getDisplayWidth(), timeline.getWidth(), timeline.getHeight());
            holder.biuProView.setLayoutParams(layoutParams);
            holder.avatar.setUser(timeline.getUser());
            // Authors with no nickname show the null_name string instead.
            holder.name.setText(TextUtils.isEmpty(timeline.getUser().getNick()) ? mContext.getString(R.string.null_name) : timeline.getUser().getNick());
            holder.time.setText(TimeUtil.computeTimeDiff(timeline.getCtime(), true));
            // Only posts with a media URL get a frame count, ratio, image load and tap-to-detail;
            // otherwise the click listener is cleared so a recycled view cannot open the previous
            // post.
            if (!TextUtils.isEmpty(timeline.getMediaurl())) {
                holder.biuProView.setSize(timeline.getFrames());
                holder.biuProView.setRatio(timeline.getWidth(), timeline.getHeight());
                // Integer.MIN_VALUE is Glide's original-size value, so the request is not scaled
                // to the view's bounds, and dontAnimate turns off Glide's load animation.
                Glide.with(mContext)
                        .load(PhotoUtil.getLargePic(timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(), timeline.getFrames()))
                        .dontAnimate()
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .into(holder.biuProView);
                // The position is read from the holder at click time and passed to the detail
                // screen along with the slider.
                holder.biuProView.setOnClickListener(new OnClickDetailListener(timeline, holder));
            } else {
                holder.biuProView.setOnClickListener(null);
            }
            // The comment button goes through ClickUtil.onClickListenerWrap and opens the comment
            // screen with this post's id and its author's uid.
            holder.comment.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimelineCommentActivity.startActivity(mContext, timeline.getTimelineId(), timeline.getUser().getUid());
                }
            }));
            // With a caption present, the divider shows only when something follows it, meaning at
            // least one comment or favour; a caption with 0 comments and 0 favours hides it.
            if (!TextUtils.isEmpty(timeline.getText())) {
                holder.desc.setVisibility(View.VISIBLE);
                if (timeline.getCmtCount() > 0 || timeline.getFavCount() > 0) {
                    holder.dividerLine.setVisibility(View.VISIBLE);
                    holder.dividerLine.invalidate();
                } else {
                    holder.dividerLine.setVisibility(View.GONE);
                }
                TagAtUtil.display(mContext, holder.desc, timeline.getText());
            } else {
                holder.desc.setVisibility(View.GONE);
                holder.dividerLine.setVisibility(View.GONE);
            }
            holder.favor.setTimeline(timeline);
            if (timeline.getFavours() != null) {
                int length = timeline.getFavours().length;
                // The holder has exactly six avatar slots; slot i shows favour i when the array is
                // long enough and is hidden otherwise, so three favours fill slots 0 to 2 and hide
                // 3 to 5.
                for (int i = 0; i < 6; i++) {
                    if (i < length) {
                        holder.favorList.get(i).setUser(timeline.getFavours()[i].getUser());
                        holder.favorList.get(i).setVisibility(View.VISIBLE);
                    } else {
                        holder.favorList.get(i).setVisibility(View.GONE);
                    }
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    holder.favorList.get(i).setVisibility(View.GONE);
                }
            }
            // Visibility follows getFavCount, not the length of the favours array.
            if (timeline.getFavCount() == 0) {
                holder.favorLayout.setVisibility(View.GONE);
            } else {
                holder.favorLayout.setVisibility(View.VISIBLE);
            }
            // Six favours fit in the avatar slots, so the count button appears only from seven
            // upward and then opens the full favour list.
            if (timeline.getFavCount() <= 6) {
                holder.favorNum.setVisibility(View.GONE);
                holder.favorNum.setOnClickListener(null);
            } else {
                holder.favorNum.setVisibility(View.VISIBLE);
                holder.favorNum.setText(getNumString(timeline.getFavCount()));
                holder.favorNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimelinefavorActivity.startActivity(mContext, timeline.getTimelineId());
                    }
                });
            }
            if (timeline.getComments() != null) {
                int length = timeline.getComments().length;

                // Three comment slots, filled and hidden the same way as the favour avatars.
                for (int i = 0; i < 3; i++) {
                    if (i < length) {
                        // The commenter's nickname is captured per slot so a tap on that preview
                        // passes it to the comment screen, and it is also used to size the cut
                        // below.
                        final String nick = timeline.getComments()[i].getUser().getNick();
                        holder.commentList.get(i).setComment(timeline.getComments()[i]);
                        holder.commentList.get(i).setVisibility(View.VISIBLE);
                        holder.commentList.get(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TimelineCommentActivity.startActivity(mContext, timeline.getTimelineId(), timeline.getUser().getUid(), nick);
                            }
                        });
                        final TimelineComment comment = timeline.getComments()[i];
                        final CommentTextView textView = holder.commentList.get(i);
                        ViewTreeObserver treeObserver = holder.commentList.get(i).getViewTreeObserver();
                        final String desc = comment.getText();
                        // Shorten comments longer than two lines once laid out
                        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                ViewTreeObserver obs = textView.getViewTreeObserver();
                                // The listener removes itself on the first callback, so the
                                // shortening runs once per bind and not on later layouts.
                                obs.removeOnGlobalLayoutListener(this);
                                int count = textView.getLineCount();
                                if (count > 2) {
                                    // getLineEnd(1) is the character offset where the second line
                                    // ends; the cut keeps that many characters less the nickname
                                    // length and 4, then adds "...", so lineEnd 40 with a
                                    // 6-character nick keeps 30 characters.
                                    int lineEnd = textView.getLayout().getLineEnd(1);
                                    if (desc.length() >= lineEnd - nick.length() - 4) {
                                        // The shortened text is written back into the
                                        // TimelineComment, so the model keeps the shortened form.
                                        comment.setText(desc.substring(0, lineEnd - nick.length() - 4) + "...");
                                    }
                                    // setComment runs whenever the text ran past two lines, even
                                    // when the length check left the text unchanged.
                                    textView.setComment(comment);
                                }
                            }
                        });
                    } else {
                        holder.commentList.get(i).setVisibility(View.GONE);
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    holder.commentList.get(i).setVisibility(View.GONE);
                }
            }
            // Visibility follows getCmtCount, not the length of the comments array.
            if (timeline.getCmtCount() == 0) {
                holder.commentLayout.setVisibility(View.GONE);
            } else {
                holder.commentLayout.setVisibility(View.VISIBLE);
            }

            // More than three comments means the previews do not show them all, so a view-all link
            // with the total appears; 7 comments shows it, 3 hides it.
            if (mContext != null && timeline.getCmtCount() > 3) {
                holder.viewAllComment.setText(mContext.getString(R.string.view_all_comments, timeline.getCmtCount()));
                holder.viewAllComment.setVisibility(View.VISIBLE);
                holder.viewAllComment.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimelineCommentActivity.startActivity(mContext, timeline.getTimelineId(), timeline.getUser().getUid(), false);
                    }
                }));
            } else {
                holder.viewAllComment.setOnClickListener(null);
                holder.viewAllComment.setVisibility(View.GONE);
            }

            // The bottom spacer shows when any of caption, comments or favours is present.
            if (!TextUtils.isEmpty(timeline.getText()) || timeline.getCmtCount() != 0 || timeline.getFavCount() != 0) {
                holder.space.setVisibility(View.VISIBLE);
            } else {
                holder.space.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever rows are inserted or removed above
        // it.
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_base_large_gif_list, parent, false);
        return new ViewHolder(view);
    }

    private String getNumString(long count) {
        // Counts over 10000 are shown in units of 万 with one decimal, so 12345 becomes "1.2万",
        // while 10000 itself prints as "10000".
        return count > 10000 ? String.format("%.1f万", count / 10000.0) : String.valueOf(count);
    }

    /**
     * Opens the detail screen for one post together with the slider and the row's adapter
     * position.
     */
    private class OnClickDetailListener implements View.OnClickListener {

        private Timeline timeline;
        private int pos;
        private ViewHolder holder;

        public OnClickDetailListener(Timeline timeline, int pos) {
            this.timeline = timeline;
            this.pos = pos;
        }

        public OnClickDetailListener(Timeline timeline, ViewHolder holder) {
            // The bind-time adapter position is kept as a fallback for when the holder has no
            // position at click time.
            this(timeline, holder.getAdapterPosition());
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Reading the position now rather than at bind time follows inserts and removals made
            // since; when the holder reports NO_POSITION, the bind-time pos is used.
            int current = holder != null ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
            TimelineDetailActivity.startActivity(mContext, timeline, timelineSlider, current != RecyclerView.NO_POSITION ? current : pos);
        }
    }

    /**
     * Caches one card's views; favorList holds exactly six avatars and commentList three, matching
     * the loop bounds in onBindViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        AvatarBiuView avatar;
        List<AvatarBiuView> favorList = new ArrayList<>();
        List<CommentTextView> commentList = new ArrayList<>();
        TextView viewAllComment;

        TextView name;
        TextView time;
        GifBiuProView biuProView;
        TextView desc;
        FavorAnimView favor;
        ImageButton comment;
        Button favorNum;
        View dividerLine;
        View space;
        View favorLayout;
        View commentLayout;

        public ViewHolder(View view) {
            super(view);
            avatar = (AvatarBiuView) view.findViewById(R.id.user_avatar);
            name = (TextView) view.findViewById(R.id.user_name);
            time = (TextView) view.findViewById(R.id.timeline_time);
            biuProView = (GifBiuProView) view.findViewById(R.id.timeline_gif);
            desc = (TextView) view.findViewById(R.id.timeline_desc);
            favor = (FavorAnimView) view.findViewById(R.id.timeline_favor);
            comment = (ImageButton) view.findViewById(R.id.comment_button);
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_0));
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_1));
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_2));
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_3));
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_4));
            favorList.add((AvatarBiuView) view.findViewById(R.id.favor_avatar_5));
            favorNum = (Button) view.findViewById(R.id.favor_num);
            commentList.add((CommentTextView) view.findViewById(R.id.comment0));
            commentList.add((CommentTextView) view.findViewById(R.id.comment1));
            commentList.add((CommentTextView) view.findViewById(R.id.comment2));
            viewAllComment = (TextView) view.findViewById(R.id.view_all_comment);
            favorLayout = view.findViewById(R.id.favor_layout);
            commentLayout = view.findViewById(R.id.comment_layout);
            dividerLine = view.findViewById(R.id.divider_line);
            space = view.findViewById(R.id.space);
            // Gives the picture box a dark fill behind the image.
            biuProView.setBackgroundResource(R.color.base_dark);
        }
    }

    /**
     * The slider is read at click time, so setting it later still reaches rows that are already
     * bound.
     */
    public void setTimelineSlider(TimelineDetailActivity.TimelineSlider timelineSlider) {
        this.timelineSlider = timelineSlider;
    }
}
