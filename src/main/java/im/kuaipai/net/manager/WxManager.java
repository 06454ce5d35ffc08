/*
 * Calls the WeChat SNS endpoints directly, through a Retrofit instance built in setApi on the
 * shared OkHttp client rather than httpApi's service factory. Both methods return the raw WxToken
 * and WxUserInfo replies, with no HttpResultFunc unwrapping and no caching.
 */
package im.kuaipai.net.manager;

import im.kuaipai.manager.HttpConnectionManager;
import im.kuaipai.model.net.WxToken;
import im.kuaipai.model.net.WxUserInfo;
import im.kuaipai.net.serviceapi.WxService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Wx Manager
 *
 */
public class WxManager extends BaseManager {

	private WxService wxService;

	@Override
	protected void setApi() {
		// Retrofit 2 rejects a base URL that does not end in a slash, hence the appended "/". Gson
		// converts the JSON replies.
		Retrofit retrofit = new Retrofit.Builder().client(httpApi.getOkHttpClientInstance())
				.baseUrl(HttpConnectionManager.WX_SNS_BASE + "/")
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		wxService = retrofit.create(WxService.class);
	}

	/**
	 * 用code向微信服务器请求access token
	 *
	 */
 	public Observable<WxToken> wxTokenRequest(String appId, String appSec, String code){

		return wxService.queryWechatToken(appId,appSec,code);
	}

	/**
	 * 向微信服务器请求用户信息
	 *
	 */
	public Observable<WxUserInfo> wxUserInfoRequest(String accessToken, String openId){

		return wxService.queryWechatUserInfo(accessToken,openId);
	}


}
