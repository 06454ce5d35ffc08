/*
 * Reads one user's profile with a GET to users/show. The token and uid go in the query string, and
 * the call goes through WeiboApi.request.
 */
package im.kuaipai.component.weibo.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Weibo users API.
 */
public class UsersAPI extends WeiboApi {

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * Profile of the user uid (users/show); the answer is read with models.User.parse.
     */
    public void show(long uid, RequestListener listener) {
        // HttpUrl's builder URL-encodes the query values. A uid of 42 becomes uid=42.
        HttpUrl url = HttpUrl.parse(API_SERVER + "/users/show.json").newBuilder()
                .addQueryParameter("access_token", accessToken.getToken())
                .addQueryParameter("uid", String.valueOf(uid))
                .build();
        request(new Request.Builder().url(url).build(), listener);
    }
}
