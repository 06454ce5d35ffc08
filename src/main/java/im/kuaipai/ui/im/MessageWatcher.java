/*
 * Keeps one shared watcher that receives the IM service's callbacks and fans each incoming message
 * out to the registered listeners on the main thread. Adding a listener also makes sure the
 * service is running; removing one only drops it from the list.
 */
package im.kuaipai.ui.im;

import android.os.Handler;
import android.os.Looper;

import im.kuaipai.service.BiuServiceManager;
import im.kuaipai.util.ErrorCodeUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app side of the IM service: binds to it and passes every message to the registered
 * listeners on the main thread. A kickout signs the user out like the -94 error code does.
 */
public class MessageWatcher extends BiuServiceManager {

    private static MessageWatcher instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so the main-thread loop walks a snapshot, and a listener may add or remove
     * listeners during onMessage without an exception.
     */
    private final CopyOnWriteArrayList<ImMessageListener> listeners = new CopyOnWriteArrayList<ImMessageListener>();

    public static synchronized MessageWatcher getInstance() {
        if (instance == null) {
            instance = new MessageWatcher();
        }
        return instance;
    }

    public void addListener(ImMessageListener listener) {
        if (listener != null) {
            // A listener already present is not added twice; the service is still ensured when the
            // listener is null.
            listeners.addIfAbsent(listener);
        }
        ensureServiceExsit();
    }

    public void removeListener(ImMessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onRemoteEvent(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImMessageListener listener : listeners) {
                    // Each listener is wrapped, so one that throws does not keep the others from
                    // getting the message.
                    try {
                        listener.onMessage(message);
                    } catch (Exception e) {
                        log.e("[onRemoteEvent]", e);
                    }
                }
            }
        });
    }

    @Override
    public void onKickOutEvent() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted the same way as messages, so the sign-out runs on the main thread.
                ErrorCodeUtil.getInstance().handleError(-94, (String) null);
            }
        });
    }

    @Override
    public void onImConnectFailEvent() {
        log.d("[onImConnectFailEvent]");
    }

    @Override
    public void onImOpenEvent() {
        log.d("[onImOpenEvent]");
    }

    @Override
    public void onCloseEvent(int code, String msg) {
        log.d("[onCloseEvent]code=" + code + " msg=" + msg);
    }
}
