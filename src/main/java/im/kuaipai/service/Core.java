/*
 * Runs the IM long connection inside the push service and fans its events out to bound clients.
 * startup() guards against overlapping attempts with a write lock, the connecting flag and a 15 s
 * window. longpolling() then checks the network and the account, picks a websocket URL from the
 * cache or from the system config, and connects a TopIM with mIMListener. Raw messages go through
 * mIMParser, which updates preferences and sends acks, and accepted ones go to
 * IMMessageDispatcher, whose callback lands in onTransactionMessage. That callback and the open,
 * kick-out and close events are broadcast to every IRemoteCallBack registered through IMBinder.
 * Closes and connect errors schedule restartup(), which sleeps 2 s and calls startup() again.
 */
package im.kuaipai.service;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.belvinor.flying.im.lib.msg.ChatMsg;
import com.belvinor.flying.im.tool.TopIM;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.net.tool.NetTool;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.im.NotificationMessage;
import com.belvinor.live.top.im.PartyCloseMessage;
import com.belvinor.live.top.im.PartyNewTimelineMessage;
import com.belvinor.live.top.im.TabbarSignMessage;
import com.belvinor.live.top.im.listener.AbstractIMListener;
import com.belvinor.live.top.im.listener.AbstractIMParser;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.model.Account;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.top.im.IPushService;
import im.kuaipai.top.im.IRemoteCallBack;
import im.kuaipai.util.NotifyUtil;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Core implements RemoteListener {
    private static Logger log = Logger.getInstance("Core");
    private static Core instance = null;
    /**
     * Only the write lock is ever taken, so this serves as a plain mutex. It keeps two startup()
     * calls from both passing canPolling() and opening two connections.
     */
    private static ReadWriteLock pollingLock = new ReentrantReadWriteLock(false);

    private TopIM mTopIM;
    private String socketUrl;

    //IPC 资源
    private RemoteCallbackList<IRemoteCallBack> mCallbacks = new RemoteCallbackList<IRemoteCallBack>();

    /**
     * This flag is true from startup() until the connection opens, is kicked out, closes or
     * errors, or longpolling() returns early. While it is set, canPolling() refuses new attempts
     * for 15 s.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Written at the start of every longpolling() call, before any early return. canPolling() uses
     * it to time out a connecting flag that was left set.
     */
    private long lastlongpollingTime = 0;

    //消息处理相关
    private AbstractIMParser mIMParser = new AbstractIMParser() {
        @Override
        public boolean onNotification(NotificationMessage msg) {
            log.d("[AbstractIMParser-onNotification]");

            // set new notify count
            PreferenceUtils.setNewNotifyCount(msg.getApns().getBadges());
            if (isBackground()) {//如果当前在后台挂起
                NotifyUtil.showCommonMsg(msg);
            }

            if (msg.isSystem()) {
                PreferenceUtils.setNewNoticeCount(PreferenceUtils.getNewNoticeCount() + 1);
            }
            checkAck(msg);
            return true;
        }

        @Override
        public boolean onUnkownMessage(ChatMsg msg) {
            log.d("[AbstractIMParser-onUnkownMessage]");
            checkAck(msg);
            return false;
        }

        @Override
        public boolean onTabbarSign(TabbarSignMessage msg) {
            log.d("[AbstractIMParser-onTabbarSign]");
            // Only tabbar value 1 raises the sticker flag. Other values are acknowledged without
            // changing any preference.
            if (1 == msg.getTabbar()) {
                PreferenceUtils.setHasNewSticker(true);
            }
            checkAck(msg);
            return true;
        }

        @Override
        public boolean onPartyClose(PartyCloseMessage msg) {
            log.d("[AbstractIMParser-onPartyClose]");
            checkAck(msg);
            return true;
        }

        @Override
        public boolean onPartyNewTimeline(PartyNewTimelineMessage msg) {
            log.d("[AbstractIMParser-onPartyNewTimeline]");
            checkAck(msg);
            return true;
        }
    };

    private AbstractIMListener mIMListener = new AbstractIMListener() {
        @Override
        public void onOpen() {
            log.d("onOpen: ");
            connecting.getAndSet(false);
            Core.this.onOpenEvent();
            //load it off;
            mTopIM.loadoff();
        }

        @Override
        public void onKickout() {
            log.d("onKickout: ");
            connecting.getAndSet(false);
            Core.this.onKickOutEvent();
        }

        @Override
        public void onClose(int code, String msg) {
            log.d("onClose: code: " + code + " msg: " + msg);
            connecting.getAndSet(false);
            onImCloseEvent(code, msg);
            // The socket reports on the main thread, so the wait runs on a thread of its own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits between 5000 and 5024 ms, for example 5017 ms when the clock
                        // ends in ...17 ms. restartup() then waits another 2000 ms, so a close
                        // reconnects after at least 7 s.
                        Thread.sleep(5000 + System.currentTimeMillis() % 25);
                    } catch (InterruptedException e) {
                        log.e("onClose thread sleep error", e);
                    }
                    restartup();
                }
            }).start();
        }

        @Override
        public void onRawMessage(String rawmsg) {
            //处理透传消息
            log.d("onRawMessage" + rawmsg);
            log.d("mIMParser is null" + (mIMParser == null));

            // A message reaches the dispatcher only when the parser accepts it. The dispatcher
            // must also still exist, and shutDown() sets it to null.
            if (mIMParser != null && mIMParser.onMessage(rawmsg)) {
                if (mDispatcher != null) {
                    mDispatcher.dispatchMessage(rawmsg);
                }
            }
        }

        @Override
        public void onLoadoffOK() {
        }

        @Override
        public void onConnectError(Throwable e) {
            // A failed connect retries after restartup()'s 2 s delay, with no cap on retries.
            // The socket reports on the main thread, so the retry runs on a thread of its own.
            connecting.getAndSet(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    restartup();
                }
            }).start();
        }
    };

    private IMMessageDispatcher mDispatcher;
    private Handler mHandler;

    /**
     * Synchronized so that concurrent first calls share a single Core.
     */
    public static synchronized Core getInstance() {
        if (instance == null) {
            instance = new Core();
        }
        return instance;
    }

    private Core() {
        mDispatcher = IMMessageDispatcher.getInstance();
        mDispatcher.setProcessMessageCb(Core.this);
        // The no-argument Handler binds to the calling thread's Looper and throws if that thread
        // has none. The first getInstance() must therefore come from a thread that has a Looper.
        mHandler = new Handler();
    }


    public boolean isServiceActive() {
        return (mTopIM != null) ? mTopIM.isActive() : false;
    }

    public IBinder bind() {
        return new IMBinder();
    }

    /**
     * The dispatcher and handler are set to null here; startup() recreates the dispatcher and
     * restartup() the handler.
     */
    public void shutDown() {
        if (mTopIM != null) {
            mTopIM.destroy();
            mTopIM = null;
        }
        if (mDispatcher != null) {
            mDispatcher.quit();
            mDispatcher = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    /**
     * Clearing connecting first lets the next canPolling() pass at once, whatever the timestamp
     * says. Every exception, including an interrupt during the 2 s sleep, is swallowed, and an
     * interrupt skips startup() for that round.
     */
    public void restartup() {
        try {
            connecting.set(false);
            if (mHandler == null) {
                // restartup() runs on the threads that wait after a close or a connect error, or fetch the URL.
                mHandler = new Handler(Looper.getMainLooper());
            }
            Thread.sleep(2000);
            startup();
        } catch (Exception ex) {
        }

    }

    private boolean canPolling() {
        // With connecting set and the last attempt 10 s ago, this returns false and startup() does
        // nothing. At 16 s it returns true and a new attempt begins even though the flag is still
        // set.
        return (System.currentTimeMillis() - lastlongpollingTime > 15000) || !connecting.get();
    }

    public void startup() {
        try {
            pollingLock.writeLock().lock();
            if (mDispatcher == null) {
                mDispatcher = IMMessageDispatcher.getInstance();
                mDispatcher.setProcessMessageCb(Core.this);

            }
            if (!canPolling()) {
                return;
            }
            // Marks an attempt as in flight. A listener callback or one of longpolling()'s early
            // returns clears it again.
            connecting.set(true);
            longpolling();
        } catch (Throwable e) {
            // A throw anywhere in the attempt clears the flag so later startup() calls are not
            // blocked. The finally block releases the lock on every path.
            connecting.getAndSet(false);
        } finally {
            pollingLock.writeLock().unlock();
        }
    }

    private void longpolling() {
        lastlongpollingTime = System.currentTimeMillis();
        // An already active connection is kept as it is, and the call only clears the flag.
        if (mTopIM != null && mTopIM.isActive()) {
            connecting.getAndSet(false);
            return;
        }
        log.d("startup: mTopIM: " + mTopIM + " isActive: " + (mTopIM != null ? mTopIM.isActive() : mTopIM));
        //直接联网
        if (!NetTool.isCurNetwordAvailable(KuaipaiApp.instance())) {
            connecting.getAndSet(false);
            return;
        }
        // 获取用户的uid和session，2种办法，
        // 1. 上次保存的，2. 数据库和内存存的
        // 初始化
        KuaipaiService.getInstance().loadAccount();//取得上次保存的
        Account account = KuaipaiService.getInstance().getAccount();
        if (account != null) {
            TopConfig.uid = account.getUserid();
            TopConfig.session = account.getSession();
        }

        if (TopConfig.uid == null || TopConfig.session == null) {
            connecting.getAndSet(false);
            return;
        }

        // The inactive old TopIM is destroyed before a new one is built, so at most one instance
        // is held at a time.
        if (mTopIM != null) {
            mTopIM.destroy();
            mTopIM = null;
        }
        // 获取长连接地址
        log.d("startup: get_websocket_url: ");
        // With an empty cache the URL arrives asynchronously on another thread, so the check below
        // only sees a socketUrl left from an earlier call; the arriving URL then restarts the attempt.
        getSocketUrl();
        if (!TextUtils.isEmpty(socketUrl)) {
            mTopIM = new TopIM();
            mTopIM.connect(socketUrl, mIMListener, TopConfig.uid, TopConfig.session, TopConfig.domain,
                    TopConfig.deviceId, TopConfig.deviceId, 2, 170);
        }
    }

    /**
     * This counts as background when there is no app context or the app is not marked foreground.
     * Only then does onNotification show a system notification.
     */
    private boolean isBackground() {
        Context context = ContextUtil.getAppContext();
        return context == null || !PreferenceUtils.isForeground();
    }
    /**
     * A message is acked only when it requests an ack and a TopIM exists to send the ack on.
     */
    private void checkAck(ChatMsg msg) {
        if (msg.isAck() && mTopIM != null) {
            log.d("checkAck: id:" + msg.getId() + " msg: " + msg);
            mTopIM.ack(msg.getId());
        }
    }

    /**
     * Fills socketUrl in one of two ways. With a cached URI list, it parses the list and picks an
     * entry at random, synchronously. With an empty cache, it fetches the system config on an io
     * thread, caches the URI array as JSON, picks an entry, and calls restartup() so the connect
     * is retried with that URL.
     */
    private void getSocketUrl() {
        try {
            //获取聊天套接字地址
            if (TextUtils.isEmpty(PreferenceUtils.getWsuriCache())) {
                AppDataLayer.getInstance().getAppManager().getCacheSysInfo()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread())
                        .filter(new Func1<ConfigInfo, Boolean>() {
                            @Override
                            public Boolean call(ConfigInfo configInfo) {
                                // A config with no URIs emits nothing. In that case nothing is
                                // cached and no restart is triggered from here.
                                return null != configInfo && null != configInfo.getWsuris() && configInfo.getWsuris().length > 0;
                            }
                        }).subscribe(new Subscriber<ConfigInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only logged: a failed config fetch schedules no retry by itself.
                        log.d("[get_sys_configinfo] error");
                    }

                    @Override
                    public void onNext(ConfigInfo configInfo) {
                        PreferenceUtils.setWsuriCache(JSON
                                .toJSONString(configInfo
                                        .getWsuris()));
                        int len = configInfo.getWsuris().length;
                        // The index is the millisecond clock modulo the count. For example, with 3
                        // URIs at clock 1000 the index is 1000 % 3 = 1, the second URI.
                        socketUrl = configInfo.getWsuris()[(int) (System
                                .currentTimeMillis() % len)];
                        log.d("wsuris net "
                                + JSON.toJSONString(configInfo
                                .getWsuris()));
                        // This restart is what uses the URL that was just fetched, because the
                        // synchronous check in longpolling() has already passed by the time it
                        // arrives.
                        restartup();

                    }
                });
            } else {
                try {
                    String[] wsuris = JSON.parseObject(PreferenceUtils
                            .getWsuriCache(), String[].class);
                    Random random = new Random(System.currentTimeMillis());
                    // If the cached array is empty, nextInt(0) throws IllegalArgumentException and
                    // the outer catch logs it. A JSON parse failure is caught here instead. In
                    // both cases socketUrl keeps its previous value.
                    socketUrl = wsuris[random.nextInt(wsuris.length)];
                    log.d("=socketUrl is " + socketUrl);
                } catch (JSONException e) {
                    log.e("JSON parseObject", e);
                }
            }

        } catch (Exception e) {
            log.e("onClose", e);
        }
    }

    //------------------------------Remote Service Method----------------------------------------
    private void onOpenEvent() {
        // The four broadcast methods synchronize on mCallbacks because RemoteCallbackList throws
        // if a broadcast begins while another is still open. finishBroadcast sits in finally so
        // the list is always released.
        synchronized (mCallbacks) {
            int N = mCallbacks.beginBroadcast();
            log.d("mCallbacks count: " + N);
            try {
                for (int i = 0; i < N; ++i) {
                    IRemoteCallBack listener = mCallbacks.getBroadcastItem(i);
                    try {
                        listener.onOpen();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    private void onKickOutEvent() {
        synchronized (mCallbacks) {
            int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; ++i) {
                    IRemoteCallBack listener = mCallbacks.getBroadcastItem(i);
                    try {
                        listener.onKickout();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    private void onImCloseEvent(int code, String msg) {
        synchronized (mCallbacks) {
            int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; ++i) {
                    IRemoteCallBack listener = mCallbacks.getBroadcastItem(i);
                    try {
                        listener.onClose(code, msg);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    private void onProcessMessages(String message) {
        synchronized (mCallbacks) {
            int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; ++i) {
                    IRemoteCallBack listener = mCallbacks.getBroadcastItem(i);
                    try {
                        listener.onRemoteMessage(message);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * This is the RemoteListener entry that the constructor and startup() hand to
     * IMMessageDispatcher. It passes accepted messages on to all registered clients.
     */
    @Override
    public void onTransactionMessage(String message) {
        onProcessMessages(message);
    }

    /**
     * Clients register and remove callbacks through this binder. RemoteCallbackList also drops a
     * callback when its client process dies.
     */
    private class IMBinder extends IPushService.Stub {
        @Override
        public void registerPushCallback(IRemoteCallBack callBack) throws RemoteException {
            mCallbacks.register(callBack);
        }

        @Override
        public void removePushCallback(IRemoteCallBack callBack) throws RemoteException {
            mCallbacks.unregister(callBack);
        }
    }
}
