/*
 * Uploads binary image data through ResourceService as multipart parts. Each method builds a parts
 * map from HttpBiuBody, adds the raw bytes as an octet-stream part under a key that carries a
 * filename, and retries the call twice on error before mapping the result through HttpResultFunc.
 */
package im.kuaipai.net.manager;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belvinor.live.top.dto.user.UserAvatar;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.body.ProgressRequestBody;
import im.kuaipai.net.serviceapi.ResourceService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;

public class ResourceManager extends BaseManager {
    private ResourceService resourceService;
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain");
    /**
     * Content type for every uploaded byte payload.
     */
    private static final MediaType STREAM_TYPE = MediaType.parse("application/octet-stream");

    @Override
    protected void setApi() {
        // Takes the service from getUpServiceInstance, unlike the other managers, which use
        // getServiceInstance.
        this.resourceService = httpApi.getUpServiceInstance(ResourceService.class);
    }

    @Deprecated
    public Observable<String> uploadAvatarAction(byte[] bytes) {
        RequestBody requestBody = RequestBody.create(STREAM_TYPE, bytes);
        ArrayMap<String, RequestBody> params = HttpBiuBody.getInstance().putRequestBodyData(null, "6oYbI0BDFVWl7wVTXmZQ");
        // The key has quote characters in it; inside a quoted form-data name it closes the name
        // and adds filename="nofilename".
        params.put("data\"; filename=\"nofilename", requestBody);
        // retry(2) resubscribes up to two times on error, so the upload can be attempted three
        // times in all, each time with the same parts map.
        return resourceService.uploadAvatar(params).retry(2).map(new HttpResultFunc<String>());
    }

    public Observable<UserAvatar> uploadGifAvatarAction(byte[] bytes, int frames,
                                                        int width, int height, boolean compatiable) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("frames", frames);
        arrayMap.put("width", width);
        arrayMap.put("height", height);
        arrayMap.put("compatiable", compatiable);
        RequestBody requestBody = RequestBody.create(STREAM_TYPE, bytes);
        // The GIF metadata goes in as extra parts, along with the constant string.
        ArrayMap<String, RequestBody> params = HttpBiuBody.getInstance().putRequestBodyData(arrayMap, "hjkbI0BDFVWl7wVTX10E");
        params.put("data\"; filename=\"nofilename", requestBody);
        return resourceService.uploadGifAvatar(params).retry(2).map(new HttpResultFunc<UserAvatar>());
    }

    public Observable<String> uploadTimelinePicAction(@NonNull byte[] bytes, String id, ProgressRequestBody.UploadListener listener) {
        RequestBody requestBody = RequestBody.create(STREAM_TYPE, bytes);
        ArrayMap<String, RequestBody> params = HttpBiuBody.getInstance().putRequestBodyData(null, "ouyPLAnok910EZmhjklD");
        // Progress is reported only when a listener is given and id is non-empty; for example, id
        // "" with a listener sends the plain body, with no progress callbacks.
        if (listener != null && !TextUtils.isEmpty(id)) {
            ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, id, listener);
            params.put("data\"; filename=\"nofilename", progressRequestBody);
        } else {
            params.put("data\"; filename=\"nofilename", requestBody);
        }
        return resourceService.uploadTimelinePic(params).retry(2).map(new HttpResultFunc<String>());
    }
}
