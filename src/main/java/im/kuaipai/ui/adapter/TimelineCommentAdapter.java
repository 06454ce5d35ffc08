/*
 * Lists the comments on one timeline post in a RecyclerView, each row showing the author's avatar,
 * nickname, comment text drawn by TagAtUtil and a relative time. Pages of comments arrive through
 * addAll, which puts them ahead of the rows already shown. After onBindViewHolder fills a row,
 * bindActionEvent decides for that comment whether a long press offers deletion and whether a tap
 * reaches the item click listener. A delete first goes to the timeline manager, and only when that
 * call succeeds does the adapter drop the row, post a CommentDelete event on the default EventBus
 * and show a toast. setOwn affects only rows bound after it is called.
 */
package im.kuaipai.ui.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.ActionDialog;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.TagAtUtil;
import im.kuaipai.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class TimelineCommentAdapter extends RecyclerView.Adapter<TimelineCommentAdapter.ViewHolder> {
    protected static final Logger logger = Logger.getInstance(TimelineCommentAdapter.class.getName());
    private List<TimelineComment> commentList;
    private BaseActivity activity;
    /**
     * When true, every comment here can be deleted, not only the viewer's own. bindActionEvent
     * reads it on each bind.
     */
    private boolean isOwn = false;
    private Handler handler = new Handler();
    private AdapterView.OnItemClickListener itemClickListener;

    public TimelineCommentAdapter(BaseActivity activity) {
        commentList = new ArrayList<>();
        this.activity = activity;
    }

    public void setOwn(boolean isOwn) {
        this.isOwn = isOwn;
    }

    /**
     * Appends at the end without telling the RecyclerView, so the caller has to trigger a refresh
     * before the row appears.
     */
    public void add(TimelineComment timelineComment) {
        commentList.add(timelineComment);
    }

    public void addAll(List<TimelineComment> list) {
        // A null list is ignored, and an empty one inserts nothing and announces a zero-length
        // range.
        if (list != null) {
            // inserts the list reversed at the front
            for(int s = list.size(), i = s - 1;i >= 0;i --) {
                commentList.add(s - 1 - i, list.get(i));
            }
            // The new rows fill indexes 0 to size-1. For example, list [a, b, c] ahead of existing
            // [x] gives [c, b, a, x] and a range insert of 3 rows at 0.
            notifyItemRangeInserted(0, list.size());
        }
    }

    public void clear() {
        commentList.clear();
        notifyDataSetChanged();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public TimelineComment getItem(int position) {
        // An index at or past the end returns null instead of throwing, but a negative index still
        // reaches List.get.
        if (position < commentList.size()) {
            return commentList.get(position);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_comment_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final TimelineComment timelineComment = commentList.get(position);
        // The avatar gets the user before the null check below, so a null user is passed to it as
        // well.
        holder.userAvatar.setUser(timelineComment.getUser());
        if (timelineComment.getUser() != null) {
            // An empty nickname shows the null_name string, and a missing user clears the text so
            // a recycled row does not keep the previous author's name.
            if (!TextUtils.isEmpty(timelineComment.getUser().getNick()))
                holder.userNick.setText(timelineComment.getUser().getNick());
            else
                holder.userNick.setText(R.string.null_name);
        } else {
            holder.userNick.setText(null);
        }

        TagAtUtil.display(activity, holder.commentText, timelineComment.getText());
        holder.commentTime.setText(TimeUtil.computeTimeDiff(timelineComment.getCtime(), true, DateFormat.is24HourFormat(activity)));

        // Listeners are rebuilt on every bind because the holder may be reused for a different
        // comment.
        bindActionEvent(holder, timelineComment, position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public AvatarBiuView userAvatar;
        public TextView userNick;
        public TextView commentText;
        public TextView commentTime;
        public View itemView;

        ViewHolder(View contentView) {
            super(contentView);
            this.itemView = contentView;
            userAvatar = (AvatarBiuView) contentView.findViewById(R.id.user_avatar);
            userNick = (TextView) contentView.findViewById(R.id.user_nick);
            commentText = (TextView) contentView.findViewById(R.id.comment_text);
            commentTime = (TextView) contentView.findViewById(R.id.comment_time);
        }
    }

    private void bindActionEvent(final ViewHolder viewHolder, final TimelineComment timelineComment, final int position) {
        User user = timelineComment.getUser();
        // Deletion is offered when setOwn(true) was called or when the author's uid equals the
        // signed-in user id from KuaipaiService.
        if (isOwn || (user != null && user.getUid().equals(KuaipaiService.getInstance().getUserId()))) {
            //自己的微拍或者自己的评论，长按的时候显示“删除评论”
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ActionDialog.show(activity, activity.getString(R.string.action_title),
                            new String[]{activity.getString(R.string.delete_comment)},
                            new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppDataLayer.getInstance().getTimelineManager().delCommentAction(timelineComment.getCid())
                                            .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                            .subscribe(new Action1<Boolean>() {
                                                @Override
                                                public void call(Boolean o) {
                                                    // The comment is looked up again with indexOf
                                                    // instead of using the bound position, since earlier
                                                    // inserts or removals may have moved it. A result of
                                                    // -1 means it has already left the list, and then no
                                                    // event or toast follows.
                                                    int index = commentList.indexOf(timelineComment);
                                                    if (index != -1) {
                                                        commentList.remove(index);
                                                        notifyItemRemoved(index);
                                                        // The event carries the post's tid so subscribers
                                                        // know which post lost a comment.
                                                        EventBus.getDefault().post(new TimelineEvent.CommentDelete(timelineComment.getTid()));
                                                        ToastUtil.showToast(R.string.delete_success);
                                                    }
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                }
                                            });
                                }
                            }});
                    // Returning true consumes the long press, so no click is performed after it.
                    return true;
                }
            };

            viewHolder.itemView.setOnLongClickListener(onLongClickListener);
            viewHolder.commentText.setOnLongClickListener(onLongClickListener);
        } else {
            // Cleared so that a reused holder does not keep a delete action from a comment that
            // allowed one.
            viewHolder.itemView.setOnLongClickListener(null);
            viewHolder.commentText.setOnLongClickListener(null);
        }

        // Taps are wired only when the author has a nickname. Otherwise both views lose any
        // earlier click listener.
        if (user != null && !TextUtils.isEmpty(user.getNick())) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Passes the current adapter position, a null parent and an id of 0. Listeners
                        // must not use the AdapterView argument.
                        int currentPosition = viewHolder.getAdapterPosition();
                        // NO_POSITION means the row was removed or is waiting for a layout pass,
                        // so the tap is dropped.
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(null, viewHolder.itemView, currentPosition, 0);
                        }
                    }
                }
            };
            viewHolder.itemView.setOnClickListener(onClickListener);
            viewHolder.commentText.setOnClickListener(onClickListener);
        } else {
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.commentText.setOnClickListener(null);
        }
    }

}
