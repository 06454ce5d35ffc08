/*
 * Declares the Retrofit GET endpoints of the WeChat OAuth flow, resolved against the base URL of
 * their Retrofit instance. The first trades an authorization code plus app id and secret for a
 * WxToken, and the second uses that token and the openid to fetch a WxUserInfo.
 */
package im.kuaipai.net.serviceapi;

import im.kuaipai.model.net.WxToken;
import im.kuaipai.model.net.WxUserInfo;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface WxService {
    /***
     * 获取微信token
     */
    @GET("oauth2/access_token?grant_type=authorization_code")
    Observable<WxToken> queryWechatToken(@Query("appid") String appId,@Query("secret") String appSecret,@Query("code")String code);

    /**
     * 获取微信用户信息
     */
    @GET("userinfo")
    Observable<WxUserInfo> queryWechatUserInfo(@Query("access_token") String token, @Query("openid")String openId);
}
