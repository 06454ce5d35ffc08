package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.topic.Topic;
import com.belvinor.live.top.dto.topic.TopicBox;

import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询话题信息
 */

public interface TopicService {
    /**
     * 获取话题列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_topic_query/get_topics")
    Observable<HttpResult<List<Topic>>> queryTopics(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取某一条话题的内容
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_topic_query/get_topic")
    Observable<HttpResult<Topic>> queryTopic(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取发现页的话题列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_topic_query/get_explore_topics")
    Observable<HttpResult<List<TopicBox>>> queryExploreTopics(@FieldMap ArrayMap<String, Object> param);

}
