/*
 * Exposes the timeline actions and queries of TimelineService as RxJava Observables: comments,
 * complaints, deletes, favours, printing, publishing, and paged lists of timelines, comments and
 * favours. Each method fills an ArrayMap of parameters, wraps it through HttpBiuBody.putData with
 * a constant string, and maps the response through HttpResultFunc to the typed result. Paging
 * passes maxTimestamp to the server, and zero or below asks for the first page. For the favoured,
 * following, hot and user lists, that first page is also written to the inherited mACache under a
 * list-specific key. getTimelineCache reads such an entry back only when it is given the same key
 * string.
 */
package im.kuaipai.net.manager;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.address.Address;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.timeline.TimelineFavour;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.TimelineService;
import im.kuaipai.service.KuaipaiService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TimelineManager extends BaseManager {
    /**
     * Assigned in setApi; every method below dereferences it, so setApi must have run first.
     */
    private TimelineService timelineService;

    @Override
    protected void setApi() {
        timelineService = httpApi.getServiceInstance(TimelineService.class);
    }


    /**
     * 评论动态
     * @param timelineId
     * @param text
     * @param atuids
     * @return
     */
    public Observable<TimelineComment> commentAction(String timelineId, String text, String[] atuids) {
        // atuids is put as-is, so a null or empty array is sent unchanged.
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        data.put("text", text);
        data.put("atuids", atuids);
        return timelineService.commentAction(HttpBiuBody.getInstance().putData(data, "7e8p5luiYDYy81eqETAw"))
                .map(new HttpResultFunc<TimelineComment>());
    }

    /**
     * 举报动态
     * @param timelineId     被举报的动态
     * @param desc           举报的内容概述（不传则默认为"谮言"）
     * @return
     */
    public Observable<Boolean> complainTimelineAction(String timelineId, String desc) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        // A null desc is still put into the map; no default text is applied on the client side.
        data.put("desc", desc);
        return timelineService.complainTimelineAction(HttpBiuBody.getInstance().putData(data, "GecUJgECm9t5mL6GPZkd"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * 删除评论
     * @param commentId
     * @return
     */
    public Observable<Boolean> delCommentAction(String commentId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("commentId", commentId);
        return timelineService.delCommentAction(HttpBiuBody.getInstance().putData(data, "2l1tutedCm7vzGHL4tBz"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * 删除动态
     * @param timelineId
     * @return
     */
    public Observable<Boolean> delTimelineAction(String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        return timelineService.delTimelineAction(HttpBiuBody.getInstance().putData(data, "GecUJgECm9t5mL6GPZkd"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * 点赞
     * @param timelineId 动态ID
     * @return
     */
    public Observable<Boolean> favourAction(String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        // Favouring and unfavouring are separate calls, so a caller toggling a like must pick the
        // right one from its own state.
        return timelineService.favourAction(HttpBiuBody.getInstance().putData(data, "709jko1EJlaKlLgXqmtrs"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * 微印后修改动态状态
     * @param timelineId  动态ID
     * @param code        商品编码
     * @return
     */
    public Observable<Boolean> printTimelineAction(String timelineId, String code) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        data.put("code", code);
        // code is sent alongside timelineId with no local check on either value.
        return timelineService.printTimelineAction(HttpBiuBody.getInstance().putData(data, "YTcLKgECm9t5mL34KJS"))
                .map(new HttpResultFunc<Boolean>());
    }


    /**
     * 发布动态
     * @param mediaurl        动态图片链接
     * @param mediaType       图片类型(0-图片 1-视频)
     * @param text            动态文字
     * @param addr            地址
     * @param frames          当前图片的帧数
     * @param atuids          动态内@的用户
     * @param width           图片／视频的宽度
     * @param height          图片／视频的高度
     * @param stickerTopicIds 添加的贴纸包TopicId
     * @return
     */
    public Observable<TimelineDetail> publishAction(String mediaurl,
                                                    int mediaType,
                                                    String text,
                                                    Address addr,
                                                    int frames,
                                                    String[] atuids,
                                                    int width,
                                                    int height,
                                                    String[] stickerTopicIds) {
        // Every value, including a null text, addr, atuids or stickerTopicIds, goes into the map
        // unchanged. mediaType, frames, width and height are autoboxed ints.
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("mediaurl", mediaurl);
        data.put("mediaType", mediaType);
        data.put("text", text);
        data.put("addr", addr);
        data.put("frames", frames);
        data.put("atuids", atuids);
        data.put("width", width);
        data.put("height", height);
        data.put("stickerTopicIds", stickerTopicIds);
        return timelineService.publishAction(HttpBiuBody.getInstance().putData(data, "cCzkVazkA2M4neaw50iO"))
                .map(new HttpResultFunc<TimelineDetail>());
    }


    /**
     * 发布派对头像视频动态
     * @param mediaurl   动态图片链接
     * @param mediaType     图片类型(0-图片 1-视频)
     * @param addr       地址
     * @param frames     当前图片的帧数
     * @param width      图片／视频的宽度
     * @param height     图片／视频的高度
     * @param stickerTopicIds 添加的贴纸包TopicId         null 默认
     * @param partyId         派对的ID  null 默认
     * @return
     */
    public Observable<TimelineDetail> publishPartyTimelineAction(String mediaurl,
                                                                 int mediaType,
                                                                 Address addr,
                                                                 int frames,
                                                                 int width,
                                                                 int height,
                                                                 String[] stickerTopicIds,
                                                                 String partyId) {
        // Builds the same kind of body as publishAction but without text and atuids and with
        // partyId added; null stickerTopicIds or partyId are passed through unchanged.
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("mediaurl", mediaurl);
        data.put("mediaType", mediaType);
        data.put("addr", addr);
        data.put("frames", frames);
        data.put("width", width);
        data.put("height", height);
        data.put("stickerTopicIds", stickerTopicIds);
        data.put("partyId", partyId);
        return timelineService.publishPartyTimelineAction(HttpBiuBody.getInstance().putData(data, "cCzkVazkA2M4neaw50i1"))
                .map(new HttpResultFunc<TimelineDetail>());
    }

    /**
     * 取消点赞
     * @param timelineId
     * @return
     */
    public Observable<Boolean> unfavourAction(String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        return timelineService.unfavourAction(HttpBiuBody.getInstance().putData(data, "081jko1EJlaKlgWXqmtrs"))
                .map(new HttpResultFunc<Boolean>());
    }


    /**
     * 当前用户点赞过的动态
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> favouredTimelineRequest(long maxTimestamp, int fetch) {
        // Delegates with the logged-in user's id from KuaipaiService, so the current user's first
        // page is cached under CACHE_FAVOR_KEY followed by that id.
        return favouredTimelinesRequest(KuaipaiService.getInstance().getUserId(), maxTimestamp, fetch);
    }

    /**
     * Fetches the timelines favoured by uid. A maxTimestamp of 0 or less also caches the response
     * under CACHE_FAVOR_KEY plus uid (uid 42 gives CACHE_FAVOR_KEY42); later pages are returned
     * without caching.
     */
    public Observable<TimelineResponse> favouredTimelinesRequest(@NonNull final String uid, long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("uid", uid);
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        Observable<TimelineResponse> resultObservable = timelineService
                .queryFavouredTimelines(HttpBiuBody.getInstance().putData(data, "EyUGyZpqmWiqY5dVwkGd"))
                .map(new HttpResultFunc<TimelineResponse>());

        // Only first pages are written, so this key never holds a page further down the list.
        if (maxTimestamp <= 0) {
            // No observeOn here, unlike the following and hot lists, so the cache write runs on
            // whichever thread delivers the response.
            resultObservable = resultObservable.doOnNext(new Action1<TimelineResponse>() {
                @Override
                public void call(TimelineResponse resp) {
                    // A null response skips the write and leaves any earlier entry under this key
                    // untouched.
                    if (resp != null)
                        cacheTimelineCache("CACHE_FAVOR_KEY" + uid, resp);
                }
            });
        }
        return resultObservable;
    }

    /**
     * 用户关注的动态
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目
     * @param fetch  一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> followingTimelinesRequest(long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        // Each branch builds its own request from the same map. Only the first-page branch moves
        // to the io scheduler and caches, under the fixed key CACHE_FOLLOWING_KEY with no uid
        // appended.
        return maxTimestamp <= 0 ? timelineService
                .queryFollowingTimelines(HttpBiuBody.getInstance().putData(data, "vYIEiKQznpsArtnWOUjQ"))
                .map(new HttpResultFunc<TimelineResponse>())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse resp) {
                        if (resp != null)
                            cacheTimelineCache("CACHE_FOLLOWING_KEY", resp);
                    }
                }) : timelineService.queryFollowingTimelines(HttpBiuBody.getInstance().putData(data, "vYIEiKQznpsArtnWOUjQ"))
                .map(new HttpResultFunc<TimelineResponse>());
    }

    /**
     * 查询热门动态
     * @param maxTimestamp 0-从头 > 0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目
     * @param fetch 一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> hotTimelinesRequest(long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        // Follows the same first-page rule and threading as followingTimelinesRequest, with the
        // fixed key CACHE_HOT_KEY.
        return maxTimestamp <= 0 ? timelineService
                .queryHotTimelines(HttpBiuBody.getInstance().putData(data, "5NHMxH29IJBvZqaawNVe"))
                .map(new HttpResultFunc<TimelineResponse>())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<TimelineResponse>() {
                    @Override
                    public void call(TimelineResponse resp) {
                        if (resp != null)
                            cacheTimelineCache("CACHE_HOT_KEY", resp);
                    }
                }) : timelineService.queryHotTimelines(HttpBiuBody.getInstance().putData(data, "5NHMxH29IJBvZqaawNVe"))
                .map(new HttpResultFunc<TimelineResponse>());
    }


    /**
     * 按照升温值降序排列，查询热门动态
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> incalescentTimelinesRequest(long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        // No caching on any page, whatever maxTimestamp is.
        return timelineService.queryIncalescentTimelines(HttpBiuBody.getInstance().putData(data, "CnL7i5plSSvsIU5ljAEc"))
                .map(new HttpResultFunc<TimelineResponse>());
    }

    /**
     * 批量查询ID列表中的评论列表（默认10条）
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目   < 0-本地缓存
     * @param timelineId   动态ID
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<List<TimelineComment>> moreCommentsRequest(long maxTimestamp, int fetch, String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        data.put("timelineId", timelineId);
        // Any maxTimestamp, negative included, is sent straight to the server; this method never
        // reads mACache.
        return timelineService.queryMoreComments(HttpBiuBody.getInstance().putData(data, "mscP0kYS9fMkwfUe5yqE"))
                .map(new HttpResultFunc<List<TimelineComment>>());
    }

    /**
     * 批量查询ID列表中的赞列表（默认20条）
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目   < 0-本地缓存
     * @param timelineId   动态ID
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<List<TimelineFavour>> moreFavoursRequest(long maxTimestamp, int fetch, String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        data.put("timelineId", timelineId);
        // Like moreCommentsRequest, this goes to the server for every maxTimestamp and caches
        // nothing.
        return timelineService.queryMoreFavours(HttpBiuBody.getInstance().putData(data, "CpnjvXp5AtXZhLdBmoIf"))
                .map(new HttpResultFunc<List<TimelineFavour>>());
    }


    /**
     * 单条Timeline查询
     * @param timelineId 动态
     * @return
     */
    public Observable<TimelineDetail> timelineDetailRequest(String timelineId) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("timelineId", timelineId);
        // A single fetch with no caching; each subscription path ends in HttpResultFunc like the
        // other requests.
        return timelineService.queryTimelineDetail(HttpBiuBody.getInstance().putData(data, "UyweiKQmhdsArtlksHQ"))
                .map(new HttpResultFunc<TimelineDetail>());
    }

    /**
     * 单个话题下面的timeline列表
     * @param topic        话题ID
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> topicTimelinesRequest(String topic, long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("topic", topic);
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        // topic is sent as given, and the result is not cached for any page.
        return timelineService.queryTopicTimelines(HttpBiuBody.getInstance().putData(data, "OQ0kYiKQz9i7APOnWOU4g"))
                .map(new HttpResultFunc<TimelineResponse>());
    }

    /**
     * 用户个人的动态列表
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目   < 0-本地缓存
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> userTimelinesRequest(@NonNull final String uid, long maxTimestamp, int fetch) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("uid", uid);
        data.put("maxTimestamp", maxTimestamp);
        data.put("fetch", fetch);
        // The request is built once, and caching is attached below only for the first page.
        Observable<TimelineResponse> resultObservable = timelineService.queryUserTimelines(HttpBiuBody.getInstance().putData(data, "gDtmSXwvgHhdb8s1Soqf"))
                .map(new HttpResultFunc<TimelineResponse>());

        // First pages are cached under CACHE_USER_KEY plus uid. A negative maxTimestamp also takes
        // this path and still goes to the server, because reading the cache is left to
        // getTimelineCache.
        if (maxTimestamp <= 0) {
            resultObservable = resultObservable.doOnNext(new Action1<TimelineResponse>() {
                @Override
                public void call(TimelineResponse resp) {
                    if (resp != null)
                        cacheTimelineCache("CACHE_USER_KEY" + uid, resp);
                }
            });
        }
        return resultObservable;
    }


    /**
     * 用户个人的动态列表(获取当前登陆用户的timeline)
     * @param maxTimestamp 0-从头 >0-从接着 maxTimestamp 当前大于0,那么将偏移量由0到{max}的项目   < 0-本地缓存
     * @param fetch        一次拉取多少条（默认10）
     * @return
     */
    public Observable<TimelineResponse> userTimelinesRequest(long maxTimestamp, int fetch) {
        // Uses the logged-in user's id, so its first page lands under CACHE_USER_KEY followed by
        // that id.
        return userTimelinesRequest(KuaipaiService.getInstance().getUserId(), maxTimestamp, fetch);
    }


    /**
     * timeline缓存查询
     * @param key 缓存key
     * @return
     */
    public Observable<TimelineResponse> getTimelineCache(final String key) {
        // Observable.create defers the read until subscription, and each subscriber triggers its
        // own read of mACache.
        return Observable.create(new Observable.OnSubscribe<TimelineResponse>() {
            @Override
            public void call(Subscriber<? super TimelineResponse> subscriber) {
                try {
                    subscriber.onStart();
                    // The cast value is emitted unchecked, so if getAsObject yields null,
                    // subscribers get null through onNext. An entry of another type throws
                    // ClassCastException, which the catch passes to onError.
                    TimelineResponse cacheValue = (TimelineResponse) mACache.getAsObject(key);
                    subscriber.onNext(cacheValue);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 把TimelineResponse值放入cache保存（保存7天）
     * @param key              缓存key
     * @param timelineResponse 当前的数据源
     */
    public void cacheTimelineCache(String key, TimelineResponse timelineResponse) {
        // Called by the first-page requests above with keys such as CACHE_HOT_KEY or
        // CACHE_USER_KEY plus a uid. 604800 equals 7 × 24 × 3600, the number of seconds in seven
        // days.
        mACache.put(key, timelineResponse, 604800);
    }
}
