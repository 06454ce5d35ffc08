/*
 * Declares the Retrofit endpoints for a user's account and profile actions and queries. Each one
 * is posted as a form-encoded body built from the caller's ArrayMap of parameters. Each method
 * returns an RxJava Observable that emits the server's HttpResult wrapper with a typed payload.
 * Sign-in, sign-up, password reset and the Sina and WeChat oauth/register calls carry a
 * SessionInfo, and the profile setters carry Void. The queries return UserConfig or UserDetail,
 * and the remaining actions a Boolean, Integer or String. The keys each endpoint expects are
 * supplied entirely by the callers.
 */
package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.user.SessionInfo;
import com.belvinor.live.top.dto.user.UserConfig;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.model.net.HttpResult;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface UserService {
    /**
     * 上传用户手机通讯录
     */
    @POST("/top/i_user_action/upload_contacts")
    @FormUrlEncoded
    Observable<HttpResult<Boolean>> uploadContactsAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 绑定手机号
     */
    @POST("/top/i_user_action/bind_phone")
    @FormUrlEncoded
    Observable<HttpResult<Boolean>> bindPhoneAction(@FieldMap ArrayMap<String, Object> params);


    /**
     * 发送验证码
     */
    @POST("/top/i_user_action/send_authcode")
    @FormUrlEncoded
    Observable<HttpResult<Void>> sendAuthCodeAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 修改密码
     */
    @POST("/top/i_user_action/reset_password")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> resetPasswordAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 新浪微博授权
     */
    @POST("/top/i_user_action/sina_oauth")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> sinaOauthAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 新浪微博注册
     */
    @POST("/top/i_user_action/sina_register")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> sinaRegisterAction(@FieldMap ArrayMap<String, Object> params);

    /**
     *微信授权
     */
    @POST("/top/i_user_action/wechat_oauth")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> wechatOauthAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 微信注册
     */
    @POST("/top/i_user_action/wechat_register")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> wechatRegisterAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 退出登录
     */
    @POST("/top/i_user_action/logout")
    @FormUrlEncoded
    Observable<HttpResult<Boolean>> logoutAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 登录
     */
    @POST("/top/i_user_action/signin")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> signinAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 注册
     */
    @POST("/top/i_user_action/signup")
    @FormUrlEncoded
    Observable<HttpResult<SessionInfo>> signupAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 设置性别
     */
    @POST("/top/i_user_action/set_gender")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setGenderAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 设置头像
     */
    @POST("/top/i_user_action/set_avatar")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setAvatarAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 设置动态头像
     */
    @POST("/top/i_user_action/set_gif_avatar")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setGifAvatarAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 设置昵称
     */
    @POST("/top/i_user_action/set_nick")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setNickAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * The result carries a Void payload, so success can only be judged from the status in the
     * HttpResult wrapper. Its Void siblings work the same way.
     */
    @POST("/top/i_user_action/set_avatar_nick_gender")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setAvatarNickGenderAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * The Void payload here is read the same way as in set_avatar_nick_gender above.
     */
    @POST("/top/i_user_action/set_nick_gender")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setNickGenderAction(@FieldMap ArrayMap<String, Object> params);
    /**
     *设置签名
     */
    @POST("/top/i_user_action/set_signature")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setSignatureAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * 签到
     */
    @POST("/top/i_user_action/punch")
    @FormUrlEncoded
    Observable<HttpResult<Integer>> punchAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * The path segment is camelCase while most of its siblings use snake_case. It is matched
     * against the server literally, so it must stay exactly as written.
     */
    @POST("/top/i_user_action/setUnreadBadge")
    @FormUrlEncoded
    Observable<HttpResult<Void>> setUnreadBadgeAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * Unlike the Void setters, this action reports its outcome as a Boolean payload.
     */
    @POST("/top/i_user_action/switchApns")
    @FormUrlEncoded
    Observable<HttpResult<Boolean>> switchApnsAction(@FieldMap ArrayMap<String, Object> params);

    /**
     * This endpoint is one of three under i_user_query rather than i_user_action. Its HttpResult
     * payload is a UserConfig.
     */
    @POST("/top/i_user_query/get_userconfig")
    @FormUrlEncoded
    Observable<HttpResult<UserConfig>> queryUserConfig(@FieldMap ArrayMap<String, Object> params);

    /**
     * 获取用户信息
     */
    @POST("/top/i_user_query/getDetail")
    @FormUrlEncoded
    Observable<HttpResult<UserDetail>> queryDetail(@FieldMap ArrayMap<String, Object> params);

    /**
     * 根据昵称获取用户信息
     */
    @POST("/top/i_user_query/get_detail_by_nick")
    @FormUrlEncoded
    Observable<HttpResult<UserDetail>> queryDetailByNick(@FieldMap ArrayMap<String, Object> params);

    //获取授权码
    @FormUrlEncoded
    @POST("/top/i_user_action/oauth")
    Observable<HttpResult<String>> oauthAction(@FieldMap ArrayMap<String, Object> params);

    @FormUrlEncoded
    @POST("/top/i_user_action/complain_user")
    Observable<HttpResult<Boolean>> complainUserAction(@FieldMap ArrayMap<String, Object> params);

}
