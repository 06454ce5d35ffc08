/*
 * Shows the signed-in user's own profile summary, with avatar, nick, signature and counts, and
 * opens the matching screen when a row is tapped. onCreateView inflates the layout once, finds the
 * views, wires throttled click streams, starts a user-detail load and registers with
 * MessageWatcher and EventBus; onDestroy undoes the last two. The loaded UserDetail sits in
 * mUserDetail behind mUserDetailLock, because the EventBus handlers change its counters while
 * spawned threads write it to the user cache. The notification row's trailing icon is a badge or
 * an arrow, chosen from PreferenceUtils.getNewNotifyCount().
 */
package im.kuaipai.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.user.UserDetail;
import com.belvinor.live.top.im.NotificationMessage;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.event.PartyEvent;
import im.kuaipai.event.PreferenceEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.event.UserEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.BaseProfileListActivity;
import im.kuaipai.ui.activity.HiPartyMineActivity;
import im.kuaipai.ui.activity.NotifyCatalogActivity;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.activity.SettingActivity;
import im.kuaipai.ui.im.ImMessageSimpleListener;
import im.kuaipai.ui.im.ImParserImpl;
import im.kuaipai.ui.im.MessageWatcher;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class YouFragment extends BaseFragment {
    /**
     * Root view kept for the fragment's whole life, so a later onCreateView returns the same tree
     * instead of inflating and wiring it again.
     */
    private View mFragmentView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View mUserLayout;
    private AvatarBiuView mUserAvatar;
    private TextView mNick;
    private TextView mSign;

    private TextView mFans;
    private TextView mFollowing;

    private TextView mNotify;
    private TextView mSetting;

    private View mFansLayout;
    private View mFollowingLayout;

    private TextView mGifNum;
    private TextView mPartyNum;
    private TextView mFavorNum;

    private View mGifLayout;
    private View mPartyLayout;
    private View mFavorLayout;

    /**
     * Last successful user-detail result; stays null until loadData delivers one, and every
     * handler below does nothing while it is null.
     */
    private UserDetail mUserDetail;
    /**
     * Shared by the main-thread counter edits and the background cacheUserDetail calls, so a cache
     * write never runs while a count is being changed.
     */
    private final Object mUserDetailLock = new Object();

    /**
     * Kept so onDestroy can remove the same instance from MessageWatcher.
     */
    private ImMessageSimpleListener imMessageSimpleListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call. Because of this, the view lookups, click
        // subscriptions, first load and both registrations each happen once per fragment instance,
        // not once per view creation.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_you, container, false);
            initView();
            bindListener();
            // false is passed on the first load; only pull-to-refresh passes true.
            loadData(false);
            initIMMessageListener();
            EventBus.getDefault().register(this);
        }

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Refreshes the badge one second after each resume. Observable.timer emits off the main
        // thread, so observeOn moves the drawable work back to it, and bindToLifecycle drops the
        // tick if the fragment is paused first.
        Observable.timer(1000 ,TimeUnit.MILLISECONDS)
                  .compose(bindToLifecycle())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Action1<Long>() {
                      @Override
                      public void call(Long aLong) {
                          showNotifyBadge();
                      }
                  });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view outlives the view lifecycle; detaching it from its old container lets
        // the next onCreateView return it, since Android refuses to add a view that still has a
        // parent.
        if (mFragmentView != null && mFragmentView.getParent() != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null only if onCreateView never ran for this instance.
        if (imMessageSimpleListener != null) {
            MessageWatcher.getInstance().removeListener(imMessageSimpleListener);
        }

        // Pairs with the single register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run before bindListener and loadData, which use the fields it fills.
     */
    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.base_cyan);

        mUserLayout = mFragmentView.findViewById(R.id.user_layout);

        mFansLayout = mFragmentView.findViewById(R.id.user_fans_layout);
        mFollowingLayout = mFragmentView.findViewById(R.id.user_following_layout);

        mGifLayout = mFragmentView.findViewById(R.id.user_gif);
        mFavorLayout = mFragmentView.findViewById(R.id.user_favor);
        mPartyLayout = mFragmentView.findViewById(R.id.user_party);

        mUserAvatar = (AvatarBiuView) mFragmentView.findViewById(R.id.user_avatar);
        mNick = (TextView) mFragmentView.findViewById(R.id.user_nick);
        mSign = (TextView) mFragmentView.findViewById(R.id.user_signature);

        mFans = (TextView) mFragmentView.findViewById(R.id.user_fans_num);
        mFollowing = (TextView) mFragmentView.findViewById(R.id.user_following_num);

        mNotify = (TextView) mFragmentView.findViewById(R.id.user_notify);

        mGifNum = (TextView) mFragmentView.findViewById(R.id.gif_num);
        mPartyNum = (TextView) mFragmentView.findViewById(R.id.party_num);
        mFavorNum = (TextView) mFragmentView.findViewById(R.id.favor_num);

        mSetting = (TextView) mFragmentView.findViewById(R.id.user_setting);
    }

    private void bindListener() {
        // Pull-to-refresh reloads with the force flag set; the spinner is stopped in bindData or
        // in loadData's null and error paths.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        // throttleFirst lets the first click through and ignores the rest in each 500 ms window,
        // so a double tap opens one profile screen, not two.
        RxView.clicks(mUserLayout)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        getBaseActivity().startActivity(ProfileActivity.class);
                    }
                });
        RxView.clicks(mFansLayout)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // BaseProfileListActivity gets a numeric PARAM_TYPE (1 here, 2, 3 and 4
                        // for the other rows) plus the current user's id.
                        Bundle data = new Bundle();
                        data.putInt("PARAM_TYPE", 1);
                        data.putString("PARAM_UID", KuaipaiService.getInstance().getUserId());
                        getBaseActivity().startActivity(BaseProfileListActivity.class, data);
                    }
                });

        RxView.clicks(mFollowingLayout)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Bundle data = new Bundle();
                        data.putInt("PARAM_TYPE", 2);
                        data.putString("PARAM_UID", KuaipaiService.getInstance().getUserId());
                        getBaseActivity().startActivity(BaseProfileListActivity.class, data);
                    }
                });

        RxView.clicks(mNotify)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        getBaseActivity().startActivity(NotifyCatalogActivity.class);
                    }
                });

        RxView.clicks(mGifLayout)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Bundle data = new Bundle();
                        data.putInt("PARAM_TYPE", 3);
                        data.putString("PARAM_UID", KuaipaiService.getInstance().getUserId());
                        getBaseActivity().startActivity(BaseProfileListActivity.class, data);
                    }
                });

        RxView.clicks(mPartyLayout)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // 直接看party
                        Bundle data = new Bundle();
                        // The party screen takes the user id under KEY_USER_ID, not PARAM_UID, and
                        // no PARAM_TYPE.
                        data.putString("KEY_USER_ID", KuaipaiService.getInstance().getUserId());
                        getBaseActivity().startActivity(HiPartyMineActivity.class, data);
                    }
                });

        RxView.clicks(mFavorLayout)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        Bundle data = new Bundle();
                        data.putInt("PARAM_TYPE", 4);
                        data.putString("PARAM_UID", KuaipaiService.getInstance().getUserId());
                        getBaseActivity().startActivity(BaseProfileListActivity.class, data);
                    }
                });

        RxView.clicks(mSetting)
                .compose(this.bindToLifecycle())
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        getBaseActivity().startActivity(SettingActivity.class);
                    }
                });
    }

    private void bindData() {
        // Returns early with no detail yet, or when the fragment is not attached, since getString
        // needs an attached fragment.
        if (mUserDetail == null || !isAdded()) {
            return;
        }

        mUserAvatar.setUser(mUserDetail);
        // An empty or null nick shows the null_name placeholder string instead.
        mNick.setText(TextUtils.isEmpty(mUserDetail.getNick()) ? getString(R.string.null_name) : mUserDetail.getNick());
        // Celebrity accounts show authInfo when it is non-empty and fall back to the signature
        // otherwise; all other accounts show the signature. For example, a celebrity flag with an
        // empty authInfo still shows the signature.
        mSign.setText(BitsUtil.isCelebrity(mUserDetail.getFlagBits()) ? (TextUtils.isEmpty(mUserDetail.getAuthInfo()) ? mUserDetail.getSignature() : mUserDetail.getAuthInfo()) : mUserDetail.getSignature());
        // getFollowed fills the fans count, getFollowing the following count.
        mFans.setText(String.valueOf(mUserDetail.getFollowed()));
        mFollowing.setText(String.valueOf(mUserDetail.getFollowing()));
        mGifNum.setText(String.valueOf(mUserDetail.getGifs()));
        mPartyNum.setText(String.valueOf(mUserDetail.getPartys()));
        mFavorNum.setText(String.valueOf(mUserDetail.getFavours()));

        mGifNum.setText(String.valueOf(mUserDetail.getGifs()));
        mPartyNum.setText(String.valueOf(mUserDetail.getPartys()));
        mFavorNum.setText(String.valueOf(mUserDetail.getFavours()));

        // Ends a pull-to-refresh that triggered this load; harmless when no refresh was running.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void initIMMessageListener() {
        // Any IM notification message refreshes the badge, so a new count shows without leaving
        // the screen.
        imMessageSimpleListener = new ImMessageSimpleListener(new ImParserImpl() {
            @Override
            public boolean onNotification(NotificationMessage msg) {
                showNotifyBadge();
                return true;
            }
        });

        MessageWatcher.getInstance().addListener(imMessageSimpleListener);
    }

    private void showNotifyBadge() {
        // Called from the resume timer, the IM listener and EventBus, any of which can fire while
        // detached; getResources on a detached fragment throws.
        if (isAdded()) {
            Drawable leftDrawable = getResources().getDrawable(R.drawable.you_notify_icon);
            // Compound drawables need explicit bounds; using the minimum size draws each icon at
            // its natural size.
            leftDrawable.setBounds(0 , 0 ,leftDrawable.getMinimumWidth() ,leftDrawable.getMinimumHeight());

            // A positive new-notification count shows the badge on the trailing side, while zero
            // or less shows the plain arrow.
            Drawable drawable = getResources().getDrawable(PreferenceUtils.getNewNotifyCount() > 0 ? R.drawable.common_badge : R.drawable.setting_arrow_icon);
            drawable.setBounds(0 ,0 ,drawable.getMinimumWidth() ,drawable.getMinimumHeight());

            // On API 17 and later the relative setter places the badge at the end edge, which
            // mirrors under right-to-left layouts.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ){
                mNotify.setCompoundDrawablesRelative(leftDrawable, null, drawable, null);
            }else{
                mNotify.setCompoundDrawables(leftDrawable, null, drawable, null);
            }

        }
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread, so the views can be touched
     * directly.
     */
    public void onEventMainThread(PreferenceEvent.NotifyBadge event) {
        showNotifyBadge();
    }

    /**
     * foreFresh is passed straight to userDetailRequest. onErrorReturn turns a failure into null,
     * so the success action's else branch stops the spinner; the error action covers failures
     * after that point.
     */
    private void loadData(boolean foreFresh) {
        getDataLayer().getUserManager()
                .userDetailRequest(foreFresh)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<UserDetail>applyIoSchedulers())
                .onErrorReturn(new Func1<Throwable, UserDetail>() {
                    @Override
                    public UserDetail call(Throwable throwable) {
                        return null;
                    }
                })
                .subscribe(new Action1<UserDetail>() {
                               @Override
                               public void call(UserDetail userDetail) {
                                   if (userDetail != null) {
                                       // Swapped under the lock so a background cacheUserDetail
                                       // from a counter handler never sees the field change
                                       // mid-write.
                                       synchronized (mUserDetailLock) {
                                           mUserDetail = userDetail;
                                       }
                                       bindData();

                                   } else {
                                       swipeRefreshLayout.setRefreshing(false);
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

    }

    // 发布成功
    public void onEventMainThread(TimelineEvent.PublishSuccess event) {
        // Every handler below follows one pattern: change a field of mUserDetail under the lock,
        // write the whole object to the cache on a new thread under the same lock, then update the
        // one TextView. Example: with 5 gifs, a PublishSuccess makes it 6 and mGifNum shows "6".
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setGifs(mUserDetail.getGifs() + 1);
            }
            // Each event starts its own thread, so several quick events queue on the lock and each
            // writes the detail as it stands when that thread gets the lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();

            mGifNum.setText(String.valueOf(mUserDetail.getGifs()));
        }
    }

    // 删除
    public void onEventMainThread(TimelineEvent.Delete event) {
        // Reverses PublishSuccess: one fewer gif, then cache and label, as above.
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setGifs(mUserDetail.getGifs() - 1);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();

            mGifNum.setText(String.valueOf(mUserDetail.getGifs()));
        }
    }

    // 赞
    public void onEventMainThread(TimelineEvent.TimelineLike event) {
        // Each like event adds one to the favour count shown in mFavorNum.
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setFavours(mUserDetail.getFavours() + 1);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();

            mFavorNum.setText(String.valueOf(mUserDetail.getFavours()));
        }
    }

    // 去赞
    public void onEventMainThread(TimelineEvent.TimelineUnlike event) {
        // An unlike takes one back off; with 3 favours, one unlike shows "2".
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setFavours(mUserDetail.getFavours() - 1);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();
            mFavorNum.setText(String.valueOf(mUserDetail.getFavours()));
        }
    }

    public void onEventMainThread(PartyEvent.CreatePartyEvent event) {
        // Creating a party raises the party count and refreshes mPartyNum the same way.
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setPartys(mUserDetail.getPartys() + 1);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();
            mPartyNum.setText(String.valueOf(mUserDetail.getPartys()));
        }
    }

    public void onEventMainThread(PartyEvent.ExitPartyEvent event) {
        // Leaving a party lowers the party count by one, cached and shown in the same order.
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setPartys(mUserDetail.getPartys() - 1);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager()
                                .cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();
            mPartyNum.setText(String.valueOf(mUserDetail.getPartys()));
        }
    }

    /**
     * Nick changes are copied into the cached detail so a later cached load shows the new name
     * too.
     */
    public void onEventMainThread(UserEvent.ProfileUpdateEvent event) {
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setNick(event.getName());
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager().cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();
            // Sets the raw name, not the null_name fallback that bindData applies to an empty
            // nick.
            mNick.setText(event.getName());
        }
    }

    /**
     * Stores the new signature in the detail and the cache the same way.
     */
    public void onEventMainThread(UserEvent.SignatureUpdate event) {
        if (mUserDetail != null) {
            synchronized (mUserDetailLock) {
                mUserDetail.setSignature(event.getSign());
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mUserDetailLock) {
                        getDataLayer().getUserManager().cacheUserDetail(mUserDetail, KuaipaiService.getInstance().getUserId());
                    }
                }
            }).start();

            // Writes the signature directly, without bindData's celebrity authInfo check.
            mSign.setText(event.getSign());
        }
    }
}
