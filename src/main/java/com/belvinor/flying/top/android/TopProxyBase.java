/*
 * Builds signed HTTP posts from the static TopConfig identity plus caller params and reports each
 * answer to a TopCallback. request and uploadRequest differ only in body encoding: both go through
 * signedFields, newRequest and execute, and execute passes the response to handleResponse, which
 * ends in deliverSuccess or deliverFailure. TopConfig is read at signing time, so it must be
 * filled before a call. The callback's type alone decides the thread.
 */
package com.belvinor.flying.top.android;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.http.tool.UserAgentTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.sec.MD5Helper;
import com.belvinor.flying.top.util.StringUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the server proxies. A call posts the signed fields (u, s, di, domain, dt, params, st,
 * sk) to the given URL, reads the {code, msg, data} answer and decodes data into the result type.
 * It runs on OkHttp's threads and answers on the main thread, or runs inline on the caller's
 * thread for a SyncCallback.
 */
public class TopProxyBase {

    /**
     * The code given to onFailed when no readable answer came back.
     */
    public static final int NET_ERROR = -99;

    private static final Logger logger = Logger.getInstance("TopProxyBase");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain");
    private static final MediaType STREAM_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Base client only: execute derives one per call with newBuilder, which shares this client's
     * connection pool and dispatcher while letting timeouts differ.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Form post of the signed fields. key salts the signature; encrypt is false at every call and
     * has no other path.
     */
    protected static <T> void request(Map<String, Object> params, String url, TopCallback<T> callback,
                                      Class<?> retType, int timeout, String key, boolean encrypt) {
        Request request;
        // Building can throw at runtime, e.g. an unparsable URL in Request.Builder.url or params
        // that fastjson cannot serialize. Such errors reach the callback as NET_ERROR instead of
        // being thrown to the caller.
        try {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : signedFields(params, key).entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            request = newRequest(url).post(form.build()).build();
        } catch (RuntimeException e) {
            deliverFailure(callback, NET_ERROR, String.valueOf(e.getMessage()));
            return;
        }
        execute(request, callback, retType, timeout);
    }

