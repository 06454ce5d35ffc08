/*
 * Wraps the remote timeline calls on IResourceAction, ITimelineAction and ITimelineQuery behind
 * one lazily created singleton, and passes each reply on to the caller's CallBack.
 * uploadTimelinePicSync and publishSync share a publishId: a failure in either posts
 * TimelineEvent.PublishFail with it, and a successful publish deletes the TimelineDraft stored
 * under it. The list readers for the following, hot, own-profile and own-favour lists first hand
 * the caller a first page stored as JSON in preferences through onSuccessCache. They then ask the
 * server and overwrite that stored page with the fresh first page. getTimelineDetail does the same
 * with an in-memory cache keyed by timeline id.
 */
package im.kuaipai.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.belvinor.flying.top.android.SyncCallback;
import com.belvinor.live.top.dto.address.Address;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.timeline.TimelineFavour;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.rpc.IResourceAction;
import com.belvinor.live.top.rpc.ITimelineAction;
import com.belvinor.live.top.rpc.ITimelineQuery;

import de.greenrobot.event.EventBus;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.manager.SimpleTopCallback;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.fragments.FollowingListFragment;
import im.kuaipai.ui.fragments.HottestListFragment;
import im.kuaipai.util.ArrayUtil;

import java.util.Arrays;
import java.util.List;

public class TimelineManager extends BaseManager {

    /**
     * Created by the first getInstance call and reused for every later call.
     */
    private static TimelineManager instance;

