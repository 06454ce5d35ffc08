package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.user.UserAvatar;

import im.kuaipai.model.net.HttpResult;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

import rx.Observable;

/**
 * 上传资源相关
 */

public interface ResourceService {
    /**
     * 上传头像
     *
     * @param param 请求参数
     */
    @Multipart
    @POST("/top/i_resource_action/upload_avatar")
    Observable<HttpResult<String>> uploadAvatar(@PartMap ArrayMap<String, RequestBody> param);

    /**
     * 上传gif头像
     *
     * @param param 请求参数
     */
    @Multipart
    @POST("/top/i_resource_action/upload_gif_avatar")
    Observable<HttpResult<UserAvatar>> uploadGifAvatar(@PartMap ArrayMap<String, RequestBody> param);

    /**
     * 上传时间线图片
     *
     * @param param 请求参数
     */
    @Multipart
    @POST("/top/i_resource_action/upload_timelinepic")
    Observable<HttpResult<String>> uploadTimelinePic(@PartMap ArrayMap<String, RequestBody> param);
}
