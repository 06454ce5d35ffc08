/*
 * Shows the detail page for one timeline post: the animated image, the author avatar, the caption
 * with tags, favor and comment counts, and a header and footer that hide or show on tap. Arguments
 * supply either a timeline id or a serialized timeline. A serialized timeline is drawn at once in
 * initEvent; every onResume then fetches the full detail by id and redraws it. The reload flag
 * makes the image sizing and loading happen only on the first draw, so later refreshes update only
 * text, avatar and counts. Favoring, comment deletion events and returning to the fragment all
 * re-run loadTimelineDetail.
 */
package im.kuaipai.ui.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.helper.TimelineMoreDialogHelper;
import im.kuaipai.helper.TimelneShareHelper;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.TimelineCommentActivity;
import im.kuaipai.ui.activity.TimelinefavorActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.FavorAnimView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.TagAtUtil;
import im.kuaipai.util.ViewUtil;

import rx.functions.Action1;

public class TimelineDetailFragment extends BaseFragment {

    private Logger logger = Logger.getInstance(TimelineDetailFragment.class.getSimpleName());

    private View mFragmentView;

    private View headerLayout;
    private ImageView exitButton;
    private ImageView actionButton;

    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    /**
     * Header and footer heights, measured in hideHeaderFooter and reused by showHeaderFooter to
     * slide the bars back by the same distance.
     */
    private int headerHeight;
    private int bottomHeight;

    private GifBiuProView gifView;
    private ImageView favorLargeIcon;
    private TextView timelineDesc;
    private View dividerLine;

    private RelativeLayout actionLayout;
    private AvatarBiuView userAvatar;

    private FavorAnimView favorButton;
    private ImageView commentButton;
    private ImageView share_button;

    private TextView favorCount;
    private TextView commentCount;

    /**
     * Set from the arguments or replaced by the fetched detail. It stays null until one of these
     * happens, and the click handlers check for that.
     */
    private Timeline timeline;
    private String timelineId;
    /**
     * True only when a serialized timeline was given and no timeline id, so the page can be drawn
     * before the network request returns.
     */
    private boolean withExtraTimeline;

    /**
     * Filled only by a successful load; the share action and the deleted view read it.
     */
    private TimelineDetail timelineDetail;
    /**
     * Once true, showTimeline skips resizing the image view and reloading the image, so refreshes
     * do not restart or flicker the animation.
     */
    private boolean reload = false;
    /**
     * Passed to the more-actions dialog. It comes from the arguments and is also set to true when
     * the loaded post's author is the current user; it is never set back to false.
     */
    private boolean mIsSetAvatar = false;
    /**
     * When true, favor and comment buttons and counts stay hidden whatever the counts are.
     */
    private boolean isFromParty=false;

    public static TimelineDetailFragment newInstance(Timeline timeline) {
        return newInstance(timeline, false);
    }

