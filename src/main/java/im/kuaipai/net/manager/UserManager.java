/*
 * Wraps the user endpoints of UserService as RxJava Observables. Each request method packs its
 * parameters into an ArrayMap, passes it with a per-call string to HttpBiuBody.putData, and
 * unwraps the reply with HttpResultFunc. Login, sign-up, third-party auth and password-reset
 * replies go through SessionHandler, which stores the returned session and reduces the result to
 * the new-user flag. User detail and config replies are written to the inherited mACache, and the
 * detail request can fall back to that cache when the network call fails. userService stays null
 * until setApi has run.
 */
package im.kuaipai.net.manager;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belvinor.flying.sec.MD5Helper;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.dto.user.SessionInfo;
import com.belvinor.live.top.dto.user.UserConfig;
import com.belvinor.live.top.dto.user.UserDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.event.UserEvent;
import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.UserService;
import im.kuaipai.service.KuaipaiService;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * User manager
 *
 */

public class UserManager extends BaseManager {


	/**
	 * Service proxy created in setApi from the inherited httpApi; every request method below calls
	 * through it.
	 */
	private UserService userService;

	/**
	 * Builds the UserService proxy. It must run before any request method is used.
	 */
	@Override
	protected void setApi() {
		userService = httpApi.getServiceInstance(UserService.class);
	}

	/**
	 * 获取用户详情
	 *
	 */
	public Observable<UserDetail> userDetailRequest(@NonNull final  String uid, boolean freshForce){
		// Single key "uid". The same uid is also captured to build the cache key when a detail
		// arrives.
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("uid",uid);

		// HttpResultFunc unwraps the reply into a UserDetail. doOnNext stores each non-null detail
		// under this uid, so a later failed request for the same user can fall back to the last
		// successful reply.
		Observable<UserDetail> detailObservable = userService.queryDetail(HttpBiuBody.getInstance().
				putData(dataMap,"Lj1UdzwP0x54nWKEpOnZ"))
				.map(new HttpResultFunc<UserDetail>())
				.doOnNext(new Action1<UserDetail>() {
					@Override
					public void call(UserDetail userDetail) {
						if (userDetail!=null){
							cacheUserDetail(userDetail,uid);
						}
					}
				});
		// if freshForce is false, the cached data is used when the request fails
		if (freshForce){
			return detailObservable;
		}else {
			// onErrorResumeNext swaps any error for getUserDetailCache(uid). Because that
			// Observable is deferred, the cache is read only once the fallback is subscribed,
			// after the network error.
			return detailObservable.onErrorResumeNext(getUserDetailCache(uid));
		}
	}

	/**
	 * Overload for the signed-in user. The uid is read from KuaipaiService at call time.
	 */
	public Observable<UserDetail> userDetailRequest(boolean freshForce){
		return userDetailRequest(KuaipaiService.getInstance().getUserId(),freshForce);
	}

	/**
	 * 根据用户昵称获取用户详情
	 *
	 */
	public Observable<UserDetail> detailByNickRequest(String nick) {
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("nick",nick);
		// The detail fetched by nick is returned as is and is not written to the cache.
		return userService.queryDetailByNick(HttpBiuBody.getInstance().
				putData(dataMap,"4j1UdzwP0x54nWK3pOnL"))
				.map(new HttpResultFunc<UserDetail>());
	}

	/**
	 * 获取用户配置
	 *
	 */
	public Observable<UserConfig> userConfigRequest(){
		// observeOn(Schedulers.io()) comes before doOnNext, so cacheUserConfig, marked
		// @WorkerThread, runs on an IO thread. Downstream subscribers also receive the config
		// there unless they switch threads again.
		return userService.queryUserConfig(HttpBiuBody.getInstance().
				putData("posjdzwlksghnWKEqnbah"))
				.map(new HttpResultFunc<UserConfig>())
				.observeOn(Schedulers.io())
				.doOnNext(new Action1<UserConfig>() {
					@Override
					public void call(UserConfig userConfig) {
						if (userConfig != null){
							cacheUserConfig(userConfig);
						}
					}
				});
	}

	/**
	 * 绑定手机号码
	 *
	 */
	public Observable<Boolean> bindPhoneAction(String phone,String authcode,String password){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("phone",phone);
		dataMap.put("authcode",authcode);
		// Only the MD5 digest of the password is sent. signInAction, signUpAction and
		// resetPwdAction hash it the same way, so the same password yields the same value in every
		// call.
		dataMap.put("password",MD5Helper.getMD5(password));
		return userService.bindPhoneAction(HttpBiuBody.getInstance().
				putData(dataMap,"po1hipdhvhwTPklwefmk"))
				.map(new HttpResultFunc<Boolean>());
	}

