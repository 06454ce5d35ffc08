package im.kuaipai.ui.im;

/**
 * Receives each raw IM message that MessageWatcher gets from the IM service, on the main thread.
 */
public interface ImMessageListener {

    void onMessage(String message);
}
