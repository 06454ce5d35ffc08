/*
 * Connects the app to Weibo for the current app user. It covers SSO login, fetching the Weibo
 * profile, posting a status with an image, and sharing through the Weibo client. One instance is
 * kept per app user id, and it starts with the OAuth token stored in preferences. login replaces
 * that token in memory when authorization succeeds, and saveAccessToken writes a token to
 * preferences. The API methods use the in-memory token and return early when it is missing.
 * Results arrive asynchronously through CallBack or AuthCallBack, and some early returns invoke no
 * callback at all.
 */
package im.kuaipai.component.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareConstants;
import im.kuaipai.component.weibo.openapi.StatusesAPI;
import im.kuaipai.component.weibo.openapi.UsersAPI;
import im.kuaipai.component.weibo.openapi.models.User;
import im.kuaipai.service.KuaipaiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Weibo Service
 * 
 */
public class WeiboService {

	/**
	 * Keyed by the app user id, so switching accounts gives a separate instance with its own
	 * token.
	 */
	private static Map<String, WeiboService> instanceMap = new HashMap<String, WeiboService>();

	private AuthInfo mAuthInfo;

	private SsoHandler mSsoHandler;

	private Oauth2AccessToken mAccessToken;

	/**
	 * Loads the token stored in preferences; mAccessToken is null if none is stored or it cannot
	 * be parsed.
	 */
	public WeiboService() {
		mAccessToken = getAccessToken();
	}

	/**
	 * Creates the instance for the current user on first use; later calls with the same user id
	 * return that same object.
	 */
	public static WeiboService getInstance() {
		if (instanceMap.get(KuaipaiService.getInstance().getUserId()) == null) {
			instanceMap.put(KuaipaiService.getInstance().getUserId(),
					new WeiboService());
		}
		return instanceMap.get(KuaipaiService.getInstance().getUserId());

	}

	/**
	 * The returned SsoHandler must receive the activity's result so that AuthListener gets called;
	 * getSsoHandler returns the same handler later.
	 */
	public SsoHandler login(Activity activity, final AuthCallBack authCallBack) {
		mAuthInfo = new AuthInfo(ContextUtil.getAppContext(),
				"YOUR_WEIBO_APP_KEY", "http://chat.example",
				"all");
		mSsoHandler = new SsoHandler(activity, mAuthInfo);
		mSsoHandler.authorize(new AuthListener(authCallBack));
		return mSsoHandler;
	}

	public SsoHandler getSsoHandler() {
		return mSsoHandler;
	}

	/**
	 * Every failure path reports code -1 with a null message.
	 */
	public void getUser(final CallBack<User> callBack) {
		if (mAccessToken == null) {
			logger.e("[getUser]mAccessToken is null");
			if (callBack != null) {
				callBack.onFailed(-1, null);
			}
			return;
		}
		final UsersAPI usersAPI = new UsersAPI(ContextUtil.getAppContext(),
				"YOUR_WEIBO_APP_KEY", mAccessToken);
		// A missing uid is reported with code -1; otherwise the uid must be a numeric string, or
		// parseLong throws before any request is made.
		String uidStr = mAccessToken.getUid();
		if (TextUtils.isEmpty(uidStr)) {
			logger.e("[getUser]uid is empty");
			if (callBack != null) {
				callBack.onFailed(-1, null);
			}
			return;
		}
		long uid = Long.parseLong(uidStr);
		usersAPI.show(uid, new RequestListener() {
			@Override
			public void onComplete(String response) {
				if (callBack != null) {
					callBack.onSuccess(User.parse(response));
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				logger.e("[getUser]", e);
				if (callBack != null) {
					callBack.onFailed(-1, null);
				}
			}
		});
	}

	/**
	 * With no token or no bitmap, this logs and returns without calling callBack, so the caller
	 * waits for nothing.
	 */
	public void publish(@NonNull String status, Bitmap bitmap, String lat,
			String lng, final CallBack<Boolean> callBack) {
		logger.d("[publish]status=" + status);
		if (mAccessToken == null) {
			logger.e("[publish]mAccessToken is null");
			return;
		}
		if (bitmap == null) {
			logger.e("[publish]bitmap is null");
			return;
		}
		StatusesAPI statusesAPI = new StatusesAPI(
				ContextUtil.getAppContext(), "YOUR_WEIBO_APP_KEY",
				mAccessToken);
		statusesAPI.upload(status, bitmap, lat, lng, new RequestListener() {
	            @Override
	            public void onWeiboException(WeiboException e) {
	                // The user sees a toast, and the callback gets code -1 with the exception's
	                // class name as its message.
	                ToastUtil.showToast();
	                if (callBack != null) {
                        callBack.onFailed(-1, WeiboException.class.getSimpleName());
                    }
	                logger.e("[publish] error", e);
	            }
	            @Override
	            public void onComplete(String response) {
	                if (callBack != null) {
	                    callBack.onSuccess(true);
	                }
	            }
	        });
	}
	
	/**
	 * As in the bitmap version, a missing token or null data returns without calling callBack.
	 */
	public void publish(@NonNull String status, byte[] data, String lat,
            String lng, final CallBack<Boolean> callBack) {
        if (mAccessToken == null) {
            logger.e("[publish]mAccessToken is null");
            return;
        }
        if (data == null) {
            logger.e("[publish]data is null");
            return;
        }
        
        // The data is copied into a stream because the upload call takes a ByteArrayOutputStream;
        // a write failure is only logged, and the upload still goes ahead.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	try {
        	byteArrayOutputStream.write(data);
		} catch (IOException e) {
			logger.e("[publish]byteArrayOutputStream.write(data) error", e);
		}
    	logger.d("[publish]byte size=" + byteArrayOutputStream.toByteArray().length/1024 + "kb");
		StatusesAPI statusesAPI = new StatusesAPI(
				ContextUtil.getAppContext(), "YOUR_WEIBO_APP_KEY",
				mAccessToken);
		statusesAPI.upload(status, byteArrayOutputStream, lat, lng, new RequestListener() {
			@Override
			public void onWeiboException(WeiboException e) {
				ToastUtil.showToast();
				if (callBack != null) {
				    callBack.onFailed(-1, WeiboException.class.getSimpleName());
				}
				logger.e("[publish] error", e);
			}
			@Override
			public void onComplete(String response) {
			    if (callBack != null) {
			        callBack.onSuccess(true);
			    }
			}
		});
	}
	
