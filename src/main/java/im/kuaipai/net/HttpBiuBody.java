/*
 * Builds the common signed form fields sent with requests: identity fields from TopConfig, a
 * millisecond timestamp, optional JSON-encoded parameters, and an MD5 signature over uid, a
 * per-endpoint salt key and that timestamp. putData returns plain values for form-style calls.
 * putRequestBodyData wraps the same fields as text/plain OkHttp RequestBody parts. Both read
 * TopConfig on every call, so a login or logout changes the fields of the next body built.
 */
package im.kuaipai.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.sec.MD5Helper;
import com.belvinor.flying.top.android.TopConfig;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HttpBiuBody {
    private static volatile HttpBiuBody instance;
    private HttpBiuBody() {}
    /**
     * Creates the shared instance the first time it is requested, then returns the stored one.
     */
    public static HttpBiuBody getInstance(){
        if (instance==null) {
            synchronized (HttpBiuBody.class){
                instance = new HttpBiuBody();
            }
        }
        return instance;
    }

    private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private final static MediaType STREAM_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Media type given to every part that putRequestBodyData creates.
     */
    private final static MediaType TEXT_TYPE = MediaType.parse("text/plain");

    /**
     * Overload for endpoints without parameters: the result has no "params" key, only the
     * identity, timestamp and signature fields.
     */
    public ArrayMap<String, Object> putData(@NonNull String saltKey) {
        return putData(null, saltKey);
    }

    /**
     * The keys u, s, di and domain appear only when their TopConfig value is non-empty, while dt,
     * st and sk are added on every call. Synchronized on the shared instance, so concurrent builds
     * run one at a time.
     */
    public synchronized ArrayMap<String, Object> putData(@Nullable ArrayMap<String, Object> paramsArrayMap, @NonNull String saltKey) {
        ArrayMap<String, Object> bodyArrayMap = new ArrayMap<>();
        // The same timestamp feeds both the "st" field and the signature, which lets the receiver
        // recompute sk from the fields it is sent.
        long currentTime = System.currentTimeMillis();

        if (!TextUtils.isEmpty(TopConfig.uid)) bodyArrayMap.put("u", TopConfig.uid);
        if (!TextUtils.isEmpty(TopConfig.session)) bodyArrayMap.put("s", TopConfig.session);
        if (!TextUtils.isEmpty(TopConfig.deviceId)) bodyArrayMap.put("di", TopConfig.deviceId);
        if (!TextUtils.isEmpty(TopConfig.domain)) bodyArrayMap.put("domain", TopConfig.domain);
        bodyArrayMap.put("dt", String.valueOf(TopConfig.deviceType));
        // The whole map is serialized into a single JSON string under "params" rather than
        // flattened into separate keys. A null map leaves the key out.
        if (paramsArrayMap != null) bodyArrayMap.put("params", JSON.toJSONString(paramsArrayMap));
        bodyArrayMap.put("st", String.valueOf(currentTime));
        // signature: MD5 of uid (when logged in), request key and timestamp
        String sign = TextUtils.isEmpty(TopConfig.uid) ? MD5Helper.getMD5(saltKey+currentTime) : MD5Helper.getMD5(TopConfig.uid+saltKey+currentTime);
        // Worked case: with uid "42", salt "k" and st 1000, the hashed text is "42k1000". With no
        // uid it is "k1000".
        bodyArrayMap.put("sk", sign);

        return bodyArrayMap;
    }

    /**
     * Produces the same keys under the same conditions as putData, with each value wrapped as a
     * text/plain part for multipart uploads.
     */
    public synchronized ArrayMap<String, RequestBody> putRequestBodyData(@Nullable ArrayMap<String, Object> paramsArrayMap, @NonNull String saltKey) {
        ArrayMap<String, RequestBody> bodyArrayMap = new ArrayMap<>();
        long currentTime = System.currentTimeMillis();

        if (!TextUtils.isEmpty(TopConfig.uid)) bodyArrayMap.put("u", RequestBody.create(TEXT_TYPE, TopConfig.uid));
        if (!TextUtils.isEmpty(TopConfig.session)) bodyArrayMap.put("s", RequestBody.create(TEXT_TYPE, TopConfig.session));
        if (!TextUtils.isEmpty(TopConfig.deviceId)) bodyArrayMap.put("di", RequestBody.create(TEXT_TYPE, TopConfig.deviceId));
        if (!TextUtils.isEmpty(TopConfig.domain)) bodyArrayMap.put("domain", RequestBody.create(TEXT_TYPE, TopConfig.domain));
        bodyArrayMap.put("dt", RequestBody.create(TEXT_TYPE, String.valueOf(TopConfig.deviceType)));
        if (paramsArrayMap != null) bodyArrayMap.put("params", RequestBody.create(TEXT_TYPE, JSON.toJSONString(paramsArrayMap)));
        bodyArrayMap.put("st", RequestBody.create(TEXT_TYPE, String.valueOf(currentTime)));
        // Same signature rule as putData, using this call's own timestamp.
        String sign = TextUtils.isEmpty(TopConfig.uid) ? MD5Helper.getMD5(saltKey+currentTime) : MD5Helper.getMD5(TopConfig.uid+saltKey+currentTime);
        bodyArrayMap.put("sk", RequestBody.create(TEXT_TYPE, sign));

        return bodyArrayMap;
    }

    public static String imsi="204046330839890";
    public static String platform="0";
    public static String keyword="电话";
    public static String tranlateKeyword="%E7%94%B5%E8%AF%9D";
}
