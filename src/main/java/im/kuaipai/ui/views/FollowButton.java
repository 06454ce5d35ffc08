/*
 * Follow/unfollow button for another user, built on ClipButton, that shows one of three icons
 * based on the user's relation bits. setUser stores the user, paints the current state, installs
 * the click handler and sets the width to 30dp. A click sends a follow or unfollow request. On
 * success it sets or clears bit 0x01 of the relation, repaints and posts a FollowEvent; on failure
 * nothing changes. The button is invisible when the user is the signed-in user, and also when
 * hiding is enabled and the user is already followed.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;

public class FollowButton extends ClipButton {

    private User user;
    /**
     * When true, users who are already followed or mutual get an invisible button.
     */
    private boolean isHideFlowing;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * changeButton reads this flag, so set it before setUser for the first paint to use it.
     */
    public void setIsHideFlowing(boolean isHideFlowing) {
        this.isHideFlowing = isHideFlowing;
    }

    /**
     * A null user is ignored. The click handler closes over this user, so later clicks update the
     * same object.
     */
    public void setUser(final User user) {
        if (user != null) {
            this.user = user;
            changeButton();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follows only when the relation is neither following nor mutual; any other
                    // relation leads to an unfollow.
                    if (!BitsUtil.isFollowing(user.getRelation()) && !BitsUtil
                            .isMutualFollow(user.getRelation())) {
                        AppDataLayer.getInstance().getFollowManager().followAction(user.getUid())
                                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        // Sets bit 0: a relation of 0x02 becomes 0x03.
                                        user.setRelation(user.getRelation() | 0x01);
                                        changeButton();
                                        EventBus.getDefault().post(new FollowEvent.Follow(user.getUid()));
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });
                    } else {
                        AppDataLayer.getInstance().getFollowManager().unfollowAction(user.getUid())
                                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        // Clears bit 0: a relation of 0x03 becomes 0x02.
                                        user.setRelation(user.getRelation() & ~1);
                                        changeButton();
                                        EventBus.getDefault().post(new FollowEvent.UnFollow(user.getUid()));
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });
                    }
                }
            });

            // The button must already have layout params, for example from inflation. The width is
            // forced to 30dp on every call.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = DisplayUtil.dip2px(30f);
            setLayoutParams(layoutParams);
        }
    }

    private void changeButton() {
        // Compares the signed-in user's id with this user's uid using equals.
        if (KuaipaiService.getInstance().getUserId().equals(user.getUid())) {// self
            setVisibility(View.INVISIBLE);
        } else {// other
            setVisibility(View.VISIBLE);

            // hideFlowing sets only visibility, so the icon below is still updated for a hidden
            // button.
            if (isHideFlowing) {// hide flowing button
                hideFlowing();
            }
            // Mutual is checked before following, so a relation that matches both shows the mutual
            // icon.
            if (BitsUtil.isMutualFollow(user.getRelation())) {
                setMutualFollowButton();
            } else if (BitsUtil.isFollowing(user.getRelation())) {
                setFollowingButton();
            } else {
                setUnFollowButton();
            }
        }
    }

    protected void setMutualFollowButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.user_mutual_icon), null, null);
        // A text size of 0 leaves only the top drawable visible.
        setTextSize(0);
        setTextBg(getResources().getColor(R.color.black));
    }

    protected void setFollowingButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.user_follow_icon), null, null);
        setTextSize(0);
        setTextBg(getResources().getColor(R.color.black));
    }

    protected void setUnFollowButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.user_add_icon), null, null);
        setTextSize(0);
        // Only the not-followed state uses the cyan background; both followed states use black.
        setTextBg(getResources().getColor(R.color.base_cyan));
    }

    private void hideFlowing() {
        if (BitsUtil.isMutualFollow(user.getRelation()) || BitsUtil.isFollowing(user.getRelation())) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }
}