	/**
	 * 举报用户
	 *
	 */
	public Observable<Boolean> complainUserAction(String uid,String desc){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("uid",uid);
		dataMap.put("desc",desc);
		return userService.complainUserAction(HttpBiuBody.getInstance().
				putData(dataMap,"9xPxipdhvhwTPklwepdh"))
				.map(new HttpResultFunc<Boolean>());
	}

	/**
	 * 用户登出
	 *
	 */
	public Observable<Boolean> logoutAction(){
		return userService.logoutAction(HttpBiuBody.getInstance().
				putData("MNKghfTbkStVGC2V9uu0"))
				.map(new HttpResultFunc<Boolean>());
	}

	/**
	 * 第三方授权登录
	 *
	 */
	public Observable<String> oauthAction(String website,String appId){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("website",website);
		dataMap.put("appId",appId);
		return userService.oauthAction(HttpBiuBody.getInstance().
				putData(dataMap,"87U90OPLKQKb9xPxXS50H"))
				.map(new HttpResultFunc<String>());
	}

	/**
	 * 重置密码
	 *
	 */
	public Observable<Boolean> resetPwdAction(String phone,String authCode,String password){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("phone",phone);
		dataMap.put("authcode",authCode);
		dataMap.put("password",MD5Helper.getMD5(password));
		// The reply carries a SessionInfo. SessionHandler stores its session when it is non-empty,
		// and the caller receives the new-user flag as a Boolean.
		return userService.resetPasswordAction(HttpBiuBody.getInstance().
				putData(dataMap,"kljhH61JchwTPkmZoitf"))
				.map(new HttpResultFunc<SessionInfo>()).compose(new SessionHandler());
	}

