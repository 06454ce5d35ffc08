/*
 * An image button on a profile screen that either opens the camera for the signed-in user or
 * follows and unfollows another user. setUser picks the mode by comparing the user's uid with the
 * service's current user id, then sets the icon and installs the matching click listener. In
 * follow mode, a click reads the stored user's relation bits and calls the follow manager. On
 * success it flips the lowest relation bit, redraws through changeImageWithStatus and posts a
 * follow or unfollow event. The stored user is saved with the view state, and restoring it goes
 * back through setUser.
 */
package im.kuaipai.ui.views.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belvinor.live.top.dto.user.User;
import com.belvinor.live.top.dto.user.UserAvatar;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.FollowEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraActivity;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.Subscriber;
import rx.functions.Action1;

public class ProfileFollowButton extends ImageView{
    /**
     * Holds the user last passed to setUser. The follow listener reads this field at click time,
     * so a later setUser changes which uid it acts on and whose relation it updates.
     */
    private User innerUser;
    private BaseManager.CallBack<UserAvatar> mAvatarUploadSuccessCallback;

    public ProfileFollowButton(Context context){
        super(context);
    }

    public ProfileFollowButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ProfileFollowButton(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileFollowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        Bundle bundle = new Bundle();
        // The keys written here must match the ones read in onRestoreInstanceState.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putSerializable("user", innerUser);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        if (state instanceof Bundle){
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("instanceState");
            // Restoring through setUser rebuilds the icon and listener as well. If the user is
            // missing, setUser receives null and does nothing.
            setUser((User)bundle.getSerializable("user"));
            super.onRestoreInstanceState(superState);
            return;
        }
        // Any state that is not this view's Bundle goes straight to the parent.
        super.onRestoreInstanceState(state);
    }

    public void setUser(User user){
        // A null user is ignored, so the previous user, icon and listener stay in place.
        if (user != null){
            innerUser = user;
            // A matching uid means the profile shown belongs to the signed-in user, so the button
            // becomes a camera shortcut.
            if (user.getUid().equals(KuaipaiService.getInstance().getUserId())){
                setImageResource(R.drawable.profiles_camera_icon);
                setOnClickListener(ClickUtil.onClickListenerWrap(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // The camera starts only when the current activity is a BaseActivity and
                        // requestCameraPermission returns true. When it returns false, nothing
                        // starts from this click.
                        if (ActivityManager.getInstance().currentActivity() instanceof BaseActivity &&
                                PermissionUtil.requestCameraPermission((BaseActivity) ActivityManager.getInstance().currentActivity(), 17)) {
                            Bundle args = new Bundle();
                            // Passes 1 under KEY_CAMERA_FROM to CameraActivity.
                            args.putInt("KEY_CAMERA_FROM", 1);
                            ((BaseActivity) ActivityManager.getInstance().currentActivity()).startActivity(CameraActivity.class, args);
                        }
                    }
                }));
            }else{
                changeImageWithStatus(user.getRelation());
                setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Both the following and the mutual state count as followed, so the click
                        // unfollows; any other state follows.
                        if (BitsUtil.isFollowing(innerUser.getRelation()) || BitsUtil.isMutualFollow(innerUser.getRelation())){
                            AppDataLayer.getInstance().getFollowManager().unfollowAction(innerUser.getUid())
                                    .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                    .subscribe(new Action1<Boolean>(){
                                        @Override
                                        public void call(Boolean aBoolean){
                                            // Clears the lowest relation bit and keeps the others,
                                            // so relation 3 becomes 2. The icon is then chosen
                                            // from the new value.
                                            innerUser.setRelation(innerUser.getRelation() & ~1);
                                            changeImageWithStatus(innerUser.getRelation());
                                            // Posts the change on the default EventBus with this
                                            // uid so other subscribers can update.
                                            EventBus.getDefault().post(new FollowEvent.UnFollow(innerUser.getUid()));
                                        }
                                    }, new Action1<Throwable>(){
                                        @Override
                                        public void call(Throwable throwable){

                                        }
                                    });
                        }else{
                            AppDataLayer.getInstance().getFollowManager().followAction(innerUser.getUid())
                                    .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                    .subscribe(new Subscriber<Boolean>(){
                                        @Override
                                        public void onStart(){
                                            // onStart runs as the subscription begins, so the
                                            // analytics event is logged on every follow click,
                                            // whatever the request's outcome.
                                            AnalyseUtil.onEvent(getContext(), "PROFILE_FOLLOW_CLICK");
                                        }

                                        @Override
                                        public void onCompleted(){

                                        }

                                        @Override
                                        public void onError(Throwable e){

                                        }

                                        @Override
                                        public void onNext(Boolean aBoolean){
                                            // Sets the lowest relation bit, so relation 0 becomes
                                            // 1 and relation 2 becomes 3.
                                            innerUser.setRelation(innerUser.getRelation() | 1);
                                            changeImageWithStatus(innerUser.getRelation());
                                            EventBus.getDefault().post(new FollowEvent.Follow(innerUser.getUid()));
                                        }
                                    });
                        }
                    }
                });
            }
        }
    }

    private void changeImageWithStatus(int status){
        // Mutual is tested before following, so a status that satisfies both shows the mutual
        // icon. A status that satisfies neither falls through to the follow icon.
        if (BitsUtil.isMutualFollow(status)){
            setImageResource(R.drawable.profiles_mutual_icon);
        }else if (BitsUtil.isFollowing(status)){
            setImageResource(R.drawable.profiles_following_icon);
        }else{
            setImageResource(R.drawable.profiles_follow_icon);
        }
    }

    public void setOnAvatarUploadSuccessCallback(BaseManager.CallBack<UserAvatar> callback){
        this.mAvatarUploadSuccessCallback = callback;
    }
}
