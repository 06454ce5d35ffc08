/*
 * Wraps the QQ SDK for sharing a link or an image to QQ and Qzone, keeping one service per current
 * user id. Callers get an instance through getInstance, which reads the user id from
 * KuaipaiService, then call a share method with an Activity and an optional CallBack. SDK
 * completion and error are forwarded to that CallBack, while cancellation is dropped. isInstalled
 * is a separate static check of the QQ package.
 */
package im.kuaipai.component.qq;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvinor.flying.log.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.service.KuaipaiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TencentService {
    protected static final Logger logger = Logger.getInstance(TencentService.class.getName());
    /**
     * Keyed by user id, so switching users yields a separate service and SDK instance; entries are
     * only ever added, never removed.
     */
    private static Map<String, TencentService> instanceMap = new HashMap<String, TencentService>();
    private Tencent tencent;

    /**
     * onFailed has an empty default, so callers only need to supply onSuccess; neither method is
     * called when the user cancels.
     */
    public static abstract class CallBack<T> {

        public abstract void onSuccess(T result);

        public void onFailed(int errcode, String errmsg) {}

    }

    /**
     * Reads the current user id three times; a null id is a valid HashMap key, so it also gets its
     * own instance.
     */
    public static TencentService getInstance() {
        if (instanceMap.get(KuaipaiService.getInstance().getUserId()) == null) {
            instanceMap.put(KuaipaiService.getInstance().getUserId(), new TencentService());
        }
        return instanceMap.get(KuaipaiService.getInstance().getUserId());
    }

    public TencentService() {
        // 这里使用biu！的application id
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", ContextUtil.getAppContext());
    }

    /**
     * A NameNotFoundException means the package is absent and yields false; flags 0 asks for no
     * extra package details.
     */
    public static boolean isInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo pi = pm.getPackageInfo("com.tencent.mobileqq", 0);
            if (pi != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Always sends a link share with the single cover URL wrapped in a list, since the image
     * parameter is stored as a string list; callBack may be null.
     */
    public void shareToQzone(final Activity context, String title, String desc, String cover, String url,
            final CallBack callBack) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("appName", context.getString(R.string.app_name));
        params.putString("title", title);
        params.putString("summary", desc);
        ArrayList<String> coverList = new ArrayList<String>();
        coverList.add(cover);
        params.putStringArrayList("imageUrl", coverList);
        params.putString("targetUrl", url);
        tencent.shareToQzone(context, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (callBack != null) {
                    callBack.onSuccess(o);
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (callBack != null) {
                    callBack.onFailed(uiError.errorCode, uiError.errorMessage);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void shareToQQ(final Activity context, String title, String desc, String cover, String targetUrl,
            final CallBack callBack) {
        logger.d("[shareToQQ]title=" + title + ",desc=" + desc + ",imageUrl=" + cover + ",url=" + targetUrl);
        Bundle params = new Bundle();
        // targetUrl不为空时，走分享网页的API
        if (!TextUtils.isEmpty(targetUrl)) {
            // 分享类型
            params.putInt("req_type", 1);
            params.putString("targetUrl", targetUrl);
            params.putString("title", TextUtils.isEmpty(title) ? " " : title);
            params.putString("summary", desc);
            params.putString("imageUrl", cover);
        } else {
            // 否则，走分享图片的API
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", cover);
            params.putInt("cflag", 2);
        }
        params.putString("appName", context.getString(R.string.app_name));

        tencent.shareToQQ(context, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (callBack != null) {
                    callBack.onSuccess(o);
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (callBack != null) {
                    callBack.onFailed(uiError.errorCode, uiError.errorMessage);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
