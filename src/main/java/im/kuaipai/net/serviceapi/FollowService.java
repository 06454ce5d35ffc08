package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.user.FlwResponse;
import com.belvinor.live.top.dto.user.SyncFollowing;

import im.kuaipai.model.net.HttpResult;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询关注信息
 */

public interface FollowService {
    /**
     * 获取关注列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_query/get_following")
    Observable<HttpResult<FlwResponse>> queryFollowing(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取粉丝列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_query/get_followed")
    Observable<HttpResult<FlwResponse>> queryFollowed(@FieldMap ArrayMap<String, Object> param);


    /**
     * 同步关注列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_query/sync_following")
    Observable<HttpResult<SyncFollowing>> syncFollowing(@FieldMap ArrayMap<String, Object> param);


    /**
     * 关注用户
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_action/follow")
    Observable<HttpResult<Boolean>> follow(@FieldMap ArrayMap<String, Object> param);


    /**
     * 批量关注用户
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_action/batch_follow")
    Observable<HttpResult<Boolean>> batchFollow(@FieldMap ArrayMap<String, Object> param);

    /**
     * 取消关注
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_follow_action/unfollow")
    Observable<HttpResult<Boolean>> unfollow(@FieldMap ArrayMap<String, Object> param);
}
