/*
 * Receives WeChat SDK callbacks and completes either a WeChat login or a share. onCreate reads
 * which of the two the screen was opened for and hands the intent to the SDK, which reports back
 * through onResp. For login, the auth code is traded for an access token and the backend reports
 * whether the account is new. Then either MainActivity opens directly, or the WeChat profile is
 * fetched, registered, and its avatar downloaded, uploaded and set. The token, openId and profile
 * fields are filled by earlier callbacks and read by later steps, so these steps must run in that
 * order.
 */
package im.kuaipai.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareConstants;
import im.kuaipai.manager.HttpConnectionManager;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.model.net.WxToken;
import im.kuaipai.model.net.WxUserInfo;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.dialog.LoadingDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Values for EXTRA_KEY; login is assumed when the launch bundle or the key is absent.
     */
    public static final int EXTRA_LOGIN = 0x001;
    public static final int EXTRA_SHARE = 0x002;

    public static final String EXTRA_KEY = "extra_key";

    private final Logger logger = Logger.getInstance(WXEntryActivity.class.getSimpleName());

    /**
     * Chosen in onCreate. A value other than the two constants makes a successful response do
     * nothing and leaves the screen open.
     */
    private int extra_type = EXTRA_LOGIN;

    private static final String APP_ID = ShareConstants.WeixinAppKey;
    private static final String WX_SECRET = "YOUR_WX_SECRET";

    // Paths under HttpConnectionManager.WX_SNS_BASE.
    private static final String WX_REFRESH_TOKEN = "/oauth2/refresh_token?";
    private static final String WX_ACCESS_TOKEN_URL = "/oauth2/access_token?";
    private static final String WX_CHECK_ACCESS_TOKEN = "/oauth2/refresh_token?";
    private static final String WX_GET_INFO_URL = "/userinfo?";

    /**
     * Both are set from the token response before the backend check and read later to build the
     * user-info URL; doRegister also sends accessToken.
     */
    private String openId;
    private String accessToken;

    private IWXAPI wxApi;

    /**
     * Set by wxRegister only when the profile parses without an error message, just before
     * doRegister reads it.
     */
    private WxUserInfo mWxUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entery);
        wxApi = WXApiManager.getInstance().getApi();
        Bundle bundle = getParams_2();
        if (null != bundle) {
            extra_type = bundle.getInt(EXTRA_KEY, EXTRA_LOGIN);
        }
        // The SDK parses the launching intent and calls back onReq or onResp on this handler.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPageEnd(this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        logger.e(resp.errCode + "");
        // Any non-OK code, such as a cancelled or denied request, closes the screen without a
        // message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (extra_type == EXTRA_LOGIN) {
                    // The cast holds only for replies to a SendAuth request, which is why it
                    // happens only in login mode.
                    SendAuth.Resp cResp = (SendAuth.Resp) resp;
                    final String code = cResp.code;
                    getWXAccessToken(code);
                } else if (extra_type == EXTRA_SHARE) {
                    ToastUtil.showToast(R.string.share_success);
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest launch before the SDK handles it again.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * Trades the auth code for an access token and openid using the authorization_code grant. The
     * local accessTokenUrl below is the request URL, not the token. The accessToken field is set
     * in onSuccess.
     */
    private void getWXAccessToken(String code) {
        final StringBuilder builder = new StringBuilder();
        builder.append(HttpConnectionManager.WX_SNS_BASE).append(WX_ACCESS_TOKEN_URL);
        builder.append("appid=").append(APP_ID);
        builder.append("&secret=").append(WX_SECRET);
        builder.append("&code=").append(code);
        builder.append("&grant_type=authorization_code");
        final String accessTokenUrl = builder.toString();
        logger.e("[getAccessToken]");
        HttpConnectionManager.getInstance().getResult(accessTokenUrl, new BaseManager.CallBack<String>() {
            @Override
            public void onSuccess(String s) {
                WxToken res = null;
                try {
                    // A parse failure leaves res null, which falls through to the network-error
                    // branch below.
                    res = JSON.parseObject(s, WxToken.class);
                } catch (Exception ignored) {
                }
                // An error reply from WeChat carries errmsg, so only a response with an empty
                // errmsg counts as success.
                if (res != null && TextUtils.isEmpty(res.getErrmsg())) {
                    WXEntryActivity.this.accessToken = res.getAccess_token();
                    WXEntryActivity.this.openId = res.getOpenid();
                    // The backend check runs on an IO thread, delivers on the main thread, and is
                    // tied to the activity's lifecycle by bindToLifecycle.
                    getDataLayer().getUserManager().wechatOauthAction(WXEntryActivity.this.accessToken, openId, res.getUnionid())
                            .compose(WXEntryActivity.this.<Boolean>bindToLifecycle())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Boolean>() {
                                @Override
                                public void onStart() {
                                    LoadingDialog.startLoading(WXEntryActivity.this);
                                }

                                // Left empty; closing the screen is left to the login and
                                // registration paths started from onNext.
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A backend failure closes the screen with only a log entry
                                    // and no toast.
                                    logger.e(e.toString());
                                    finish();
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    // Example: the URL is WX_SNS_BASE followed by
                                    // "/userinfo?access_token=<token>&openid=<openId>". It is
                                    // built for both branches but used only when registering.
                                    String url =
                                            HttpConnectionManager.WX_SNS_BASE + WX_GET_INFO_URL +
                                                    "access_token=" + WXEntryActivity.this.accessToken +
                                                    "&openid=" + WXEntryActivity.this.openId;
                                    if (aBoolean) {
                                        // 未注册
                                        wxRegister(url);
                                    } else {
                                        // 登陆
                                        wxLogin();
                                    }
                                }
                            });
                } else {
                    ToastUtil.showToast(R.string.unknown_net_error);
                    finish();
                }
            }
        });
    }

    private void wxRegister(String url) {
        logger.e("[register]");
        HttpConnectionManager.getInstance().getResult(url, new BaseManager.CallBack<String>() {
            @Override
            public void onSuccess(String s) {
                // This local shadows the field; the field is assigned only after the profile
                // passes the errmsg check.
                WxUserInfo mWxUserInfo = null;
                try {
                    mWxUserInfo = JSON.parseObject(s, WxUserInfo.class);
                } catch (Exception ignored) {
                }
                if (mWxUserInfo != null && TextUtils.isEmpty(mWxUserInfo.getErrmsg())) {
                    WXEntryActivity.this.mWxUserInfo = mWxUserInfo;
                    doRegister();
                } else {
                    ToastUtil.showToast(R.string.register_failed);
                    finish();
                }
            }
        });
    }

    private void doRegister() {
        // The chain registers the account, downloads the WeChat avatar, uploads it, and sets it as
        // the user's avatar, each step feeding its result to the next. The Boolean returned by
        // registration is not checked.
        getDataLayer().getUserManager().
                wechatRegisterAction(accessToken,
                        mWxUserInfo.getOpenid(),
                        mWxUserInfo.getUnionid(),
                        mWxUserInfo.getHeadimgurl(),
                        "",
                        mWxUserInfo.getNickname(),
                        mWxUserInfo.getSex(),
                        mWxUserInfo.getProvince(),
                        mWxUserInfo.getCity())
                .subscribeOn(Schedulers.newThread())
                .flatMap(new Func1<Boolean, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Boolean aBoolean) {
                        byte[] bytes;
                        try {
                            // Glide's get() blocks until the image arrives, which is why this step
                            // runs off the main thread. The avatar is fetched at original size and
                            // re-encoded as JPEG at quality 100.
                            bytes = Glide.with(WXEntryActivity.this).load(mWxUserInfo.getHeadimgurl()).asBitmap().toBytes(Bitmap.CompressFormat.JPEG, 100).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        } catch (Exception e) {
                            // An empty result skips the upload and setAvatar. onNext never fires,
                            // so MainActivity is started here before onCompleted closes the screen.
                            MainActivity.startActivity(WXEntryActivity.this, false);
                            return Observable.empty();
                        }
                        return Observable.just(bytes);
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Func1<byte[], Observable<String>>() {
                    @Override
                    public Observable<String> call(byte[] bytes) {
                        // The string returned by the upload becomes the argument to
                        // setAvatarAction in the next step.
                        return getDataLayer().getResourceManager().uploadAvatarAction(bytes);
                    }
                })
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String s) {
                        return getDataLayer().getUserManager().setAvatarAction(s);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        WXEntryActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error at any step, including registration itself, shows the failure
                        // toast and closes the screen without starting MainActivity.
                        logger.e(e.toString());
                        ToastUtil.showToast(R.string.register_failed);
                        WXEntryActivity.this.finish();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // Runs only if setAvatarAction emits an item; onCompleted then closes this
                        // screen.
                        MainActivity.startActivity(WXEntryActivity.this, false);
                    }
                });
    }

    private void wxLogin() {
        logger.d("[login]");
        // Existing users go straight to MainActivity with the flag true, while the registration
        // paths pass false.
        MainActivity.startActivity(this, true);
        finish();
    }

}
