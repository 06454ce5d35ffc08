/*
 * Posts a status with one picture to statuses/upload. The Bitmap overload encodes JPEG; the stream
 * overload sends its bytes as a GIF. Both funnel into the private upload, which builds a multipart
 * form and hands it to WeiboApi.request, so the listener hears back on the main thread.
 */
package im.kuaipai.component.weibo.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Weibo statuses API: posts a status with one picture (statuses/upload).
 */
public class StatusesAPI extends WeiboApi {

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void upload(String status, Bitmap pic, String lat, String lon, RequestListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 JPEG; the whole encoded picture is held in memory before sending.
        pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
        upload(status, out.toByteArray(), "image/jpeg", "pic.jpg", lat, lon, listener);
    }

    /**
     * @param gif the bytes of a GIF picture
     */
    public void upload(String status, ByteArrayOutputStream gif, String lat, String lon, RequestListener listener) {
        upload(status, gif.toByteArray(), "image/gif", "pic.gif", lat, lon, listener);
    }

    /**
     * Sends the form fields access_token, status, and pic, with the given file name and media
     * type.
     */
    private void upload(String status, byte[] pic, String type, String fileName, String lat, String lon,
                        RequestListener listener) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("access_token", accessToken.getToken())
                .addFormDataPart("status", status)
                .addFormDataPart("pic", fileName, RequestBody.create(MediaType.parse(type), pic));
        // Location goes out only when both coordinates are non-empty; a lone lat or lon is
        // dropped. The longitude field is named "long".
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
            body.addFormDataPart("lat", lat).addFormDataPart("long", lon);
        }
        request(new Request.Builder().url(API_SERVER + "/statuses/upload.json").post(body.build()).build(), listener);
    }
}
