/*
 * Fetches app-wide configuration from the server and keeps a local copy. Each request body is
 * signed by HttpBiuBody with its own salt key, and the result is unwrapped by HttpResultFunc. Side
 * effects then run on an io thread: operation info and system config are stored in mACache, and
 * config also updates gifInterval, a preference flag, the websocket URI cache and the global
 * BusinessDomain hosts. The getCache methods read the same cache keys back and emit whatever is
 * stored there, including null.
 */
package im.kuaipai.net.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.app.DNSInfo;
import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.app.VersionInfo;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.AppService;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AppManager extends BaseManager {
    /**
     * Assigned from the base class's httpApi in setApi, and null before that runs.
     */
    protected AppService appService;
    private final Logger logger = Logger.getInstance("AppManager");

    @Override
    protected void setApi() {
        appService = httpApi.getServiceInstance(AppService.class);
    }

    /**
     * Nothing is sent and nothing is cached until something subscribes to the returned Observable.
     */
    public Observable<OperInfo> operConfigInfoRequest() {
        return appService.queryOperConfiginfo(HttpBiuBody.getInstance().putData("HJrv8cty8gvpLdHJ190O"))
                .map(new HttpResultFunc<OperInfo>())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<OperInfo>() {
                    @Override
                    public void call(OperInfo operInfo) {
                        if (operInfo != null)
                            cacheOperInfo(operInfo);
                    }
                });
    }

    public Observable<ConfigInfo> sysConfigInfoRequest() {
        return appService.querySysConfiginfo(HttpBiuBody.getInstance().putData("4UU90OPYfKb9xPxXS58T"))
                .map(new HttpResultFunc<ConfigInfo>())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<ConfigInfo>() {
                    @Override
                    public void call(ConfigInfo configInfo) {
                        // gifInterval changes before the config is cached. Websocket URIs are
                        // stored only when the array has at least one entry, so a null or empty
                        // list keeps the previously cached value.
                        if (configInfo != null) {
                            gifInterval = configInfo.getGifInterval();
                            PreferenceUtils.setHideAuthcode(configInfo.isHideAuthcode());
                            // Server-sent DNS values overwrite the global BusinessDomain hosts
                            // used by later requests. Empty entries leave the current host as it
                            // is.
                            initServerAddress(configInfo.getDns());
                            if (configInfo.getWsuris() != null && configInfo.getWsuris().length > 0) {
                                PreferenceUtils.setWsuriCache(JSON.toJSONString(configInfo.getWsuris()));
                            }
                            cacheSysInfo(configInfo);
                        }
                    }
                });
    }

    /**
     * Unlike the two config requests, this one has no caching and no scheduler switch, so the
     * caller receives the unwrapped VersionInfo as HttpResultFunc produces it.
     */
    public Observable<VersionInfo> versionInfoV1Request() {
        return appService.queryVersionInfoV1(HttpBiuBody.getInstance().putData("99rv8cty8gvpLdHJ1uJY"))
                .map(new HttpResultFunc<VersionInfo>());
    }

    public void cacheOperInfo(OperInfo operInfo) {
        mACache.put("CACHE_OPERINFO_NAME", operInfo);
    }

    public void cacheSysInfo(ConfigInfo configInfo) {
        mACache.put("CACHE_CONFIGINFO_NAME", configInfo);
    }

    /**
     * Reads synchronously on the subscribing thread. A missing entry reaches the subscriber as a
     * null onNext, not as an error.
     */
    public Observable<OperInfo> getCacheOperInfo() {
        return Observable.create(new Observable.OnSubscribe<OperInfo>() {
            @Override
            public void call(Subscriber<? super OperInfo> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        subscriber.onStart();
                        // A value of another type under this key makes the cast throw. That
                        // exception is passed to onError.
                        OperInfo operInfo = (OperInfo) mACache.getAsObject("CACHE_OPERINFO_NAME");
                        subscriber.onNext(operInfo);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }

                }
            }
        });
    }

    public Observable<ConfigInfo> getCacheSysInfo() {
        return Observable.create(new Observable.OnSubscribe<ConfigInfo>() {
            @Override
            public void call(Subscriber<? super ConfigInfo> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        subscriber.onStart();
                        ConfigInfo configInfo = (ConfigInfo) mACache.getAsObject("CACHE_CONFIGINFO_NAME");
                        // Reading cached config also restores gifInterval, so reading it at
                        // start-up applies the last known interval before the network request
                        // returns.
                        if (configInfo != null)
                            gifInterval = configInfo.getGifInterval();
                        subscriber.onNext(configInfo);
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
     * Holds 125 until server or cached config replaces it. It is volatile because it is written on
     * io threads and read from callers on other threads.
     */
    private volatile long gifInterval = 125;
    public long getGifInterval() {
        return gifInterval;
    }

    /**
     * Each host is replaced independently and only when the server sends a non-empty value. A DNS
     * block carrying only biz updates BIZ and keeps UPCDN.
     */
    private void initServerAddress(DNSInfo dns) {
        if (dns != null) {
            if (!TextUtils.isEmpty(dns.getBiz())) {
                BusinessDomain.BIZ = dns.getBiz();
                logger.d("[initServerAddress]setBiz,biz=" + BusinessDomain.BIZ);
            }
            if (!TextUtils.isEmpty(dns.getUpcdn())) {
                BusinessDomain.UPCDN = dns.getUpcdn();
                logger.d("[initServerAddress]setUpcdn,upcdn=" + BusinessDomain.UPCDN);
            }
        }
    }
}
