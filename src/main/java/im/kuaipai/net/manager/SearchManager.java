/*
 * Wraps user search calls of SearchService: each method maps its keywords and paging into a fresh
 * map, builds the body through HttpBiuBody with a constant string, and maps the result to a user
 * list.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.user.User;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.SearchService;

import java.util.List;

import rx.Observable;

public class SearchManager extends BaseManager {
    private SearchService searchService;

    @Override
    protected void setApi() {
        this.searchService = httpApi.getServiceInstance(SearchService.class);
    }

    public Observable<List<User>> searchUserRequest(String keywords, int page, int fetch) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("keywords", keywords);
        params.put("page", page);
        params.put("fetch", fetch);
        // page and fetch are sent as ints next to the raw keywords.
        return searchService.querySearchUser(HttpBiuBody.getInstance().putData(params, "ZQMTOCxJtYIhFrW4rMQj")).map(new HttpResultFunc<List<User>>());
    }

    public Observable<List<User>> searchFansRequest(String keywords, int page) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("keywords", keywords);
        params.put("page", page);
        // Unlike searchUserRequest, there is no fetch argument; only keywords and page are sent.
        return searchService.querySearchMyFans(HttpBiuBody.getInstance().putData(params, "DStTOCxJtYIhFrW4rMQj")).map(new HttpResultFunc<List<User>>());
    }
}
