package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.rec.RecommendBox;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.topic.TopicBox;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 获取推荐
 */

public interface RecommendService {
    /**
     * 获取推荐的用户
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_recommend_query/get_recommends")
    Observable<HttpResult<List<RecommendUser>>> queryRecommends(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取随机推荐的用户
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_recommend_query/get_random_recommends")
    Observable<HttpResult<List<User>>> queryRandomRecommend(@FieldMap ArrayMap<String, Object> param);


    /**
     * 获取开黑推荐的信息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_recommend_query/get_party_recommends")
    Observable<HttpResult<List<PartyDetail>>> queryPartyRecommend(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取话题推荐相关
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_recommend_query/get_topic_recommends")
    Observable<HttpResult<List<TopicBox>>> queryTopicRecommends(@FieldMap ArrayMap<String, Object> param);


    /**
     * 获取推荐盒子
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_recommend_query/get_recommend_box")
    Observable<HttpResult<List<RecommendBox>>> queryRecommendBox(@FieldMap ArrayMap<String, Object> param);
}
