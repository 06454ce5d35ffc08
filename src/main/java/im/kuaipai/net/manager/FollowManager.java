/*
 * Wraps the follower and following lists, follow and unfollow actions, and a local sync of
 * followed users. The list requests send maxTimestamp, fetch and uid as params. When a list is for
 * the logged-in user's first page, the response is also written to mACache, which getFansCache and
 * getFollowingCache read back. syncFollowing is fire-and-forget: it asks for changes since a
 * stored timepoint, applies deletions and updates to the user database, then stores the new
 * timepoint so the next sync starts from there. getDbFollowingUsers reads that same database
 * table.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belvinor.flying.core.FlyingDB;
import com.belvinor.live.top.dto.user.FlwResponse;
import com.belvinor.live.top.dto.user.SyncFollowing;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.model.User;
import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.FollowService;
import im.kuaipai.service.KuaipaiService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class FollowManager extends BaseManager {
    /**
     * Assigned from httpApi in setApi, and null before that runs.
     */
    private FollowService followService;

    @Override
    protected void setApi() {
        followService = httpApi.getServiceInstance(FollowService.class);
    }

    /**
     * timestamp goes out as maxTimestamp. A value of 0 or less, together with the logged-in uid,
     * is what selects the caching branch below. uid must not be null because equals is called on
     * it.
     */
    public Observable<FlwResponse> followedRequest(long timestamp, int fetch, String uid) {
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("maxTimestamp", timestamp);
        paramsArrayMap.put("fetch", fetch);
        paramsArrayMap.put("uid", uid);

        // Worked cases: timestamp 0 with the own id caches the response as fans, timestamp 1500
        // does not, and another user's id never does. Only the own first page can overwrite the
        // cache.
        if (timestamp <= 0 && uid.equals(KuaipaiService.getInstance().getUserId())) {
            return followService.queryFollowed(HttpBiuBody.getInstance().putData(paramsArrayMap, "yuiosdfdG32mnshA4pla"))
                    .map(new HttpResultFunc<FlwResponse>())
                    .doOnNext(new Action1<FlwResponse>() {
                        @Override
                        public void call(FlwResponse flwResponse) {
                            if (flwResponse != null)
                                cacheFans(flwResponse);
                        }
                    });
        } else {
            return followService.queryFollowed(HttpBiuBody.getInstance().putData(paramsArrayMap, "yuiosdfdG32mnshA4pla"))
                    .map(new HttpResultFunc<FlwResponse>());
        }
    }

    /**
     * Fills uid with the logged-in id, so a call here with timestamp 0 or less takes the caching
     * branch.
     */
    public Observable<FlwResponse> followedRequest(long timestamp, int fetch) {
        return followedRequest(timestamp, fetch, KuaipaiService.getInstance().getUserId());
    }

    public Observable<FlwResponse> followingRequest(long timestamp, int fetch, String uid) {
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("maxTimestamp", timestamp);
        paramsArrayMap.put("fetch", fetch);
        paramsArrayMap.put("uid", uid);

        // Same first-page rule as followedRequest, but the response is cached under the following
        // key.
        if (timestamp <= 0 && uid.equals(KuaipaiService.getInstance().getUserId())) {
            return followService.queryFollowing(HttpBiuBody.getInstance().putData(paramsArrayMap, "mnxhkfdqopdjskshAhfcv"))
                    .map(new HttpResultFunc<FlwResponse>())
                    .doOnNext(new Action1<FlwResponse>() {
                        @Override
                        public void call(FlwResponse flwResponse) {
                            if (flwResponse != null) {
                                cacheFollowing(flwResponse);
                            }
                        }
                    });
        } else {
            return followService.queryFollowing(HttpBiuBody.getInstance().putData(paramsArrayMap, "mnxhkfdqopdjskshAhfcv"))
                    .map(new HttpResultFunc<FlwResponse>());
        }
    }

    /**
     * Fills uid with the logged-in id, so first pages requested here are cached.
     */
    public Observable<FlwResponse> followingRequest(long timestamp, int fetch) {
        return followingRequest(timestamp, fetch, KuaipaiService.getInstance().getUserId());
    }

    /**
     * Subscribes at once and returns nothing, so callers cannot observe completion. The error
     * handler is empty, so a failed request leaves the stored timepoint unchanged and the next
     * call asks again from that point.
     */
    public void syncFollowing() {
        long timepoint = PreferenceUtils.getFollowingTimepoint();
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("timepoint", timepoint);

        Observable<SyncFollowing> followings = followService.syncFollowing(HttpBiuBody.getInstance().putData(paramsArrayMap, "0QxhkfdqopdjskshLOhwq"))
                .map(new HttpResultFunc<SyncFollowing>());

        // Subscription, unsubscription and the database work in the handler all run on io threads,
        // never on the caller's thread.
        followings.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<SyncFollowing>() {
                               @Override
                               public void call(SyncFollowing syncFollowing) {
                                   FlyingDB userDb = KuaipaiService.getInstance().getFlyingUserDB();
                                   // Deletions run before modifications, so a uid present in both
                                   // lists is deleted and then saved again.
                                   String[] deleteds = syncFollowing.getDeleteds();
                                   if (deleteds != null && deleteds.length > 0) {
                                       int length = deleteds.length;
                                       for (int i = 0; i < length; ++i) {
                                           try {
                                               // Each delete has its own try, so one failing id
                                               // does not stop the rest of the loop.
                                               userDb.deleteById(User.class, deleteds[i]);
                                           } catch (Exception e) {
                                           }
                                       }
                                   }

                                   com.belvinor.live.top.dto.user.User[] modifies = syncFollowing.getModifies();
                                   if (modifies != null && modifies.length > 0) {
                                       int length = modifies.length;
                                       for (int i = 0; i < length; ++i) {
                                           try {
                                               // Entries that are null or have an empty nick are
                                               // skipped, so they are neither inserted nor updated.
                                               if (modifies[i] == null || TextUtils.isEmpty(modifies[i].getNick()))
                                                   continue;
                                               String uid = modifies[i].getUid();
                                               // The server DTO is copied field by field into the
                                               // local User model. Its width, height and frames
                                               // become the avatar size and frame count.
                                               User user = new User(uid, modifies[i].getNick());
                                               user.setAuthInfo(modifies[i].getAuthInfo());
                                               user.setAvatar(modifies[i].getAvatar());
                                               user.setFlagBits(modifies[i].getFlagBits());
                                               user.setGender(modifies[i].getGender());
                                               user.setRelation(modifies[i].getRelation());
                                               user.setSignature(modifies[i].getSignature());
                                               user.setGifAvatar(modifies[i].getGifAvatar());
                                               user.setAvatarWidth(modifies[i].getWidth());
                                               user.setAvatarHeight(modifies[i].getHeight());
                                               user.setAvatarFrames(modifies[i].getFrames());
                                               // An exception for one user is ignored and the loop
                                               // moves on to the next entry.
                                               userDb.saveOrUpdate(user);
                                           } catch (Exception e) {
                                           }
                                       }
                                   }

                                   // Saved after both loops, so the timepoint advances even when
                                   // single rows failed inside their try blocks.
                                   PreferenceUtils.setFollowingTimepoint(syncFollowing.getTimepoint());
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
    }

    /**
     * The uid array is placed in params as is and serialized by putData as a JSON array under
     * "touids".
     */
    public Observable<Boolean> batchFollowAction(String[] uids) {
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("touids", uids);
        return followService.batchFollow(HttpBiuBody.getInstance().putData(paramsArrayMap, "YTf0SFD3qTm2F1GTzlPz"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * Each follow-related endpoint uses its own salt key, and the server result is unwrapped to a
     * Boolean by HttpResultFunc.
     */
    public Observable<Boolean> followAction(String touid) {
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("touid", touid);
        return followService.follow(HttpBiuBody.getInstance().putData(paramsArrayMap, "vYF0SFD3qTm2F1GTbSYk"))
                .map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> unfollowAction(String touid) {
        ArrayMap<String, Object> paramsArrayMap = new ArrayMap<>();
        paramsArrayMap.put("touid", touid);
        return followService.unfollow(HttpBiuBody.getInstance().putData(paramsArrayMap, "7T0Rvhjpj55KbEWRrVgt"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * defer postpones the database query until subscription, so each subscriber reads the table as
     * it stands at that moment, including rows written by syncFollowing.
     */
    public Observable<List<User>> getDbFollowingUsers() {
        return Observable.defer(new Func0<Observable<List<User>>>() {
            @Override
            public Observable<List<User>> call() {
                return Observable.just(KuaipaiService.getInstance().getFlyingUserDB().findAll(User.class, "C_NICK"));
            }
        });
    }

    /**
     * Uses the key that getFollowingCache reads back.
     */
    public void cacheFollowing(FlwResponse flwResponse) {
        mACache.put("CACHE_FOLLOWING", flwResponse);
    }

    /**
     * Uses the key that getFansCache reads back.
     */
    public void cacheFans(FlwResponse flwResponse) {
        mACache.put("CACHE_FANS", flwResponse);
    }

    /**
     * Emits the stored following response, or null when nothing is stored. A wrong stored type is
     * reported through onError.
     */
    public Observable<FlwResponse> getFollowingCache() {
        return Observable.create(new Observable.OnSubscribe<FlwResponse>() {
            @Override
            public void call(Subscriber<? super FlwResponse> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        subscriber.onStart();
                        FlwResponse response = (FlwResponse) mACache.getAsObject("CACHE_FOLLOWING");
                        subscriber.onNext(response);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }

                }
            }
        });
    }

    /**
     * Same read pattern as getFollowingCache, applied to the cached fans response.
     */
    public Observable<FlwResponse> getFansCache() {
        return Observable.create(new Observable.OnSubscribe<FlwResponse>() {
            @Override
            public void call(Subscriber<? super FlwResponse> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        subscriber.onStart();
                        FlwResponse response = (FlwResponse) mACache.getAsObject("CACHE_FANS");
                        subscriber.onNext(response);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }

                }
            }
        });
    }
}
