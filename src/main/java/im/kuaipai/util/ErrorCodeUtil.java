/*
 * Shows error messages as toasts, chosen from a numeric error code and an optional server message.
 * The resource and String overloads post a MsgRunnable to a main-looper Handler, so they can be
 * called from any thread, while the Throwable overload shows its toast directly on the calling
 * thread. Code -99 always shows the generic network error.
 */
package im.kuaipai.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.net.manager.BaseManager;
import im.kuaipai.service.KuaipaiService;

public class ErrorCodeUtil {

    private static volatile ErrorCodeUtil instance;

    public static ErrorCodeUtil getInstance() {
        if (instance == null) {
            instance = new ErrorCodeUtil();
        }
        return instance;
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The code is ignored; the given string resource is always shown.
     */
    public void handleError(int code, @StringRes int errorMsg) {
        handler.post(new MsgRunnable(errorMsg));
    }

    public void handleError(int code, @Nullable String errorMsg) {
        switch (code) {
            case -99:
                handler.post(new MsgRunnable(R.string.unknown_net_error));
                break;
            // Code -94 shows the kick-out message and logs out through the current activity; with
            // no current activity nothing is shown and no logout happens.
            case -94:
                if (ActivityManager.getInstance().currentActivity() != null) {
                    handler.post(new MsgRunnable(R.string.kickout_msg));
                    // logout runs at once on the calling thread, while the toast is only posted.
                    KuaipaiService.getInstance().logout(ActivityManager.getInstance().currentActivity());
                }
                break;
            default:
                if (!TextUtils.isEmpty(errorMsg)) {
                    handler.post(new MsgRunnable(errorMsg));
                } else {
                    handler.post(new MsgRunnable(R.string.unknown_net_error));
                }
        }
    }


    /**
     * Tells a failed request that HttpResultFunc has not told already: a server refusal (an
     * ApiException) was shown there, so only other errors show the network error here.
     */
    public void handleError(Throwable e) {
        if (!(e instanceof BaseManager.ApiException)) {
            ToastUtil.showToast(R.string.unknown_net_error);
        }
    }


    /**
     * Carries either a string resource or a literal text; resFlag, set by whichever constructor
     * was used, picks which one run shows.
     */
    private class MsgRunnable implements Runnable {

        private boolean resFlag;

        private int msgRes;

        private String msg;

        public MsgRunnable(String msg) {
            this.msg = msg;
            this.resFlag = false;
        }

        public MsgRunnable(@StringRes int msgRes) {
            this.msgRes = msgRes;
            this.resFlag = true;
        }

        @Override
        public void run() {
            if (resFlag) {
                ToastUtil.showToast(msgRes);
            } else {
                ToastUtil.showToast(msg);
            }
        }
    }
}
