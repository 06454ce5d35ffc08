/*
 * Callback receiving the message string that MessageTransaction delivers when run.
 */
package im.kuaipai.service;

public interface RemoteListener {

    void onTransactionMessage(String msg);
}