	/**
	 * Sends the text and image to the installed Weibo client, then asks for the response carried
	 * in the activity's current intent.
	 */
	public void share(Activity activity, String title, String desc, String url,
			Bitmap picBitmap, final CallBack<Boolean> callBack) {
		IWeiboShareAPI shareAPI = WeiboShareSDK.createWeiboAPI(activity,
				ShareConstants.WeiboAppKey);
		shareAPI.registerApp();

		WeiboMultiMessage multiMessage = new WeiboMultiMessage();

		multiMessage.textObject = getWeiboTextObj(title, desc, url);
        multiMessage.imageObject = getImageObject(title, desc, url, picBitmap);

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the transaction id for this request.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = multiMessage;

		shareAPI.sendRequest(activity, request);
		shareAPI.handleWeiboResponse(activity.getIntent(),new IWeiboHandler.Response() {

					@Override
					public void onResponse(BaseResponse baseResp) {
						if (callBack != null) {
							// Only an errCode of 0 counts as success; any other code gives
							// onSuccess(false), not onFailed.
							callBack.onSuccess(baseResp.errCode == 0 ? true
									: false);
						}
					}
				});

	}

	/**
	 * Encodes the same bitmap twice as JPEG, at quality 100 for the full image and quality 80 for
	 * the thumbnail.
	 */
	private ImageObject getImageObject(String title, String desc, String url,
			Bitmap photo) {
		ImageObject imageObject = new ImageObject();
		imageObject.title = title;
		imageObject.description = desc;
		imageObject.actionUrl = url;
		imageObject.imageData = BitmapTool.bitmap2Bytes(photo, Bitmap.CompressFormat.JPEG, 100);
		imageObject.thumbData = BitmapTool.bitmap2Bytes(photo, Bitmap.CompressFormat.JPEG,
				80);
		return imageObject;
	}

	/**
	 * Example: title "cat", desc "hi", url "u" gives "#cat# hi u"; with an empty title the text is
	 * "hi u".
	 */
	private TextObject getWeiboTextObj(String title, String desc, String url) {
		TextObject textObject = new TextObject();
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(title)) {
		    text.append("#").append(title).append("# ");
		}
		text.append(desc).append(" ").append(url);
		textObject.text = text.toString();
		textObject.title = title;
		return textObject;
	}

	/**
	 * Builds a token from only the token string and expiry, stores it in memory, and saves it to
	 * preferences as JSON.
	 */
	public void saveAccessToken(String token, long expiresTime) {
		mAccessToken = new Oauth2AccessToken();
		mAccessToken.setToken(token);
		mAccessToken.setExpiresTime(expiresTime);
		PreferenceUtils.setWeiboAccessToken(JSON.toJSONString(mAccessToken));
	}

	/**
	 * Reads the token again from preferences instead of mAccessToken; it is valid only while the
	 * current time is before its expiry time.
	 */
	public boolean isValidAccessToken() {
		Oauth2AccessToken token = getAccessToken();
		return token != null && System.currentTimeMillis() < token.getExpiresTime() ? true
				: false;
	}

	/**
	 * Returns null on empty data or bad JSON, so callers must treat null as "not logged in".
	 */
	private Oauth2AccessToken getAccessToken() {
		String data = PreferenceUtils.getWeiboAccessToken();
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		try {
			return JSON.parseObject(data, Oauth2AccessToken.class);
		} catch (Exception e) {
			logger.e("[getAccessToken]JSON.parseObject error", e);
			return null;
		}
	}

	class AuthListener implements WeiboAuthListener {

		private AuthCallBack authCallBack;
		AuthListener(AuthCallBack authCallBack) {
			this.authCallBack = authCallBack;
		}

		@Override
		public void onComplete(Bundle values) {
			logger.d("[onComplete]");
			/* 从 Bundle 中解析 Token */
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				logger.d("[onComplete]"
						+ "getUid=" + mAccessToken.getUid()
						+ ",getExpiresTime=" + mAccessToken.getExpiresTime());
				if (authCallBack != null) {
				    authCallBack.onSuccess(mAccessToken.getUid(), mAccessToken.getToken(), mAccessToken.getExpiresTime());
                }

			} else {
				String code = values.getString("code", "");
				logger.e("[onComplete]Session is inValid,code=" + code);
				if (authCallBack != null) {
				    authCallBack.onFail();
                }
			}
		}

		@Override
		public void onCancel() {
			logger.d("[onCancel]");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			logger.e("[onWeiboException]", e);
			if (authCallBack != null) {
                authCallBack.onFail();
            }
		}
	}

	/**
	 * onFailed does nothing by default, so a subclass only has to implement onSuccess.
	 */
	public static abstract class CallBack<T> {
		public abstract void onSuccess(T result);
		public void onFailed(int errorCode, String msg) {
		}
	}
	
	public static interface AuthCallBack {
	    void onSuccess(String uid, String token, long expiresTime);
	    void onFail();
	}

	protected static final Logger logger = Logger.getInstance(WeiboService.class
			.getName());

}