    /**
     * Multipart post of the signed fields as text parts plus data as the binary part
     * dataFieldName.
     */
    protected static <T> void uploadRequest(Map<String, Object> params, byte[] data, String dataFieldName,
                                            String url, TopCallback<T> callback, Class<?> retType,
                                            int timeout, String key, boolean encrypt) {
        Request request;
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> field : signedFields(params, key).entrySet()) {
                body.addFormDataPart(field.getKey(), null, RequestBody.create(TEXT_TYPE, field.getValue()));
            }
            // The binary part always carries the filename "nofilename" and the octet-stream type,
            // whatever the data is.
            body.addFormDataPart(dataFieldName, "nofilename", RequestBody.create(STREAM_TYPE, data));
            request = newRequest(url).post(body.build()).build();
        } catch (RuntimeException e) {
            deliverFailure(callback, NET_ERROR, String.valueOf(e.getMessage()));
            return;
        }
        execute(request, callback, retType, timeout);
    }

    /**
     * The fields every call sends; sk is the MD5 of uid (when signed in), key and st.
     */
    private static Map<String, String> signedFields(Map<String, Object> params, String key) {
        // Insertion order is kept, so the body lists u, s, di, domain, dt, params, st and sk in
        // that order.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String st = String.valueOf(System.currentTimeMillis());
        // u, s, di and domain are left out entirely when null or empty; dt is always sent.
        if (!StringUtil.isEmpty(TopConfig.uid)) fields.put("u", TopConfig.uid);
        if (!StringUtil.isEmpty(TopConfig.session)) fields.put("s", TopConfig.session);
        if (!StringUtil.isEmpty(TopConfig.deviceId)) fields.put("di", TopConfig.deviceId);
        if (!StringUtil.isEmpty(TopConfig.domain)) fields.put("domain", TopConfig.domain);
        fields.put("dt", String.valueOf(TopConfig.deviceType));
        // A null or empty params map sends no params field; otherwise the whole map goes out as
        // one JSON string.
        if (params != null && !params.isEmpty()) fields.put("params", JSON.toJSONString(params));
        fields.put("st", st);
        // With uid "42", key "k" and st "1000", sk is MD5("42k1000"). Signed out, it is
        // MD5("k1000"). A null key counts as "", giving MD5("421000").
        String salt = key == null ? "" : key;
        fields.put("sk", StringUtil.isEmpty(TopConfig.uid) ? MD5Helper.getMD5(salt + st)
                : MD5Helper.getMD5(TopConfig.uid + salt + st));
        return fields;
    }

    private static Request.Builder newRequest(String url) {
        return new Request.Builder().url(url)
                .header("User-Agent", new UserAgentTool().addAppVersion(TopConfig.appVersion).toHeaderValue());
    }

    private static <T> void execute(Request request, final TopCallback<T> callback, final Class<?> retType,
                                    int timeout) {
        // timeout is in seconds and bounds connect, read and write separately; OkHttp treats 0 as
        // no limit.
        Call call = CLIENT.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build()
                .newCall(request);
        // On the SyncCallback path, call.execute blocks the caller's thread up to the timeouts,
        // and handleResponse runs on that same thread.
        if (callback instanceof SyncCallback) {
            Response response;
            try {
                response = call.execute();
            } catch (IOException e) {
                deliverFailure(callback, NET_ERROR, String.valueOf(e.getMessage()));
                return;
            }
            handleResponse(response, callback, retType);
            return;
        }
        // OkHttp invokes these on its own dispatcher threads; deliverSuccess and deliverFailure
        // then post to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, NET_ERROR, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(response, callback, retType);
            }
        });
    }

    /**
     * Reads the answer envelope; code 0 hands on data decoded into retType (null for Void or no
     * data), any other code its msg.
     */
    private static <T> void handleResponse(Response response, TopCallback<T> callback, Class<?> retType) {
        int code;
        String msg;
        Object result = null;
        try {
            // A non-2xx status becomes an IOException so it takes the same catch path: a 500 gives
            // NET_ERROR with the msg "HTTP 500".
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            JSONObject envelope = JSON.parseObject(response.body().string());
            // fastjson's getIntValue yields 0 for a missing code, so an envelope without a code
            // counts as success.
            code = envelope.getIntValue("code");
            msg = envelope.getString("msg");
            Object data = envelope.get("data");
            // Data is decoded only on code 0. A null retType, Void.class or absent data leaves
            // result null.
            if (code == 0 && data != null && retType != null && retType != Void.class) {
                // Writing data back to JSON and parsing it as retType turns fastjson's generic
                // object or array into the requested class.
                result = JSON.parseObject(JSON.toJSONString(data), retType);
            }
        } catch (Exception e) {
            logger.e("[handleResponse]" + response.request().url(), e);
            code = NET_ERROR;
            msg = String.valueOf(e.getMessage());
        } finally {
            // Closes the response on every path, including the HTTP-error path that never reads
            // the body, so the connection is released.
            response.close();
        }
        if (code != 0) {
            deliverFailure(callback, code, msg);
        } else {
            deliverSuccess(callback, result);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliverSuccess(final TopCallback<T> callback, final Object result) {
        if (callback == null) {
            return;
        }
        if (callback instanceof SyncCallback) {
            // Unchecked cast: the caller must pass a retType that matches T. A mismatch surfaces
            // only as a ClassCastException where the callback uses the value.
            callback.onSuccess((T) result);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess((T) result);
            }
        });
    }

    private static <T> void deliverFailure(final TopCallback<T> callback, final int code, final String msg) {
        if (callback == null) {
            return;
        }
        // Runs inline for a SyncCallback, so even a request-building failure is reported before
        // request or uploadRequest returns.
        if (callback instanceof SyncCallback) {
            callback.onFailed(code, msg);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code, msg);
            }
        });
    }
}
