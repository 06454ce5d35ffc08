/*
 * Runs the entry screen: a full-screen looping video behind buttons that open LoginActivity in
 * register or login mode, or start Weibo or WeChat sign-in. Weibo sign-in asks the server whether
 * the account is new. A known account goes straight to MainActivity. A new one has its Weibo
 * profile fetched and registered and its avatar copied to the server first. The access token is
 * saved only after either path succeeds. The fragment listens on EventBus from view creation until
 * onDestroy, and a LoginFinishEvent stops the video and finishes the host activity.
 */
package im.kuaipai.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareConstants;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.component.weibo.openapi.models.User;
import im.kuaipai.event.LoginEvent;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.ui.activity.LoginActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.views.LoginVideoView;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.wxapi.WXEntryActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class EnterFragment extends BaseFragment {
	protected final Logger logger = Logger.getInstance(EnterFragment.class.getName());
	private static final String APP_ID = ShareConstants.WeixinAppKey;
	private View registerButton;
	private View loginButton;
	private int awesome = -1;
	private LoginVideoView videoView;
	private View awesomeDoor;
    private View weiboLoginButton;
    private View wechatLoginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_enter, container, false);
		initView(view);
		// Paired with unregister in onDestroy; until then onEventMainThread receives
		// LoginFinishEvent.
		EventBus.getDefault().register(this);
		return view;
	}

	private void initView(View view) {
		registerButton = view.findViewById(R.id.register_button);
		loginButton = view.findViewById(R.id.login_button);
		weiboLoginButton = view.findViewById(R.id.weibo_login_button);
		wechatLoginButton = view.findViewById(R.id.wechat_login_button);
		videoView = (LoginVideoView) view.findViewById(R.id.video);
		awesomeDoor = view.findViewById(R.id.awesome_door);


        weiboLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiboLogin();
            }
        });
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The register button passes 1 and the login button passes 0 to the same activity.
				LoginActivity.startLoginActivity(getBaseActivity(), 1);
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.startLoginActivity(getBaseActivity(), 0);
			}
		});
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatLogin();
            }
        });
		// swallow all touches on this area
		awesomeDoor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

        // The WeChat button is shown only when the WeChat app is installed, because sign-in goes
        // through that app's API.
        if (WXApiManager.getInstance().getApi().isWXAppInstalled()) {
            wechatLoginButton.setVisibility(View.VISIBLE);
        } else {
            wechatLoginButton.setVisibility(View.GONE);
        }

		initVideo();
	}

	private void initVideo() {
		// Builds an android.resource URI from the package name and the raw resource id, so the
		// video is played from the app's own resources.
		Uri uri = Uri.parse("android.resource://" + getBaseActivity().getPackageName() + "/" +
				 R.raw.video_star_enter);
		videoView.setVideoURI(uri);
		videoView.setEnabled(false);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Looping and start are set in the prepared callback, once the player can play.
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		});
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		// Sizes the view to the full display width and height.
		params.width = DisplayUtil.getDisplayWidth();
		params.height = DisplayUtil.getDisplayHeight();
		videoView.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard appears.
		getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		if (videoView != null) {
			// Continues playback that onPause paused. The null check covers the time after
			// onDestroy or a login-finish event has cleared the view.
			videoView.resume();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    private void wechatLogin() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_key", 1);
        getBaseActivity().startActivity(WXEntryActivity.class, bundle);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the app name plus uptime in milliseconds, so each auth request carries a
        // different value.
        req.state = getString(R.string.app_name) + SystemClock.uptimeMillis();
        WXApiManager.getInstance().getApi().sendReq(req);
    }

    private void weiboLogin() {
        WeiboService.getInstance().login(getBaseActivity(), new WeiboService.AuthCallBack() {
            @Override
            public void onSuccess(final String uid, final String accessToken, final long expiresTime) {
                // uid is parsed to a long for the server call, which replies whether this Weibo
                // account is new.
                getDataLayer().getUserManager().sinaOauthAction(accessToken, Long.valueOf(uid))
                        .compose(bindToLifecycle())
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean isNew) {
                                // New accounts go through weiboRegister. Known accounts open
                                // MainActivity with true, finish this activity and store the
                                // token.
                                if (isNew) {
                                    logger.d("[weiboLogin]sinaOauth onSuccess,new user");
                                    weiboRegister(uid, accessToken, expiresTime);
                                } else {
                                    logger.d("[weiboLogin]sinaOauth onSuccess,old user");
                                    MainActivity.startActivity(getBaseActivity(), true);
                                    getBaseActivity().finish();
                                    WeiboService.getInstance().saveAccessToken(accessToken, expiresTime);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
            }

            @Override
            public void onFail() {
            }
        });
    }

    private void weiboRegister(final String uid, final String accessToken, final long expiresTime) {
        WeiboService.getInstance().getUser(new WeiboService.CallBack<User>() {
            @Override
            public void onSuccess(final User result) {
                logger.d("[weiboRegister]WeiboService getUser onSuccess");
                // A null profile skips registration and only shows a toast.
                if (result != null) {
                    getDataLayer().getUserManager().sinaRegisterAction(accessToken, Long.valueOf(uid),
                            result.avatar_hd, result.description, result.name, result.gender,
                            String.valueOf(result.province), String.valueOf(result.city))
                            .compose(bindToLifecycle())
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap(new Func1<Boolean, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> call(Boolean isNew) {
                                    byte[] bytes;
                                    try {
                                        // Downloads the profile avatar at its original size and
                                        // re-encodes it as JPEG at quality 100, blocking this io
                                        // thread until the bytes are ready.
                                        bytes = Glide.with(EnterFragment.this)
                                                .load(result.avatar_hd)
                                                .asBitmap()
                                                .toBytes(Bitmap.CompressFormat.JPEG, 100)
                                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                                .get();
                                    } catch (Exception e) {
                                        // A null image skips the upload and setAvatarAction, but
                                        // the success action that opens MainActivity still runs.
                                        return Observable.just((byte[]) null);
                                    }
                                    return Observable.just(bytes);
                                }
                            })
                            .flatMap(new Func1<byte[], Observable<String>>() {
                                @Override
                                public Observable<String> call(byte[] imgBytes) {
                                    // A null from the download step skips the upload and is passed
                                    // on.
                                    if (imgBytes == null) {
                                        return Observable.just((String) null);
                                    }
                                    return getDataLayer().getResourceManager().uploadAvatarAction(imgBytes);
                                }
                            })
                            .flatMap(new Func1<String, Observable<Void>>() {
                                @Override
                                public Observable<Void> call(String imgKey) {
                                    if (imgKey == null) {
                                        return Observable.just((Void) null);
                                    }
                                    // Sets the uploaded image key as the account's avatar.
                                    return getDataLayer().getUserManager().setAvatarAction(imgKey);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Void>() {
                                @Override
                                public void call(Void aVoid) {
                                    // Opens MainActivity with false, where the known-user path
                                    // passes true, then finishes and stores the token.
                                    MainActivity.startActivity(getBaseActivity(), false);
                                    getBaseActivity().finish();
                                    WeiboService.getInstance().saveAccessToken(accessToken, expiresTime);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // An error from registration, upload or setting the avatar
                                    // ends the chain here, so MainActivity is not opened and the
                                    // token is not saved.
                                    ErrorCodeUtil.getInstance().handleError(throwable);
                                }
                            });
                } else {
                    ToastUtil.showToast();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Weibo SSO handler when one exists, so an authorization that
        // returns through another activity reaches the login callback.
        if (WeiboService.getInstance().getSsoHandler() != null) {
            WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		if (videoView != null) {
			// Paused rather than stopped, so onResume can continue playback.
			videoView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			// Stops playback and clears the field, so later lifecycle callbacks skip the video.
			videoView.suspend();
			videoView.stopPlayback();
			videoView = null;
		}
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(LoginEvent.LoginFinishEvent event) {
		// Stops the video at once instead of waiting for onDestroy, which runs only later, after
		// finish.
		if (videoView != null) {
			videoView.suspend();
			videoView.stopPlayback();
			videoView = null;
		}
		getBaseActivity().finish();
	}
}