    public static TimelineManager getInstance() {
        if (instance == null) {
            instance = new TimelineManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a TimelineManager.
     */
    private TimelineManager() {

    }

    /**
     * data must not be null, because data.length is read for the log before the upload starts. The
     * PublishFail event is posted even when callBack is null, so EventBus subscribers hear of a
     * failed upload whatever the caller passed.
     */
    public void uploadTimelinePicSync(final String publishId, byte[] data, final CallBack<String> callBack) {
        logger.d("[uploadTimelinePic]data size=" + data.length);
        IResourceAction.upload_timelinepic(data, new SyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                logger.d("[uploadTimelinePic]onSuccess");
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                logger.d("[onFailed]errorCode=" + errorCode + ",msg" + (msg == null ? "" : msg));
                //这里都要发这个事件
                EventBus.getDefault().post(new TimelineEvent.PublishFail(publishId));
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Sends a fixed 1 as the second publish argument, where publishPartyTimelineSync forwards the
     * caller's mediaType.
     */
    public void publishSync(final String publishId, final String mediaurl, String text, Address addr, int frames, String[] atuids, int width, int height, String[] topicIds, String partyId, final CallBack<TimelineDetail> callBack) {
        logger.d("[publish]mediaurl=" + mediaurl);
        ITimelineAction.publish(mediaurl, 1, text, addr, frames, atuids, width, height, topicIds, new SyncCallback<TimelineDetail>() {
            @Override
            public void onSuccess(TimelineDetail result) {
                logger.d("[publishSync-onSuccess]");
                // The draft row is removed before callBack runs, so the caller never sees a
                // published timeline whose draft is still stored. On failure the draft is kept and
                // PublishFail is posted instead.
                KuaipaiService.getInstance().getFlyingUserDB().deleteById(TimelineDraft.class, publishId);
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                logger.d("[publishSync-onFailed]errorCode=" + errorCode + ",msg=" + msg);
                EventBus.getDefault().post(new TimelineEvent.PublishFail(publishId));
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Unlike publishSync, this path neither posts PublishFail nor touches any TimelineDraft. On
     * failure the base SimpleTopCallback handling runs before callBack hears of it.
     */
    public void publishPartyTimelineSync(String mediaurl, int mediaType, Address addr, int frames,
                                         int width, int height, String[] topicIds, String partyId, final CallBack<TimelineDetail> callBack) {
        ITimelineAction.publish_party_timeline(mediaurl, mediaType, addr, frames, width, height, topicIds, partyId, new SyncCallback<TimelineDetail>() {

            @Override
            public void onSuccess(TimelineDetail result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * callBack goes to the SimpleTopCallback constructor, so super.onSuccess does the base
     * handling with it. Only after that is TimelineEvent.Delete posted to subscribers. The Delete
     * event is not posted on failure.
     */
    public void delete(final String timelineId, final CallBack<Boolean> callBack) {
        logger.d("[delete]timelineId=" + timelineId);
        ITimelineAction.del_timeline(timelineId, new SimpleTopCallback<Boolean>(callBack) {

            @Override
            public void onSuccess(Boolean result) {
                super.onSuccess(result);
                EventBus.getDefault().post(new TimelineEvent.Delete(timelineId));
            }

        });
    }

    public void comment(String timelineId, String text, CallBack<TimelineComment> callBack) {
        logger.d("[comment]timelineId=" + timelineId + ",text=" + text);
        // Sends an empty String array as the third argument.
        ITimelineAction.comment(timelineId, text, new String[]{}, new SimpleTopCallback<TimelineComment>(callBack));
    }

    public void deleteComment(String commentId, CallBack<Boolean> callBack) {
        logger.d("[deleteComment]commentId=" + commentId);
        ITimelineAction.del_comment(commentId, new SimpleTopCallback<Boolean>(callBack));
    }

    /**
     * favour and unfavour only forward the server reply. They do not update the in-memory
     * TimelineDetail cache, so getTimelineDetail can serve a stale cached copy first until the
     * next server reply replaces it.
     */
    public void favour(String timelineId, CallBack<Boolean> callBack) {
        logger.d("[favour]timelineId=" + timelineId);
        ITimelineAction.favour(timelineId, new SimpleTopCallback<Boolean>(callBack));
    }

    public void unfavour(String timelineId, CallBack<Boolean> callBack) {
        logger.d("[unfavour]timelineId=" + timelineId);
        ITimelineAction.unfavour(timelineId, new SimpleTopCallback<Boolean>(callBack));
    }

    public void complain(String timelineId, String desc, CallBack<Boolean> callBack) {
        logger.d("[complain]timelineId=" + timelineId + ",desc=" + desc);
        ITimelineAction.complain_timeline(timelineId, desc, new SimpleTopCallback<Boolean>(callBack));
    }

    /**
     * callBack can receive onSuccess twice. For example, if "t1" is already cached, it first gets
     * the cached detail synchronously and later gets the server's copy. On a cache miss it gets
     * only the server reply.
     */
    public void getTimelineDetail(final String timelineId, final CallBack<TimelineDetail> callBack) {
        logger.d("[getTimelineDetail]timelineId=" + timelineId);
        Object timelineDetail = getMemoryCache(TimelineDetail.class).get(timelineId);
        if (timelineDetail != null && callBack != null) {
            callBack.onSuccess((TimelineDetail) timelineDetail);
        }
        // This SimpleTopCallback is built without callBack, so both overrides forward to the
        // caller by hand.
        ITimelineQuery.get_timeline_detail(timelineId, new SimpleTopCallback<TimelineDetail>() {

            @Override
            public void onSuccess(TimelineDetail timelineDetail) {
                // A null server reply is not stored and does not evict an older cached entry, but
                // it is still forwarded to callBack as null.
                if (timelineDetail != null) {
                    getMemoryCache(TimelineDetail.class).put(timelineId, timelineDetail);
                }
                if (callBack != null) {
                    callBack.onSuccess(timelineDetail);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }

        });
    }

    /**
     * Pages by maxTimestamp, passed through unchanged to the server along with pageSize.
     */
    public void getMoreFavours(final long maxTimestamp, final int pageSize, final String timelineId, final CallBack<List<TimelineFavour>> callBack) {
        logger.d("[getMoreFavours]maxTimestamp=" + maxTimestamp + ",pageSize=" + pageSize + ",timelineId=" + timelineId);
        ITimelineQuery.get_more_favours(maxTimestamp, pageSize, timelineId, new SimpleTopCallback<TimelineFavour[]>() {
            private long requestedTsFavour = maxTimestamp;

            @Override
            public void onSuccess(TimelineFavour[] result) {
                if (requestedTsFavour != maxTimestamp) {
                    return;
                }
                if (callBack != null && result != null) {
                    // Arrays.asList gives a fixed-size list backed by the array. A receiver that
                    // adds to or removes from it gets UnsupportedOperationException.
                    List<TimelineFavour> resultList = Arrays.asList(result);
                    callBack.onSuccess(resultList);
                } else if (callBack != null) {
                    // A null reply is reported as onSuccess(null), not as a failure, so receivers
                    // must handle a null list.
                    callBack.onSuccess(null);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }

        });
    }

    public void getMoreComments(final long maxTimestamp, final int pageSize, final String timelineId, final CallBack<List<TimelineComment>> callBack) {
        logger.d("[getMoreComments]maxTimestamp=" + maxTimestamp + ",pageSize=" + pageSize + ",timelineId=" + timelineId);
        ITimelineQuery.get_more_comments(maxTimestamp, pageSize, timelineId, new SimpleTopCallback<TimelineComment[]>() {
            private long requestedTsComment = maxTimestamp;

            @Override
            public void onSuccess(TimelineComment[] result) {
                if (requestedTsComment != maxTimestamp) {
                    return;
                }
                if (callBack != null && result != null) {
                    // The comments reach callBack in the reverse of the order the server returned
                    // them.
                    List<TimelineComment> resultList = ArrayUtil.reverse(result);
                    callBack.onSuccess(resultList);
                } else if (callBack != null) {
                    // As with favours, a null array becomes onSuccess(null).
                    callBack.onSuccess(null);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }

        });
    }

    /**
     * A maxTimeStamp of -1 asks for the first page and is the only value that reads the stored
     * copy. Any value at or below 0 rewrites it on success. For example, 0 overwrites the stored
     * page without first serving it. The stored text is keyed by FollowingListFragment's simple
     * name.
     */
    public void getFollowingTimelineList(final long maxTimeStamp, int fetch, final CallBack<TimelineResponse> callBack) {
        final String KEY_TAG = FollowingListFragment.class.getSimpleName();
        if (maxTimeStamp == -1 && callBack != null) {
            String data = PreferenceUtils.getCacheTimeline(KEY_TAG);
            if (data != null) {
                try {
                    TimelineResponse timelines = JSON.parseObject(data, TimelineResponse.class);
                    if (timelines != null) {
                        callBack.onSuccessCache(timelines);
                    }
                } catch (JSONException e) {
                    // Stored text that cannot be parsed as a TimelineResponse is cleared. The
                    // network request below still runs.
                    PreferenceUtils.setCacheTimeline(KEY_TAG, "");
                }
            }
        }
        // The request always runs, even after a stored copy was served, so a first-page call
        // delivers onSuccessCache and then onSuccess or onFailed.
        ITimelineQuery.get_following_timelines_v2(maxTimeStamp, fetch, new SimpleTopCallback<TimelineResponse>() {

            @Override
            public void onSuccess(TimelineResponse result) {
                if (maxTimeStamp <= 0) {
                    // The response is stored before callBack runs, so a receiver that reloads at
                    // once reads the new stored page.
                    PreferenceUtils.setCacheTimeline(KEY_TAG, JSON.toJSONString(result));
                }
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Same flow as getFollowingTimelineList, but keyed by HottestListFragment's simple name, so
     * the two lists never overwrite each other's stored page.
     */
    public void getHotTimelineList(final long maxTimeStamp, int fetch, final CallBack<TimelineResponse> callBack) {
        final String KEY_TAG = HottestListFragment.class.getSimpleName();
        if (maxTimeStamp == -1 && callBack != null) {
            String data = PreferenceUtils.getCacheTimeline(KEY_TAG);
            if (data != null) {
                try {
                    TimelineResponse timelines = JSON.parseObject(data, TimelineResponse.class);
                    if (timelines != null) {
                        callBack.onSuccessCache(timelines);
                    }
                } catch (JSONException e) {
                    PreferenceUtils.setCacheTimeline(KEY_TAG, "");
                }
            }
        }
        ITimelineQuery.get_hot_timelines_v2(maxTimeStamp, fetch, new SimpleTopCallback<TimelineResponse>() {

            @Override
            public void onSuccess(TimelineResponse result) {
                if (maxTimeStamp <= 0) {
                    PreferenceUtils.setCacheTimeline(KEY_TAG, JSON.toJSONString(result));
                }
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    public void getUserTimelineList(final String uid, final long maxTimestamp, final int fetch, final CallBack<TimelineResponse> callBack) {
        // The stored copy belongs only to the signed-in user. Other uids always go straight to the
        // server. uid must not be null, because uid.equals is called on it. TextUtils.isEmpty also
        // skips a blank stored value.
        if (maxTimestamp == -1 && uid.equals(KuaipaiService.getInstance().getUserId()) && callBack != null) {
            String data = PreferenceUtils.getProfileGifData();
            if (!TextUtils.isEmpty(data)) {
                try {
                    TimelineResponse timelines = JSON.parseObject(data, TimelineResponse.class);
                    if (timelines != null) {
                        callBack.onSuccessCache(timelines);
                    }
                } catch (JSONException e) {
                    PreferenceUtils.setProfileGifData("");
                }
            }
        }
        ITimelineQuery.get_user_timelines(uid, maxTimestamp, fetch, new SimpleTopCallback<TimelineResponse>() {

            @Override
            public void onSuccess(TimelineResponse result) {
                // The same uid check guards the write, so browsing another user's first page never
                // replaces the signed-in user's stored profile data.
                if (maxTimestamp <= 0 && uid.equals(KuaipaiService.getInstance().getUserId())) {
                    PreferenceUtils.setProfileGifData(JSON.toJSONString(result));
                }
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Mirrors getUserTimelineList with the separate favour slot in PreferenceUtils, including the
     * -1 read and the at-or-below-0 write.
     */
    public void getFavorTimelineList(final String uid, final long maxTimestamp, final int fetch, final CallBack<TimelineResponse> callBack) {
        if (maxTimestamp == -1 && uid.equals(KuaipaiService.getInstance().getUserId()) && callBack != null) {
            String data = PreferenceUtils.getProfileGifFavor();
            if (!TextUtils.isEmpty(data)) {
                try {
                    TimelineResponse timelines = JSON.parseObject(data, TimelineResponse.class);
                    if (timelines != null) {
                        // The cached copy reaches callBack through onSuccessCache, and the server
                        // result later arrives through onSuccess.
                        callBack.onSuccessCache(timelines);
                    }
                } catch (JSONException e) {
                    // Unparseable stored favour data is cleared, and the server request still
                    // follows.
                    PreferenceUtils.setProfileGifFavor("");
                }
            }
        }
        ITimelineQuery.get_favoured_timelines(uid, maxTimestamp, fetch, new SimpleTopCallback<TimelineResponse>() {

            @Override
            public void onSuccess(TimelineResponse result) {
                if (maxTimestamp <= 0 && uid.equals(KuaipaiService.getInstance().getUserId())) {
                    // Only the signed-in user's own first page (maxTimestamp at or below 0)
                    // replaces the stored favour list.
                    PreferenceUtils.setProfileGifFavor(JSON.toJSONString(result));
                }
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Topic lists have no cache, so every page, the first included, comes only from the server.
     */
    public void getTopicTimelineList(String topic, long maxTimestamp, int fetch, final CallBack<TimelineResponse> callBack) {
        ITimelineQuery.get_topic_timelines_v2(topic, maxTimestamp, fetch, new SimpleTopCallback<TimelineResponse>() {

            @Override
            public void onSuccess(TimelineResponse result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) {
                    callBack.onFailed(errorCode, msg);
                }
            }
        });
    }

    /**
     * Forwards the print request; callBack receives the server's Boolean reply through
     * SimpleTopCallback.
     */
    public void printTimeline(String timelineId, String device, CallBack<Boolean> callBack) {
        ITimelineAction.print_timeline(timelineId, device, new SimpleTopCallback<Boolean>(callBack));
    }
}
