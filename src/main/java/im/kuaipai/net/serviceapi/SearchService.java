package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.user.User;

import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询搜索相关
 */

public interface SearchService {
    /**
     * 搜索用户
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_search_query/searchUser")
    Observable<HttpResult<List<User>>> querySearchUser(@FieldMap ArrayMap<String, Object> param);

    /**
     * 搜索粉丝
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_search_query/search_my_fans")
    Observable<HttpResult<List<User>>> querySearchMyFans(@FieldMap ArrayMap<String, Object> param);
}
