/*
 * Wraps the recommendation queries of RecommendService as observables. Each method puts its paging
 * arguments into a fresh map, builds the body with HttpBiuBody and a constant string, and maps the
 * response through HttpResultFunc.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.rec.RecommendBox;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.topic.TopicBox;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.RecommendService;

import java.util.List;

import rx.Observable;

public class RecommendManager extends BaseManager {
    private RecommendService recommendService;

    @Override
    protected void setApi() {
        // Every query method dereferences this field, so setApi must run before any of them.
        this.recommendService = httpApi.getServiceInstance(RecommendService.class);
    }

    public Observable<List<PartyDetail>> recommendPartyRequest(int tab, int page) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("tab", tab);
        arrayMap.put("page", page);
        // tab and page are sent as plain ints.
        return recommendService.queryPartyRecommend(HttpBiuBody.getInstance().putData(arrayMap, "1dliliiAo1EJ1lolLgXjsg")).map(new HttpResultFunc<List<PartyDetail>>());
    }

    public Observable<List<User>> randomRecommendsRequest() {
        // Takes no arguments, so only the constant string goes to putData.
        return recommendService.queryRandomRecommend(HttpBiuBody.getInstance().putData("xp1dliiAo1EJ1lwopyhkms")).map(new HttpResultFunc<List<User>>());
    }

    public Observable<List<RecommendBox>> recommendBoxRequest(int page) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("page", page);
        return recommendService.queryRecommendBox(HttpBiuBody.getInstance().putData(arrayMap, "89Lp1dliJAo1EJ1lwopyhk")).map(new HttpResultFunc<List<RecommendBox>>());
    }

    public Observable<List<RecommendUser>> recommendsRequest(int tab, int page, int fetch) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("tab", tab);
        arrayMap.put("page", page);
        arrayMap.put("fetch", fetch);
        // Sends tab, page and fetch as ints, the same keys topicRecommendsRequest uses.
        return recommendService.queryRecommends(HttpBiuBody.getInstance().putData(arrayMap, "qpsdliiAo1EJ1lolLgXjsg")).map(new HttpResultFunc<List<RecommendUser>>());
    }

    public Observable<List<TopicBox>> topicRecommendsRequest(int tab, int page, int fetch) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("tab", tab);
        arrayMap.put("page", page);
        arrayMap.put("fetch", fetch);
        return recommendService.queryTopicRecommends(HttpBiuBody.getInstance().putData(arrayMap, "qpsdliiAo1EJ1lolLgXjsg")).map(new HttpResultFunc<List<TopicBox>>());
    }
}
