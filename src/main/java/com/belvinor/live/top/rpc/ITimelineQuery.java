/*
 * Client calls for timeline queries. Each static method builds a service path from
 * BusinessDomain.BIZ, a fixed endpoint path and BusinessDomain.CHANNEL, then puts its arguments
 * into a new map. It passes the map, the path, the caller's TopCallback and the expected result
 * class to the request method inherited from TopProxyBase. The methods declare no fields and call
 * none of each other. The paged ones share a maxTimestamp and fetch pair, and five of them expect
 * a TimelineResponse.
 */
package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.timeline.TimelineFavour;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：时间轴查询接口
 */
public class ITimelineQuery extends TopProxyBase {

    /**
     * 时间轴详情
     * @param timelineId
     * @param callback
     */
    public static void get_timeline_detail(String timelineId, final TopCallback<TimelineDetail> callback) {
        // The URL carries only the BIZ prefix, the endpoint path and the channel query, and every
        // other argument goes in the map. If either constant were null, string concatenation would
        // insert the text null rather than fail.
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_timeline_detail?channel=" + BusinessDomain.CHANNEL;
        // A fresh HashMap is built on each call, so separate calls never share parameters. HashMap
        // keeps no insertion order.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // The key spelling must match what the endpoint reads, and renaming the Java parameter
        // does not change it. A null timelineId is stored as is, because HashMap accepts null
        // values.
        paramMap.put("timelineId", timelineId);

        // Every method in this class passes 30 and false here, each with its own distinct string
        // literal. These values go to request unchanged.
        request(paramMap, servicePath, callback, TimelineDetail.class, 30, "UyweiKQmhdsArtlksHQ", false);
    }

    /**
     * 分页获取点赞
     * @param maxTimestamp
     * @param fetch
     * @param timelineId
     * @param callback
     */
    public static void get_more_favours(long maxTimestamp, int fetch, String timelineId, final TopCallback<TimelineFavour[]> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_more_favours?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // maxTimestamp and fetch are boxed to Long and Integer here. No bound or sign check is
        // made, so a value of 0 or below is forwarded as given.
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);
        paramMap.put("timelineId", timelineId);

        // The result class is TimelineFavour[].class, so the callback is typed for a bare array
        // rather than a wrapper with timestamps.
        request(paramMap, servicePath, callback, TimelineFavour[].class, 30, "CpnjvXp5AtXZhLdBmoIf", false);
    }

    /**
     * 分页获取评论
     * @param maxTimestamp
     * @param fetch
     * @param timelineId
     * @param callback
     */
    public static void get_more_comments(long maxTimestamp, int fetch, String timelineId, final TopCallback<TimelineComment[]> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_more_comments?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);
        paramMap.put("timelineId", timelineId);

        // Takes the same three parameters as get_more_favours but is typed for TimelineComment[].
        // Only the path, the result class and the literal differ.
        request(paramMap, servicePath, callback, TimelineComment[].class, 30, "mscP0kYS9fMkwfUe5yqE", false);
    }

    /**
     * 关注的时间轴
     * @param maxTimestamp
     * @param fetch
     * @param callback
     */
    public static void get_following_timelines_v2(long maxTimestamp, int fetch, final TopCallback<TimelineResponse> callback) {
        // Unlike get_user_timelines, this map carries only the two paging values and no uid.
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_following_timelines_v2?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);

        // The expected result is TimelineResponse, which holds the Timeline array together with
        // maxTimestamp and minTimestamp.
        request(paramMap, servicePath, callback, TimelineResponse.class, 30, "vYIEiKQznpsArtnWOUjQ", false);
    }

    /**
     * 热门时间轴
     * @param maxTimestamp
     * @param fetch
     * @param callback
     */
    public static void get_hot_timelines_v2(long maxTimestamp, int fetch, final TopCallback<TimelineResponse> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_hot_timelines_v2?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);

        // Uses the same map and result type as get_following_timelines_v2; only the path and the
        // literal differ.
        request(paramMap, servicePath, callback, TimelineResponse.class, 30, "5NHMxH29IJBvZqaawNVe", false);
    }

    /**
     * 用户的时间轴
     * @param uid
     * @param maxTimestamp
     * @param fetch
     * @param callback
     */
    public static void get_user_timelines(String uid, long maxTimestamp, int fetch, final TopCallback<TimelineResponse> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_user_timelines?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("uid", uid);
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);

        request(paramMap, servicePath, callback, TimelineResponse.class, 30, "gDtmSXwvgHhdb8s1Soqf", false);
    }

    /**
     * 用户点过赞的时间轴
     * @param uid
     * @param maxTimestamp
     * @param fetch
     * @param callback
     */
    public static void get_favoured_timelines(String uid, long maxTimestamp, int fetch, final TopCallback<TimelineResponse> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_favoured_timelines?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Takes the same parameter set as get_user_timelines, so the endpoint path alone decides
        // which list is read.
        paramMap.put("uid", uid);
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);

        request(paramMap, servicePath, callback, TimelineResponse.class, 30, "EyUGyZpqmWiqY5dVwkGd", false);
    }

    /**
     * 话题的时间轴
     * @param topic
     * @param maxTimestamp
     * @param fetch
     * @param callback
     */
    public static void get_topic_timelines_v2(String topic, long maxTimestamp, int fetch, final TopCallback<TimelineResponse> callback) {
        String servicePath = BusinessDomain.BIZ + "/top/i_timeline_query/get_topic_timelines_v2?channel=" + BusinessDomain.CHANNEL;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // topic goes into the map rather than onto servicePath, so this method does no URL
        // encoding of it.
        paramMap.put("topic", topic);
        paramMap.put("maxTimestamp", maxTimestamp);
        paramMap.put("fetch", fetch);

        request(paramMap, servicePath, callback, TimelineResponse.class, 30, "OQ0kYiKQz9i7APOnWOU4g", false);
    }

}
