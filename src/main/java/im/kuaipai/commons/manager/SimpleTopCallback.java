/*
 * Adapts the library TopCallback to BaseManager.CallBack: both outcomes are logged and forwarded,
 * and exceptions thrown by the forwarded callback are caught and logged rather than passed back to
 * the caller. Failures also show the message as a toast unless noneToast is set, and stop the
 * loading dialog.
 */
package im.kuaipai.commons.manager;

import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.android.TopCallback;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.LoadingDialog;

/**
 * 封装一个TopCallback，业务层方便接入
 */
public class SimpleTopCallback<T> implements TopCallback<T> {

    protected final Logger logger = Logger.getInstance(this.getClass().getSimpleName());

    /**
     * Set only through the constructor; true suppresses the failure toast but not logging or
     * forwarding.
     */
    private boolean noneToast = false;
    private BaseManager.CallBack<T> callBack;

    public SimpleTopCallback() {
    }

    public SimpleTopCallback(BaseManager.CallBack<T> callBack) {
        this.callBack = callBack;

    }

    public SimpleTopCallback(boolean noneToast, BaseManager.CallBack<T> callBack) {
        this.noneToast = noneToast;
        this.callBack = callBack;
    }

    @Override
    public void onSuccess(T t) {
        logger.d("[onSuccess]invoke top interface success,result=" + (t != null ? t.toString() : "null"));
        if (callBack != null) {
            try {
                callBack.onSuccess(t);
            } catch (Exception e) {
                logger.e("[onSuccess]callBack.onSuccess(result)", e);
            }
        }
    }

    @Override
    public void onFailed(int errorCode, String s) {
        logger.e("[onFailed]invoke top interface error,errorCode=" + errorCode + ",msg=" + s);
        // 被踢下线时客户端登出
        if (handleLogout(errorCode)) {
            return;
        }
        if (!noneToast) {
            ToastUtil.showToast(s);
        }
        LoadingDialog.stopLoading();
        if (callBack != null) {
            try {
                callBack.onFailed(errorCode, s);
            } catch (Exception e) {
                logger.e("[onFailed]callBack.onFailed(result)", e);
            }
        }
    }

    private boolean handleLogout(int errorCode) {
        // Only error code -94 counts, and only while ActivityManager has a current activity;
        // without one the failure takes the normal path.
        if (errorCode == -94
                && ActivityManager.getInstance().currentActivity() != null) {
            ToastUtil.showToast(R.string.kickout_msg);
            KuaipaiService.getInstance().logout(ActivityManager.getInstance().currentActivity());
            return true;
        }
        return false;
    }
}