    /**
     * Puts the timeline and the avatar flag into the arguments; initExtraArgs reads them back
     * under the same keys.
     */
    public static TimelineDetailFragment newInstance(Timeline timeline, boolean isSetAvatar) {
        TimelineDetailFragment fragment = new TimelineDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("timeline", timeline);
        bundle.putBoolean("KEY_SET_AVATAR", isSetAvatar);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static TimelineDetailFragment newInstance(String timelineId) {
        return newInstance(timelineId, false);
    }
    /**
     * Puts only the id in the arguments, so the page stays empty until loadTimelineDetail returns.
     */
    public static TimelineDetailFragment newInstance(String timelineId, boolean isSetAvatar) {
        TimelineDetailFragment fragment = new TimelineDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("timelineId", timelineId);
        bundle.putBoolean("KEY_SET_AVATAR", isSetAvatar);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Does not set KEY_SET_AVATAR, so the avatar flag starts false for fragments built here.
     */
    public static TimelineDetailFragment newInstance(boolean isParty,Timeline timeline) {
        TimelineDetailFragment fragment = new TimelineDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("timeline", timeline);
        bundle.putBoolean("PARTY_FROM",isParty);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so setup and EventBus registration run once per fragment
        // instance even if onCreateView is called again after onDestroyView.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_timeline_detail, container, false);
            initExtraArgs();
            initFragmentHeader();
            initView();
            initEvent();
            // Registration is paired with the unregister in onDestroy, not onDestroyView, because
            // the cached view outlives view destruction.
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on each resume, so counts changed on the favor or comment screens show up
        // when the user comes back.
        loadTimelineDetail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback and frees the view's temporary data for very large images before the
        // fragment goes away.
        if (gifView != null) {
            if (gifView.isSuperLarge()) {
                gifView.recycleTemp();
            }
            gifView.stopPlay();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view is removed from its old parent here so that onCreateView can return it
        // and it can be attached to a new container.
        if (mFragmentView != null) {
            if (mFragmentView.getParent() != null) {
                ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
            }
        }
    }

    private void initExtraArgs() {
        if (getArguments() != null) {
            // A non-empty timelineId wins. The serialized timeline is used only when no id is
            // present, and its id is then copied so later reloads still work.
            if (!TextUtils.isEmpty(getArguments().getString("timelineId", ""))) {
                timelineId = getArguments().getString("timelineId");
            } else if (getArguments().getSerializable("timeline") != null) {
                timeline = (Timeline) getArguments().getSerializable("timeline");
                timelineId = timeline.getTimelineId();
                withExtraTimeline = true;
            }
            // Both flags default to false when missing, and each factory sets only some of them.
            mIsSetAvatar = getArguments().getBoolean("KEY_SET_AVATAR", false);
            isFromParty=getArguments().getBoolean("PARTY_FROM",false);
        }
    }

    private void initFragmentHeader() {
        headerLayout = mFragmentView.findViewById(R.id.header_layout);
        exitButton = (ImageView) headerLayout.findViewById(R.id.header_left_btn_icon);
        actionButton = (ImageView) headerLayout.findViewById(R.id.header_right_btn_icon);

        exitButton.setImageResource(R.drawable.detail_close_icon);
        actionButton.setImageResource(R.drawable.titlebar_action_icon);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().supportFinishAfterTransition();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeline may still be null here if the fragment was opened by id and the
                // request has not returned yet.
                TimelineMoreDialogHelper.showMoreDialog(getBaseActivity(), timeline, true, mIsSetAvatar);
            }
        });
        RippleUtil.setRippleBackground(getContext(), exitButton, actionButton);
    }

    private void initView() {
        topLayout = (RelativeLayout) mFragmentView.findViewById(R.id.top_layout);
        bottomLayout = (RelativeLayout) mFragmentView.findViewById(R.id.bottom_layout);
        gifView = (GifBiuProView) mFragmentView.findViewById(R.id.gif_view);
        favorLargeIcon = (ImageView) mFragmentView.findViewById(R.id.favor_large_icon);
        timelineDesc = (TextView) mFragmentView.findViewById(R.id.timeline_desc);
        dividerLine = (View) mFragmentView.findViewById(R.id.divider_line);
        userAvatar = (AvatarBiuView) mFragmentView.findViewById(R.id.user_avatar);
        favorCount = (TextView) mFragmentView.findViewById(R.id.favor_count);
        commentCount = (TextView) mFragmentView.findViewById(R.id.comment_count);
        actionLayout = (RelativeLayout) mFragmentView.findViewById(R.id.action_layout);
        favorButton = (FavorAnimView) mFragmentView.findViewById(R.id.favor_button);
        commentButton = (ImageView) mFragmentView.findViewById(R.id.comment_button);
        share_button = (ImageView) mFragmentView.findViewById(R.id.share_button);
        // Party mode hides the favor and comment controls before any data is shown; showCount
        // keeps them hidden later.
        favorCount.setVisibility(isFromParty?View.GONE:View.VISIBLE);
        commentCount.setVisibility(isFromParty?View.GONE:View.VISIBLE);
        favorButton.setVisibility(isFromParty?View.GONE:View.VISIBLE);
        commentButton.setVisibility(isFromParty?View.GONE:View.VISIBLE);
    }