	/**
	 * 向用户手机发送手机验证码接口
	 *
	 */
	public Observable<Void> sendAuthCodeAction(String phone,int authType){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("phone",phone);
		dataMap.put("authcodeType",authType);

		return userService.sendAuthCodeAction(HttpBiuBody.getInstance().
				putData(dataMap,"CeP3H61JchwTPkmZCiuE"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置未读角标数
	 *
	 */
	public Observable<Void> setUnreadBadgeAction(int badge){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("badges",badge);
		return userService.setUnreadBadgeAction(HttpBiuBody.getInstance().
				putData(dataMap,"B4G6DRPbUzMe84UfnoXP"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户头像
	 *
	 */
	public Observable<Void> setAvatarAction(String avatarKey){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("avatar",avatarKey);
		return userService.setAvatarAction(HttpBiuBody.getInstance().
				putData(dataMap,"er34yxtVopRigljwzlkj"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户头像，昵称，性别
	 *
	 */
	public Observable<Void> setAvatarNickGenderAction(int gender,String avatarKey,String nick){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("genderType",gender);
		dataMap.put("avatar",avatarKey);
		dataMap.put("nick",nick);
		return userService.setAvatarNickGenderAction(HttpBiuBody.getInstance().
				putData(dataMap,"89JBnxtVopRigljwzBNM"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户性别
	 *
	 */
	public Observable<Void> setGenderAction(int gender){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("genderType",gender);
		return userService.setGenderAction(HttpBiuBody.getInstance().
				putData(dataMap,"DhjlnxtVopRigljwqpod"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置动态头像
	 *
	 */
	public Observable<Void> setGifAvatarAction(String gifAvatarKey,String avatarKey,int frameNum,int width,int height){
		// The animated and the still avatar keys are sent together with the frame count and the
		// pixel width and height.
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("gifAvatar",gifAvatarKey);
		dataMap.put("avatar",avatarKey);
		dataMap.put("frames",frameNum);
		dataMap.put("width",width);
		dataMap.put("height",height);
		return userService.setGifAvatarAction(HttpBiuBody.getInstance().
				putData(dataMap,"5ak4yxtVopRigljwzVop"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户昵称
	 *
	 */
	public Observable<Void> setNickAction(String nick){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("nick",nick);
		return userService.setNickAction(HttpBiuBody.getInstance().
				putData(dataMap,"jknxtVopoTFRljwzLop"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户昵称，性别
	 *
	 */
	public Observable<Void> setNickGenderAction(int gender,String nick){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("genderType",gender);
		dataMap.put("nick",nick);
		return userService.setNickGenderAction(HttpBiuBody.getInstance().
				putData(dataMap,"920JBnxtVopRigljwzBNM"))
				.map(new HttpResultFunc<Void>());
	}

	/**
	 * 设置用户个性签名
	 *
	 */
	public Observable<Void> setSignatureAction(final String signature){
		// signature is final so the doOnNext callback can capture it for the event.
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("signature",signature);
		return userService.setSignatureAction(HttpBiuBody.getInstance().
				putData(dataMap,"uknplKYopoTFRljwapod"))
				.map(new HttpResultFunc<Void>())
				.doOnNext(new Action1<Void>() {
					@Override
					public void call(Void aVoid) {
						// Posted only when the request emits an item, so a failed request posts no
						// SignatureUpdate.
						EventBus.getDefault().post(new UserEvent.SignatureUpdate(signature));
					}
				});

	}

	/**
	 * 用户登录接口
	 *
	 */
	public Observable<Boolean> signInAction(String phone,int countryCode,String password){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("phone",phone);
		dataMap.put("countryCode",countryCode);
		dataMap.put("password", MD5Helper.getMD5(password));
		// Subscribers receive the server's new-user flag. By the time that value arrives,
		// SessionHandler has already saved the session.
		return userService.signinAction(HttpBiuBody.getInstance().
				putData(dataMap,"fKdtKFLbJ5akO4gDc3AJ"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 用户首次注册
	 *
	 */
	public Observable<Boolean> signUpAction(String phone,int countryCode,String password,String authCode){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("phone",phone);
		dataMap.put("countryCode",countryCode);
		dataMap.put("password",MD5Helper.getMD5(password));
		dataMap.put("authcode",authCode);
		return userService.signupAction(HttpBiuBody.getInstance().
				putData(dataMap,"oYexOsMWa496ul1TVVQN"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 基于微博授权登录
	 *
	 * @param accessToken 微博accessToken
	 * @param tid 微博UID
	 */
	public Observable<Boolean> sinaOauthAction(String accessToken,long tid){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("token",accessToken);
		dataMap.put("tid",tid);
		return userService.sinaOauthAction(HttpBiuBody.getInstance().
				putData(dataMap,"fKdtKFLbJ5akO4gDc3AJ"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 微博首次登陆注册
	 *
	 * @param accessToken 微博accessToken
	 * @param tid 微博UID
	 */
	public Observable<Boolean> sinaRegisterAction(String accessToken,long tid,String avatar
			,String decs,String nick,String gender,String province,String city){
		// The parameter names differ from the keys sent: decs goes under "desc" and nick under
		// "name". Gender here is a String.
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("token",accessToken);
		dataMap.put("tid",tid);
		dataMap.put("avatar",avatar);
		dataMap.put("desc",decs);
		dataMap.put("name",nick);
		dataMap.put("gender",gender);
		dataMap.put("province",province);
		dataMap.put("city",city);
		return userService.sinaRegisterAction(HttpBiuBody.getInstance().
				putData(dataMap,"fKdtKFLbJ5akO4gDc3AJ"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 开关apns
	 *
	 */
	public Observable<Boolean> switchApnsAction(boolean openApns){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("open",openApns);
		return userService.switchApnsAction(HttpBiuBody.getInstance().
				putData(dataMap,"7rbC3Tw4JATr4QHaejCF"))
				.map(new HttpResultFunc<Boolean>());
	}

	/**
	 * 基于微信授权登录
	 *
	 */
	public Observable<Boolean> wechatOauthAction(String accessToken,String openId,String unionId){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("token",accessToken);
		dataMap.put("openid",openId);
		dataMap.put("unionid",unionId);
		return userService.wechatOauthAction(HttpBiuBody.getInstance().
				putData(dataMap,"pKdtKFLbJ5akO4gDapod"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 微信首次登陆注册
	 *
	 */
	public Observable<Boolean> wechatRegisterAction(String accessToken,String openId,String unionId,String avatar
			,String desc,String nick,int sex,String province,String city){
		// Unlike sinaRegisterAction, gender is an int sent under "sex".
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("token",accessToken);
		dataMap.put("openid",openId);
		dataMap.put("unionid",unionId);
		dataMap.put("avatar",avatar);
		dataMap.put("desc",desc);
		dataMap.put("name",nick);
		dataMap.put("sex",sex);
		dataMap.put("province",province);
		dataMap.put("city",city);
		return userService.wechatRegisterAction(HttpBiuBody.getInstance().
				putData(dataMap,"NFLbKFLbJ5akO4gDRigl"))
				.map(new HttpResultFunc<SessionInfo>())
				.compose(new SessionHandler());
	}

	/**
	 * 上传联系人
	 *
	 */
	public Observable<Boolean> uploadContactsAction(String contacts){
		ArrayMap<String,Object> dataMap = new ArrayMap<>();
		dataMap.put("contacts",contacts);
		return userService.uploadContactsAction(HttpBiuBody.getInstance().
				putData(dataMap,"UD6cMOB5j4IffYvxLLhi"))
				.map(new HttpResultFunc<Boolean>());
	}

	//cache data
	//获取用户详情缓存
	public Observable<UserDetail> getUserDetailCache(@NonNull final String uid){
		// defer postpones the cache read until subscription, so building this Observable for every
		// detail request does no cache access. The key is the prefix plus uid; for example, uid
		// "42" gives "CACHE_USERDETAIL_NAME42". Whatever the cache returns, cast to UserDetail, is
		// emitted as the single item.
		return Observable.defer(new Func0<Observable<UserDetail>>() {
			@Override
			public Observable<UserDetail> call() {
				return Observable.just((UserDetail) mACache.getAsObject("CACHE_USERDETAIL_NAME"+uid));
			}
		});
	}

	/**
	 * Same deferred read, but for one config entry with no per-user key. It holds whichever config
	 * was cached last.
	 */
	public Observable<UserConfig> getUserConfigCache(){
		return Observable.defer(new Func0<Observable<UserConfig>>() {
			@Override
			public Observable<UserConfig> call() {
				return Observable.just((UserConfig) mACache.getAsObject("CACHE_USERCONFIG_NAME"));
			}
		});
	}

	@WorkerThread
	public void cacheUserDetail(UserDetail userDetail,@NonNull String uid){
		// The key must match the one built in getUserDetailCache, including the uid suffix, or the
		// fallback cannot find this entry.
		mACache.put("CACHE_USERDETAIL_NAME"+uid,userDetail);
	}

	@WorkerThread
	public void cacheUserConfig(UserConfig userConfig){
		mACache.put("CACHE_USERCONFIG_NAME",userConfig);
	}

	/**
	 * 打卡接口
	 */
	public Observable<Integer> punchAction(){
		// Takes no parameters, so null is passed as the data map. The reply unwraps to an Integer.
		return userService.punchAction(HttpBiuBody.getInstance().
				putData(null, "LJPxipdhv93Y6GBwepom"))
				.map(new HttpResultFunc<Integer>());
	}

	/**
	 * Transformer shared by the sign-in, sign-up, OAuth, register and reset calls. It turns an
	 * Observable of SessionInfo into one of Boolean.
	 */
	private static class SessionHandler implements Observable.Transformer<SessionInfo,Boolean>{

		/**
		 * SessionInfo 第三方登陆，第三方注册，手机登陆，手机注册 成功的 session 以及是否是新用户
		 */
		@Override
		public Observable<Boolean> call(Observable<SessionInfo> sessionInfoObservable) {
			// Switching to IO first keeps saveSession off the caller's thread. doOnNext runs
			// before flatMap, so the session is stored before the flag is emitted.
			return sessionInfoObservable
					.observeOn(Schedulers.io())
					.doOnNext(new Action1<SessionInfo>() {
						@Override
						public void call(SessionInfo sessionInfo) {
							saveSession(sessionInfo);
						}
					})
					.flatMap(new Func1<SessionInfo, Observable<Boolean>>() {
								 @Override
								 public Observable<Boolean> call(SessionInfo sessionInfo) {
									 // A null SessionInfo yields an empty stream: the subscriber
									 // gets onCompleted with no value instead of a null Boolean.
									 return sessionInfo == null ? Observable.<Boolean>empty():Observable.just(sessionInfo.isIsNew());
								 }

							 }
					);
		}

		private void saveSession(SessionInfo sessionInfo) {
			// Both session and uid must be non-empty, or nothing is stored. The flag is still
			// emitted for any non-null SessionInfo, even one that is not stored.
			if (sessionInfo != null
					&& !TextUtils.isEmpty(sessionInfo.getSession())
					&& !TextUtils.isEmpty(sessionInfo.getUid())) {
				//save session info
				TopConfig.session = sessionInfo.getSession();
				// The static TopConfig fields and the KuaipaiService account are both set from the
				// same SessionInfo. startImIfNeeded is called last, after both hold the new uid
				// and session.
				TopConfig.uid = sessionInfo.getUid();
				KuaipaiService.getInstance().setAccount(sessionInfo.getUid(), sessionInfo.getSession());
				KuaipaiApp.instance().startImIfNeeded();
			}
		}
	}
}
