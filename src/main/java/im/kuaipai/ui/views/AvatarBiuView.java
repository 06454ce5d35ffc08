/*
 * Shows a user's avatar in a circular frame view, choosing a small, normal or large image variant
 * and a badge size from the view's laid-out width, and playing a frame strip when the user has a
 * GIF avatar. Two entry points fill it: setDbUser takes the local model and setUser takes the
 * transfer object. Only setUser stores the user, and that stored user later decides whether clicks
 * are handled and whether avatar-update events apply. While attached, the view listens on the
 * default EventBus so that a new GIF avatar for the signed-in user is reloaded in place.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.ProfileEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PhotoUtil;

public class AvatarBiuView extends RelativeLayout {
    /**
     * Last user passed to setUser; besides being reloaded on avatar events, its presence decides
     * whether setOnClickListener keeps or drops a listener.
     */
    private User user;

    /**
     * Whether the verification badge may show; setUser overwrites it, and the avatar-update
     * handler passes it back in when it reloads.
     */
    private boolean showVLogo = true;

    private CircleBiuView userAvatar;
    private ImageView userVerifyIcon;

    private Context mContext;

    public AvatarBiuView(Context context) {
        this(context, null);
    }

    public AvatarBiuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarBiuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout preview skips inflation, so both child views stay null there and the setters
        // cannot run in the preview.
        if (isInEditMode())
            return;

        mContext = context;

        // Inflates into this RelativeLayout itself; the two lookups below depend on those ids
        // existing in widget_avatar_biu.
        inflate(context, R.layout.widget_avatar_biu, this);
        userAvatar = (CircleBiuView) findViewById(R.id.user_avatar_view);

        userVerifyIcon = (ImageView)findViewById(R.id.user_verify_icon);
    }

    /**
     * Fills the view from the local user model, taking the frame count from getAvatarFrames and
     * showing the badge for flagged users regardless of showVLogo. It does not assign the user
     * field, so the listener set at the end is kept only if setUser stored a user earlier.
     */
    public void setDbUser(final im.kuaipai.model.User user){
        if(user != null){
            userAvatar.clearStatus();
            // The size tier comes from the inner width in the layout params, so layout params must
            // exist before this call, and MATCH_PARENT or WRAP_CONTENT give a negative width that
            // lands in this smallest tier. Example: an 80dp width with 5dp padding on each side
            // leaves 70dp, which is neither at most 40 nor above 75, so the normal tier with a
            // 16dp badge is used.
            if (getLayoutParams().width - getPaddingLeft()- getPaddingRight() <= DisplayUtil.dip2px(40f) ){
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(12f);
                vlp.height = DisplayUtil.dip2px(12f);
                userVerifyIcon.setLayoutParams(vlp);
                if (!TextUtils.isEmpty(user.getGifAvatar())) {

                    // A GIF avatar is a strip of frames: the frame count and a 3:4 ratio go to the
                    // frame view, and Glide loads at original size so the strip keeps the pixel
                    // sizes the view splits it by.
                    userAvatar.setSize(user.getAvatarFrames());
                    userAvatar.setRatio(3,4);

                    Glide.with(getContext()).load(PhotoUtil.getMiniBiuAvatar(user.getGifAvatar(), user.getAvatarFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    // A static avatar is a single frame; loaded as a bitmap, it reaches
                    // CircleBiuView.setImageBitmap, which clips it to a circle.
                    userAvatar.setSize(1);
                    userAvatar.setRatio(1,1);
                    Glide.with(getContext()).load(PhotoUtil.getMiniAvatar(user.getAvatar())).asBitmap().into(userAvatar);
                }
            }else
            if (getLayoutParams().width - getPaddingLeft()- getPaddingRight()  > DisplayUtil.dip2px(75f) ){
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(22f);
                vlp.height = DisplayUtil.dip2px(22f);
                userVerifyIcon.setLayoutParams(vlp);

                if (!TextUtils.isEmpty(user.getGifAvatar())) {
                    userAvatar.setRatio(3,4);
                    userAvatar.setSize(user.getAvatarFrames());
                    Glide.with(getContext()).load(PhotoUtil.getLargeBiuAvatar(user.getGifAvatar(),user.getAvatarFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    userAvatar.setSize(1);
                    Glide.with(getContext()).load(PhotoUtil.getLargeAvtar(user.getAvatar())).asBitmap().into(userAvatar);
                }
            }
            else{
                // Inner widths above 40dp up to and including 75dp land here.
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(16f);
                vlp.height = DisplayUtil.dip2px(16f);
                userVerifyIcon.setLayoutParams(vlp);
                if (!TextUtils.isEmpty(user.getGifAvatar())) {
                    userAvatar.setSize(user.getAvatarFrames());
                    userAvatar.setRatio(3,4);
                    Glide.with(getContext()).load(PhotoUtil.getNormalBiuAvatar(user.getGifAvatar(), user.getAvatarFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);

                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    userAvatar.setSize(1);
                    Glide.with(getContext()).load(PhotoUtil.getNormalAvatar(user.getAvatar())).asBitmap().into(userAvatar);
                }
            }

            // Badge visibility follows the celebrity bit in the user's flag bits.
            if(BitsUtil.isCelebrity(user.getFlagBits())){
                userVerifyIcon.setVisibility(View.VISIBLE);
            }else {
                userVerifyIcon.setVisibility(View.GONE);
            }

            // Opening the profile uses BaseActivity.startActivity, so views in any other context
            // get no click handling; the clicked user's uid goes to ProfileActivity in the bundle.
            if (mContext instanceof BaseActivity) {
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyseUtil.onEvent(getContext(), "AVATAR_CLICK");
                        Bundle b = new Bundle();
                        b.putString("uid", user.getUid());
                        ((BaseActivity) mContext).startActivity(ProfileActivity.class, b);
                    }
                });
            }
        }
    }

    public void setUser(User user) {
        setUser(user, true);
    }

    /**
     * Stores the user and the badge setting, then makes the same tier and image choice as
     * setDbUser, taking the frame count from getFrames; static avatars here also load at original
     * size.
     */
    public void setUser(User user, boolean showLogo) {
        if (user != null) {
            this.user = user;
            this.showVLogo = showLogo;

            userAvatar.clearStatus();

            if (getLayoutParams().width - getPaddingLeft()- getPaddingRight() <= DisplayUtil.dip2px(40f) ){
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(12f);
                vlp.height = DisplayUtil.dip2px(12f);
                userVerifyIcon.setLayoutParams(vlp);
                if (!TextUtils.isEmpty(user.getGifAvatar())) {

                    userAvatar.setSize(user.getFrames());
                    userAvatar.setRatio(3,4);

                    Glide.with(getContext()).load(PhotoUtil.getMiniBiuAvatar(user.getGifAvatar(), user.getFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    userAvatar.setSize(1);
                    Glide.with(getContext()).load(PhotoUtil.getMiniAvatar(user.getAvatar())).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                }
            }else
            if (getLayoutParams().width - getPaddingLeft()- getPaddingRight()  > DisplayUtil.dip2px(75f) ){
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(22f);
                vlp.height = DisplayUtil.dip2px(22f);
                userVerifyIcon.setLayoutParams(vlp);

                if (!TextUtils.isEmpty(user.getGifAvatar())) {
                    userAvatar.setRatio(3,4);
                    userAvatar.setSize(user.getFrames());
                    Glide.with(getContext()).load(PhotoUtil.getLargeBiuAvatar(user.getGifAvatar(),user.getFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    userAvatar.setSize(1);
                    Glide.with(getContext()).load(PhotoUtil.getLargeAvtar(user.getAvatar())).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                }
            }
            else{
                ViewGroup.LayoutParams vlp = userVerifyIcon.getLayoutParams();
                vlp.width = DisplayUtil.dip2px(16f);
                vlp.height = DisplayUtil.dip2px(16f);
                userVerifyIcon.setLayoutParams(vlp);

                if (!TextUtils.isEmpty(user.getGifAvatar())) {
                    userAvatar.setSize(user.getFrames());
                    userAvatar.setRatio(3,4);
                    Glide.with(getContext()).load(PhotoUtil.getNormalBiuAvatar(user.getGifAvatar(), user.getFrames())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    userAvatar.setSize(1);
                    Glide.with(getContext()).load(PhotoUtil.getNormalAvatar(user.getAvatar())).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(userAvatar);
                }
            }

            // The badge needs both the celebrity bit and showLogo.
            if(BitsUtil.isCelebrity(user.getFlagBits()) && showVLogo){
                userVerifyIcon.setVisibility(View.VISIBLE);
            }else {
                userVerifyIcon.setVisibility(View.GONE);
            }

            // Because the user was stored above, the overridden setOnClickListener keeps this
            // listener.
            if (mContext instanceof BaseActivity) {
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyseUtil.onEvent(getContext(), "AVATAR_CLICK");
                        Bundle b = new Bundle();
                        b.putString("uid", user.getUid());
                        ((BaseActivity) mContext).startActivity(ProfileActivity.class, b);
                    }
                });
            }
        }
    }

    /**
     * Replaces only the inner avatar's layout params; the badge keeps its own.
     */
    public void setAvatarLayoutParams(@NonNull LayoutParams lp) {
        userAvatar.setLayoutParams(lp);
    }

    /**
     * Swaps any listener for null while no user has been stored, so the view is not clickable
     * through this method before setUser.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (user != null)
            super.setOnClickListener(l);
        else
            super.setOnClickListener(null);
    }

    /**
     * Bypasses Glide and hands the bitmap straight to the frame view, which does the circular
     * clipping.
     */
    public void setImageBitmap(Bitmap bmp) {
        userAvatar.setImageBitmap(bmp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;

        // Registering on attach and unregistering on detach ties the subscription to the window
        // lifetime; edit mode skips both.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode())
            return;

        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread. It acts only when the stored user is the
     * signed-in user and the event carries a GIF URL, then updates the stored user and reloads
     * through setUser with the current badge setting. The id from getUserId is dereferenced, so it
     * must be non-null here.
     */
    public void onEventMainThread(ProfileEvent.UpdateAvatar event) {
        if (event != null && user != null && KuaipaiService.getInstance().getUserId().equalsIgnoreCase(user.getUid())) {
            if (!TextUtils.isEmpty(event.gifAvatarUrl)) {
                user.setGifAvatar(event.gifAvatarUrl);
                this.setUser(user,showVLogo);
            }

        }
    }
}
