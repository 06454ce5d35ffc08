package im.kuaipai.component.weibo.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import im.kuaipai.net.HttpApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the Weibo web API calls. Requests run on OkHttp; the listener is called on the main
 * thread with the response text, or with a WeiboException for a failed request or a non-2xx
 * answer.
 */
public abstract class WeiboApi {

    /**
     * Base of the Weibo web API. A setting, like BusinessDomain.BIZ, so a run can point it at
     * another server.
     */
    public static String API_SERVER = "https://api.weibo.com/2";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Oauth2AccessToken accessToken;

    /**
     * The calls are authorised by the token alone; context and appKey are not needed.
     */
    protected WeiboApi(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    protected void request(Request request, final RequestListener listener) {
        HttpApi.getInstance().getOkHttpClientInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                if (!response.isSuccessful()) {
                    fail(listener, body);
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(body);
                    }
                });
            }
        });
    }

    private static void fail(final RequestListener listener, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(message));
            }
        });
    }
}
