package im.kuaipai.net.manager;

import android.os.Handler;
import android.os.Looper;

import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.model.net.HttpResult;
import im.kuaipai.net.ACache;
import im.kuaipai.net.HttpApi;
import im.kuaipai.util.ErrorCodeUtil;

import rx.functions.Func1;

/**
 * Base of the Retrofit managers that AppDataLayer builds. The constructor calls setApi, where each
 * manager makes its services from httpApi.
 */
public abstract class BaseManager {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected HttpApi httpApi;
    protected ACache mACache;

    public BaseManager() {
        httpApi = HttpApi.getInstance();
        mACache = ACache.get(ContextUtil.getAppContext());
        setApi();
    }

    protected abstract void setApi();

    /**
     * Unwraps the envelope. A non-zero code is reported on the main thread the way the legacy
     * SimpleTopCallback does (the message is toasted, -94 logs the user out) and becomes an
     * ApiException for onError.
     */
    protected static class HttpResultFunc<T> implements Func1<HttpResult<T>, T> {
        @Override
        public T call(HttpResult<T> result) {
            final int code = result.getCode();
            final String msg = result.getMsg();
            if (code != 0) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorCodeUtil.getInstance().handleError(code, msg);
                    }
                });
                throw new ApiException(code, msg);
            }
            return result.getData();
        }
    }

    public static class ApiException extends RuntimeException {
        private final int code;

        public ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
