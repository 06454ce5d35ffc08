/*
 * Wraps three TopicService queries as RxJava Observables: explored topic boxes near an address
 * with offset paging, details of one topic by name, and the topic list for an address. setApi
 * fetches the service from httpApi. Each method puts its parameters into an ArrayMap, passes it
 * with a constant string to HttpBiuBody.putData, and maps the response through HttpResultFunc.
 * None of the results are cached.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.address.Address;
import com.belvinor.live.top.dto.topic.Topic;
import com.belvinor.live.top.dto.topic.TopicBox;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.TopicService;

import java.util.List;

import rx.Observable;

public class TopicManager extends BaseManager {
    /**
     * Null until setApi assigns it; all three requests dereference it.
     */
    private TopicService topicService;

    @Override
    protected void setApi() {
        topicService = httpApi.getServiceInstance(TopicService.class);
    }

    /**
     * 发现话题需要服务端去计算
     * @param address 当前地址
     * @param fetch   一次拉取多少条（默认10）
     * @param offset  从第几条开始查
     * @return
     */
    public Observable<List<TopicBox>> exploreTopicsRequest(Address address, int fetch, int offset) {
        // Paging here uses a plain offset with fetch as the batch size, not the maxTimestamp
        // cursor of the timeline requests.
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("address", address);
        arrayMap.put("fetch", fetch);
        arrayMap.put("offset", offset);
        return topicService.queryExploreTopics(HttpBiuBody.getInstance().putData(arrayMap, "9QDFMUitDVy8struOGcb"))
                .map(new HttpResultFunc<List<TopicBox>>());
    }


    /**
     * 话题详情
     * @param topic   当前话题的名字
     * @return Topic
     */
    public Observable<Topic> topicRequest(String topic) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // The topic name is sent as given, with no trimming or null check.
        arrayMap.put("topic", topic);
        return topicService.queryTopic(HttpBiuBody.getInstance().putData(arrayMap, "1YF0SFD3qTm2FVGTbSYk"))
                .map(new HttpResultFunc<Topic>());
    }

    /**
     * 话题列表
     * @param address   当前地址
     * @return List<Topic></>
     */
    public Observable<List<Topic>> topicsRequest(Address address) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // address is put whole as one map value, and a null address is not rejected here.
        arrayMap.put("address", address);
        return topicService.queryTopics(HttpBiuBody.getInstance().putData(arrayMap, "0YF0SFD3qTm2FVGTbSYk"))
                .map(new HttpResultFunc<List<Topic>>());
    }
}