    private void initEvent() {
        favorCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favorCountOnclick();
            }

        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentCountOnclick(true);
            }
        });

        commentCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commentCountOnclick(false);
            }
        });

        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButtonOnclick();
            }
        });

        topLayout.setOnClickListener(new View.OnClickListener() {
            // Starts as true because the bars are visible at first, so the first tap hides them
            // and hideHeaderFooter measures the heights before showHeaderFooter ever uses them.
            private boolean isShowing = true;
            @Override
            public void onClick(View v) {
                isShowing = !isShowing;
                if (isShowing) {
                    showHeaderFooter();
                } else {
                    hideHeaderFooter();
                }
            }
        });

        // Draws the passed timeline straight away and sets reload, so the detail request that
        // follows on resume does not size or load the image a second time.
        if (withExtraTimeline) {
            showTimeline(timeline);
            showCount(timeline);
            reload = true;
        }
    }

    private void loadTimelineDetail() {

        if (!TextUtils.isEmpty(timelineId)) {
            // The request is bound to the fragment lifecycle and runs on the IO scheduler through
            // SchedulersCompat. Nothing is requested when no id is known.
            getDataLayer().getTimelineManager().timelineDetailRequest(timelineId).compose(bindToLifecycle()).compose(SchedulersCompat.applyIoSchedulers()).subscribe(new Action1<TimelineDetail>() {
                @Override
                public void call(TimelineDetail timelineDetail) {
                    if (timelineDetail != null) {
                        TimelineDetailFragment.this.timelineDetail = timelineDetail;
                        // The detail also replaces timeline, so the click handlers and the
                        // more-actions dialog use the fresh data.
                        timeline = timelineDetail;
                        // Status 2 takes the path that shows only the media and hides the favor
                        // count and the action row.
                        if (timelineDetail.getStatus() == 2) {
                            showTimelineDeleted();
                        } else {
                            showTimeline(timelineDetail);
                            showCount(timelineDetail);
                            reload = true;
                            // Marks the post as the current user's own, which changes what the
                            // more-actions dialog is given.
                            if (timelineDetail.getUser().getUid().equals(KuaipaiService.getInstance().getUserId())) {
                                mIsSetAvatar = true;
                            }
                        }
                    }
                }
            }, new Action1<Throwable>() {
                // Failures are ignored, and whatever was drawn before stays on screen.
                @Override
                public void call(Throwable throwable) {

                }
            });
        }
    }

    private void showTimelineDeleted() {
        // Reads the field just set in loadTimelineDetail. It loads the image without the resizing
        // done in showTimeline, and leaves the avatar and text as they were.
        if (!TextUtils.isEmpty(timelineDetail.getMediaurl())) {
            gifView.setSize(timelineDetail.getFrames());
            Glide.with(this).load(PhotoUtil.getLargePic(timelineDetail.getMediaurl(), timelineDetail.getWidth(), timelineDetail.getHeight(), timelineDetail.getFrames())).override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(gifView);
        }
        favorCount.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
    }

    private void showTimeline(Timeline timelineDetail) {
        if (timelineDetail != null) {
            // On the first draw only, the image view is reset and given the full display width.
            // Its height comes from ViewUtil.getHeight using the post's width and height.
            if (!reload) {
                gifView.clearStatus();
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
                p.width = DisplayUtil.getDisplayWidth();
                p.height = ViewUtil.getHeight(DisplayUtil.getDisplayWidth(), timelineDetail.getWidth(), timelineDetail.getHeight());
                gifView.setLayoutParams(p);

                if (!TextUtils.isEmpty(timelineDetail.getMediaurl())) {
                    gifView.setSize(timelineDetail.getFrames());
                    gifView.setRatio(timelineDetail.getWidth(), timelineDetail.getHeight());
                    Glide.with(this).load(PhotoUtil.getLargePic(timelineDetail.getMediaurl(), timelineDetail.getWidth(), timelineDetail.getHeight(), timelineDetail.getFrames())).override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(gifView);
                }
            }

            userAvatar.setUser(timelineDetail.getUser());

            // 文字
            if (TextUtils.isEmpty(timelineDetail.getText())) {
                timelineDesc.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            } else {
                timelineDesc.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
                // 设置内容和@
                TagAtUtil.display(getBaseActivity(), timelineDesc, timelineDetail.getText());
            }

            favorButton.setTimeline(timelineDetail);
            // Set again on each draw. When the favor animation ends, the detail is fetched again
            // so the favor count matches the server.
            favorButton.setAnimationFinishListener(new FavorAnimView.OnAnimationFinishListener() {
                @Override
                public void onFinish() {
                    loadTimelineDetail();
                }
            });
        }
    }

    private void showCount(Timeline timeline) {
        if (timeline != null) {
            // A zero count hides its label. A non-zero count shows it, except in party mode. The
            // text is set only while an activity is attached, because getString needs one.
            if (timeline.getFavCount() != 0) {
                if (getBaseActivity() != null) {
                    favorCount.setText(getString(R.string.favor_count, timeline.getFavCount()));
                }
                favorCount.setVisibility(isFromParty?View.GONE:View.VISIBLE);
            } else {
                favorCount.setVisibility(View.GONE);
            }
            if (timeline.getCmtCount() != 0) {
                if (getBaseActivity() != null) {
                    commentCount.setText(getString(R.string.comment_count, timeline.getCmtCount()));
                }
                commentCount.setVisibility(isFromParty?View.GONE:View.VISIBLE);
            } else {
                commentCount.setVisibility(View.GONE);
            }
        }
    }

    private void showHeaderFooter() {
        // The animator runs from 1 to 0 and is used only for its animated value; the update
        // listener moves the bars. At value 0.5 with a 120 px header, the header sits at -60 px
        // and the footer at half its height below.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.headerLayout, "xxxx", 1, 0).setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float val = (Float) animation.getAnimatedValue();
                headerLayout.setTranslationY(-headerHeight * val);
                bottomLayout.setTranslationY(bottomHeight * val);
            }
        });
        anim.start();
    }

    private void hideHeaderFooter() {
        // Heights are read before each hide, so later changes to the bar sizes are picked up. The
        // animation runs from 0 to 1, which pushes the header up by its full height and the footer
        // down by its full height.
        headerHeight = headerLayout.getHeight();
        bottomHeight = bottomLayout.getHeight();
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.headerLayout, "xxxx", 0, 1).setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float val = (Float) animation.getAnimatedValue();
                headerLayout.setTranslationY(-headerHeight * val);
                bottomLayout.setTranslationY(bottomHeight * val);
            }
        });
        anim.start();
    }

    private void favorCountOnclick() {
        if (timeline != null) {
            TimelinefavorActivity.startActivity(getBaseActivity(), timeline.getTimelineId());
        }
    }

    /**
     * The comment button passes true and the comment count passes false. The author id is null
     * when the timeline has no user.
     */
    private void commentCountOnclick(boolean showInput) {
        if (timeline != null) {
            String timelineUserId = null;
            if (timeline.getUser() != null) {
                timelineUserId = timeline.getUser().getUid();
            }
            TimelineCommentActivity.startActivity(getBaseActivity(), timeline.getTimelineId(), timelineUserId, showInput);
        }
    }

    private void shareButtonOnclick() {
        // Works only after a detail has loaded; with only a passed-in timeline, a tap does nothing
        // until the request succeeds. The current image bitmap from gifView is included in the
        // share info.
        if (timelineDetail != null) {
            TimelneShareHelper.showShareDialog(getBaseActivity(), TimelneShareHelper.buildShareInfo(timelineDetail, gifView.getSrcBitmap()), false);
        }
    }

    /**
     * EventBus calls this on the main thread. A deleted comment on this same timeline triggers a
     * reload so the comment count drops.
     */
    public void onEventMainThread(TimelineEvent.CommentDelete event) {
        if (event != null && !TextUtils.isEmpty(event.getTimelineId()) && event.getTimelineId().equals(timelineId)) {
            loadTimelineDetail();
        }
    }
}
