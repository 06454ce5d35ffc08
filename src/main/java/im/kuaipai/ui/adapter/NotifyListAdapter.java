/*
 * Feeds a RecyclerView of inbox notifications: the list grows through clear, addFresh and addMore,
 * and onBindViewHolder turns each InboxMessage into one item_notify_list row. Binding first fills
 * the shared parts (avatar, nick, time, tagged text). It then resets every click listener and
 * image a recycled holder may still carry and loads a party cover or the message media into
 * targetPic. Last, it branches on the numeric message type to decide which widgets show and where
 * a click goes. Clicks open timeline, comment, favor or party screens through the activity given
 * to the constructor. followUser and unFollowUser edit the relation of a user held inside the list
 * and rebind the one row they change.
 */
package im.kuaipai.ui.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.message.InboxMessage;
import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.ui.activity.HiPartyDetailActivity;
import im.kuaipai.ui.activity.TimelineCommentActivity;
import im.kuaipai.ui.activity.TimelineDetailActivity;
import im.kuaipai.ui.activity.TimelinefavorActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FollowButton;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.TagAtUtil;
import im.kuaipai.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class NotifyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final Logger logger = Logger.getInstance(NotifyListAdapter.class.getName());

    /**
     * Backing list in display order; it may hold null entries, which bind as hidden rows. The
     * methods here only append to it or clear it, and never reorder it.
     */
    private List<InboxMessage> notifyList = new ArrayList<InboxMessage>();
    /**
     * Used as the context for Glide requests, resource lookups, TagAtUtil and every screen launch.
     */
    private BaseActivity activity;

    /**
     * Bound to the Looper of the thread that builds the adapter, so construction must happen on a
     * Looper thread; it is passed to every ClickUtil wrapper.
     */
    private Handler handler = new Handler();
    /**
     * When true, type-2 clicks pass an empty nick to the comment screen instead of the sender's
     * nick.
     */
    private boolean exceptOfficialAccount = false;

    public NotifyListAdapter(BaseActivity activity) {
        super();
        this.activity = activity;

        // getItemId just returns the position, so ids are not declared stable.
        setHasStableIds(false);
    }

    public void setExceptOfficialAccount(boolean exceptOfficialAccount) {
        this.exceptOfficialAccount = exceptOfficialAccount;
    }

    @Override
    public int getItemCount() {
        return notifyList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every message type and onBindViewHolder toggles its widgets per type,
        // so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notify_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only this adapter's own ViewHolder is bound; any other holder is left untouched.
        if (holder instanceof ViewHolder) {

            final ViewHolder viewHolder = (ViewHolder) holder;
            // A null entry hides the row and drops its click target instead of being bound.
            final InboxMessage inboxMessage = notifyList.get(position);

            if (inboxMessage != null) {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                if (inboxMessage.getStatus() == 0) {
                    viewHolder.itemView.setBackgroundResource(R.color.base_content_bg);
                } else {
                    viewHolder.itemView.setBackgroundResource(R.color.base_content_bg);
                }

                // The avatar takes the user even when it is null; the nick falls back to empty
                // text so a recycled row never shows the previous sender.
                viewHolder.userAvatar.setUser(inboxMessage.getUser());
                viewHolder.userNick.setVisibility(View.VISIBLE);
                if (inboxMessage.getUser() != null) {
                    viewHolder.userNick.setText(inboxMessage.getUser().getNick());
                } else {
                    viewHolder.userNick.setText("");
                }

                viewHolder.notifyTime.setText(TimeUtil.computeTimeDiff(inboxMessage.getCtime(), true));

                // Listeners are set per type below; drop the ones a recycled holder still carries.
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.notifyText.setOnClickListener(null);
                viewHolder.notifyText.setClickable(false);
                viewHolder.targetPic.setOnClickListener(null);
                viewHolder.targetPic.setClickable(false);

                // Empty content hides the text but keeps its space (INVISIBLE); type 1 later
                // overrides this with GONE.
                if (TextUtils.isEmpty(inboxMessage.getContent())) {
                    viewHolder.notifyText.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.notifyText.setVisibility(View.VISIBLE);
                    TagAtUtil.display(activity, viewHolder.notifyText, inboxMessage.getContent());
                }

                // Colour is reset to white on every bind because types 3 and 6 switch it to
                // base_text, and a recycled holder would otherwise keep that colour.
                viewHolder.notifyText.setTextColor(activity.getResources().getColor(R.color.white));
                // Clears the previous status and cancels any pending Glide load on this view, so
                // an image still loading for the row's old message cannot land in this one; if no
                // branch below starts a load, the picture stays empty.
                viewHolder.targetPic.clearStatus();
                Glide.clear(viewHolder.targetPic);


                // party messages (except type 86) show the party cover instead of the message media
                if (inboxMessage.getType() != 86
                        && BitsUtil.isPartyType(inboxMessage.getType())
                        && inboxMessage.getParty() != null) {

                    // A party with an empty cover loads nothing, even when the message has its own
                    // mediaurl, because the else-if below is then never reached.
                    Party party = inboxMessage.getParty();

                    if (!TextUtils.isEmpty(party.getCover())) {
                        viewHolder.targetPic.setSize(party.getCFrames());
                        viewHolder.targetPic.setRatio(party.getCWidth(), party.getCHeight());

                        // Integer.MIN_VALUE for both sides is Glide's original-size value, so the
                        // small-pic URL built by PhotoUtil is decoded at its own size rather than
                        // scaled to the view.
                        Glide.with(activity)
                                .load(PhotoUtil.getSmallPic(party.getCover(),
                                        party.getCWidth(), party.getCHeight(), party.getCFrames()))
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .into(viewHolder.targetPic);

                    }

                } else if (!TextUtils.isEmpty(inboxMessage.getMediaurl())) {
                    // Reached for type 86, for party messages without a party, and for every
                    // non-party type that carries media; unlike the cover path it sets cut-edge
                    // mode again explicitly.
                    viewHolder.targetPic.setSize(inboxMessage.getFrames());
                    viewHolder.targetPic.setRatio(inboxMessage.getWidth(), inboxMessage.getHeight());
                    viewHolder.targetPic.setIsCutEdge(true);

                    Glide.with(activity)
                            .load(PhotoUtil.getSmallPic(inboxMessage.getMediaurl(),
                                    inboxMessage.getWidth(), inboxMessage.getHeight(), inboxMessage.getFrames()))
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .into(viewHolder.targetPic);
                }

                // Each branch sets the visibility of favorIcon, targetPic and actionButton
                // explicitly, because a recycled holder keeps whatever the previous type set. The
                // numeric checks run before the party check, so a type accepted by both goes to
                // its numeric branch.
                if (inboxMessage.getType() == 2) {
                    viewHolder.favorIcon.setVisibility(View.INVISIBLE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);

                    // One listener serves text and row. It needs both a tid and a user, and it
                    // sends the sender's uid plus the nick, or an empty nick when
                    // exceptOfficialAccount is set.
                    View.OnClickListener onClickListener = ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid()) && inboxMessage.getUser() != null) {
                                TimelineCommentActivity.startActivity(activity, inboxMessage.getTid()
                                        , inboxMessage.getUser().getUid(), exceptOfficialAccount ? "" : inboxMessage.getUser().getNick());
                            }
                        }
                    });

                    viewHolder.notifyText.setOnClickListener(onClickListener);
                    viewHolder.itemView.setOnClickListener(onClickListener);
                    // The picture alone opens the timeline detail, which needs only a tid.
                    viewHolder.targetPic.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                startTimelineDetailActivity(inboxMessage);
                            }
                        }
                    }));

                } else if (inboxMessage.getType() == 1) {

                    // The text is removed from the layout for this type, whatever the content
                    // check above decided.
                    viewHolder.notifyText.setVisibility(View.GONE);
                    viewHolder.favorIcon.setVisibility(View.INVISIBLE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);

                    // The row opens TimelinefavorActivity for the tid, while the picture opens the
                    // detail screen instead.
                    viewHolder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                TimelinefavorActivity.startActivity(activity, inboxMessage.getTid());
                            }
                        }
                    }));

                    viewHolder.targetPic.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                startTimelineDetailActivity(inboxMessage);
                            }
                        }
                    }));

                } else if (inboxMessage.getType() == 3) {

                    // Types 3 and 6 show the follow button for the sender and drop the picture. No
                    // listener is set, so after the reset above the row does nothing on tap.
                    // followUser and unFollowUser rebind only type-3 rows.
                    viewHolder.notifyText.setTextColor(activity.getResources().getColor(R.color.base_text));
                    viewHolder.favorIcon.setVisibility(View.GONE);
                    viewHolder.targetPic.setVisibility(View.GONE);
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setUser(inboxMessage.getUser());


                } else if (inboxMessage.getType() == 5) {
                    // Only the whole row is clickable here; the text and the picture keep no
                    // listener.
                    viewHolder.favorIcon.setVisibility(View.GONE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);

                    viewHolder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                startTimelineDetailActivity(inboxMessage);
                            }
                        }
                    }));

                } else if (inboxMessage.getType() == 6) {

                    // Same layout as type 3, but followUser and unFollowUser never match these
                    // rows, so those methods do not rebind them.
                    viewHolder.notifyText.setTextColor(activity.getResources().getColor(R.color.base_text));
                    viewHolder.favorIcon.setVisibility(View.GONE);
                    viewHolder.targetPic.setVisibility(View.GONE);
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setUser(inboxMessage.getUser());

                } else if (inboxMessage.getType() == 4) {
                    viewHolder.favorIcon.setVisibility(View.INVISIBLE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);

                    // Text and row share one listener that opens the detail screen; the picture
                    // gets none.
                    View.OnClickListener onClickListener = ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                startTimelineDetailActivity(inboxMessage);
                            }
                        }
                    });

                    viewHolder.notifyText.setOnClickListener(onClickListener);
                    viewHolder.itemView.setOnClickListener(onClickListener);

                } else if (BitsUtil.isPartyType(inboxMessage.getType())) {
                    // The nick is hidden only in this branch; the unconditional VISIBLE near the
                    // top brings it back when the holder is reused for another type.
                    viewHolder.favorIcon.setVisibility(View.GONE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);
                    viewHolder.userNick.setVisibility(View.GONE);

                    // This raw listener is wrapped separately for the row and the text, so each
                    // view gets its own ClickUtil wrapper. It opens HiPartyDetailActivity with the
                    // party id under KEY_PARTY_ID and does nothing if the party or its id is
                    // missing.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (inboxMessage.getParty() != null
                                    && !TextUtils.isEmpty(inboxMessage.getParty().getPartyId())) {

                                Bundle bundle = new Bundle();
                                bundle.putString("KEY_PARTY_ID", inboxMessage.getParty().getPartyId());
                                activity.startActivity(HiPartyDetailActivity.class, bundle);
                            }
                        }
                    };

                    viewHolder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(handler, onClickListener));
                    viewHolder.notifyText.setOnClickListener(ClickUtil.onClickListenerWrap(handler, onClickListener));

                } else {

                    // Any type not matched above opens the timeline detail from the row when a tid
                    // exists; the picture and text stay without listeners.
                    viewHolder.favorIcon.setVisibility(View.GONE);
                    viewHolder.targetPic.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);

                    viewHolder.itemView.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(inboxMessage.getTid())) {
                                startTimelineDetailActivity(inboxMessage);
                            }
                        }
                    }));
                }
            } else {
                // Hidden rather than GONE, so a null entry still takes up a row's height.
                viewHolder.itemView.setVisibility(View.INVISIBLE);
                viewHolder.itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Builds a Timeline that holds only the message's tid, width, height, media URL and user, and
     * passes it to TimelineDetailActivity; every other Timeline field keeps its default.
     */
    private void startTimelineDetailActivity(final InboxMessage inboxMessage) {

        Timeline timeline = new Timeline();
        timeline.setTimelineId(inboxMessage.getTid());
        timeline.setWidth(inboxMessage.getWidth());
        timeline.setHeight(inboxMessage.getHeight());
        timeline.setMediaurl(inboxMessage.getMediaurl());
        timeline.setUser(inboxMessage.getUser());

        TimelineDetailActivity.startActivity(activity, timeline, 0);
    }

    /**
     * Empties the list and rebinds everything; call it before addFresh to replace the content.
     */
    public void clear() {
        notifyList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current items rather than replacing them, then redraws every row. Unlike
     * addMore it has no null check, so the list must be non-null.
     */
    public void addFresh(List<InboxMessage> notifyList) {
        this.notifyList.addAll(notifyList);
        notifyDataSetChanged();
    }

    /**
     * Null is ignored. Only the new range is announced: with 10 items and 5 new ones,
     * notifyItemRangeInserted(10, 5) binds positions 10 to 14 and leaves the existing rows alone.
     */
    public void addMore(List<InboxMessage> notifyList) {
        if (notifyList != null) {
            int startPostion = this.notifyList.size();
            this.notifyList.addAll(notifyList);
            notifyItemRangeInserted(startPostion, notifyList.size());
        }
    }

    /**
     * Looks up the row's child views once per inflation, so binding does no view lookups.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public AvatarBiuView userAvatar;

        public TextView userNick;

        public TextView notifyTime;

        public TextView notifyText;

        public RelativeLayout actionLayout;

        public ImageView favorIcon;

        public GifBiuProView targetPic;

        public FollowButton actionButton;

        ViewHolder(View itemView) {
            super(itemView);
            userAvatar = (AvatarBiuView) itemView.findViewById(R.id.user_avatar);
            userNick = (TextView) itemView.findViewById(R.id.user_nick);
            notifyTime = (TextView) itemView.findViewById(R.id.notify_time);
            notifyText = (TextView) itemView.findViewById(R.id.notify_text);
            actionLayout = (RelativeLayout) itemView.findViewById(R.id.action_layout);
            favorIcon = (ImageView) itemView.findViewById(R.id.favor_icon);
            targetPic = (GifBiuProView) itemView.findViewById(R.id.target_pic);
            actionButton = (FollowButton) itemView.findViewById(R.id.action_button);

            // Cut-edge mode is on from creation; the cover path relies on this, while the media
            // path sets it again.
            targetPic.setIsCutEdge(true);

        }
    }

    /**
     * Marks the first type-3 message from uid as followed by setting the lowest relation bit
     * (relation 2 becomes 3) and rebinds that row. Only a user that BitsUtil does not already
     * report as following is changed. The loop stops at the first change, so other rows for the
     * same uid are not rebound. An empty uid does nothing.
     */
    public void followUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (int i = 0; i < notifyList.size(); i++) {
                InboxMessage inboxMessage = notifyList.get(i);
                if (inboxMessage.getType() == 3) {
                    User user = inboxMessage.getUser();
                    if (user != null && uid.equals(user.getUid()) && !BitsUtil.isFollowing(user.getRelation())) {
                        user.setRelation(user.getRelation() | 1);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors followUser: on the first type-3 row from uid that BitsUtil reports as following, it
     * clears the lowest relation bit (3 becomes 2) and rebinds only that row. An empty uid does
     * nothing.
     */
    public void unFollowUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (int i = 0; i < notifyList.size(); i++) {
                InboxMessage inboxMessage = notifyList.get(i);
                if (inboxMessage.getType() == 3) {
                    User user = inboxMessage.getUser();
                    if (user != null && user.getUid().equals(uid) && BitsUtil.isFollowing(user.getRelation())) {
                        user.setRelation(user.getRelation() & ~1);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}
