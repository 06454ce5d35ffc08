/*
 * Runnable that hands its stored message string to the listener when run. If no listener has been
 * set before run, nothing happens.
 */
package im.kuaipai.service;

public class MessageTransaction implements Runnable{

    private String mMessageBody;
    private RemoteListener mListener;

    public MessageTransaction(String message) {
        mMessageBody = message;
    }

    public void setTransactionListener(RemoteListener lsn) {
        mListener = lsn;
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onTransactionMessage(mMessageBody);
        }
    }
}
