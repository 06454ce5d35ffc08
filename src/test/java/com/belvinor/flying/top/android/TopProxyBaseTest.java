/*
 * Serves rpc calls from a JDK HttpServer on a free local port. The handler stores the request path
 * and query plus the decoded form fields, then answers with the next queued body, or HTTP 500 when
 * the queue is empty. setUp points BusinessDomain.BIZ at this server and fills the static
 * TopConfig identity. Each test queues answers, makes a call through IPartyAction or IPartyQuery,
 * and waits on a Result that pumps the main looper.
 */
package com.belvinor.flying.top.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.rpc.IPartyAction;
import com.belvinor.live.top.rpc.IPartyQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The rpc transport: signed form posts, the {code, msg, data} answer, callbacks on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TopProxyBaseTest {

    private HttpServer http;
    /**
     * One queued body is consumed per request, in order.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    /**
     * The map is never cleared, so after each call it holds the form fields of the latest request.
     */
    private final Map<String, String> sent = new HashMap<String, String>();
    private String sentQuery;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. The backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the whole request body before replying, one byte at a time until end of
                // stream.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                // The handler runs on the server's thread, so the request details are written
                // under the lock on sent.
                synchronized (sent) {
                    sentQuery = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
                    for (String pair : body.toString("UTF-8").split("&")) {
                        // Splitting on the first '=' only keeps values that themselves contain '='
                        // intact.
                        String[] kv = pair.split("=", 2);
                        sent.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                    }
                }
                String answer = answers.poll();
                // An empty queue makes the server fail the request, which is the transport failure
                // that failuresReachOnFailed relies on.
                int status = answer == null ? 500 : 200;
                byte[] bytes = (answer == null ? "" : answer).getBytes("UTF-8");
                // For HttpServer, -1 means no body, while 0 would mean a chunked body. An empty
                // answer must therefore pass -1.
                ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        http.start();
        // All rpc urls are built on this base, so they reach the local server.
        BusinessDomain.BIZ = "http://127.0.0.1:" + http.getAddress().getPort();
        // These statics become the u, s, di, domain and dt form fields checked in the first test.
        TopConfig.uid = "u1";
        TopConfig.session = "s1";
        TopConfig.deviceId = "dev1";
        TopConfig.domain = "kuaipai";
        TopConfig.deviceType = 1;
    }

    @After
    public void tearDown() {
        http.stop(0);
        // The statics are cleared after each test.
        TopConfig.uid = null;
        TopConfig.session = null;
    }

    @Test
    public void signedCallDecodesDataOnMainThread() throws Exception {
        answers.add("{\"code\":0,\"msg\":\"\",\"data\":true}");
        Result<Boolean> applied = new Result<Boolean>();
        // The call is asynchronous, and the result only arrives through the callback once await
        // pumps the looper.
        IPartyAction.apply("p1", applied);
        applied.await();
        assertEquals(Boolean.TRUE, applied.value);
        // The path joins the interface and method as /top/i_party_action/apply, and the channel
        // rides in the query string rather than the form.
        assertEquals("/top/i_party_action/apply?channel=" + BusinessDomain.CHANNEL, sentQuery);
        assertEquals("u1", sent.get("u"));
        assertEquals("s1", sent.get("s"));
        assertEquals("dev1", sent.get("di"));
        assertEquals("kuaipai", sent.get("domain"));
        assertEquals("1", sent.get("dt"));
        // The call's arguments travel as one JSON object in the params field, with the party id
        // under "pid".
        assertEquals("p1", JSON.parseObject(sent.get("params")).getString("pid"));
        // sk is the MD5 hex of uid, then the key, then st. st is taken from the request itself, so
        // the test does not depend on the clock.
        assertEquals(md5("u1" + "412KD9UFDFS2F1GTLOVE" + sent.get("st")), sent.get("sk"));

        // Nested JSON is decoded into PartyDetail, with user becoming an object and members an
        // array.
        answers.add("{\"code\":0,\"msg\":\"\",\"data\":{\"partyId\":\"p1\",\"name\":\"Beach\",\"applys\":2,"
                + "\"user\":{\"uid\":\"u9\",\"nick\":\"host\"},\"members\":[{\"uid\":\"u1\"},{\"uid\":\"u9\"}]}}");
        Result<PartyDetail> detail = new Result<PartyDetail>();
        IPartyQuery.get_party_detail("p1", detail);
        detail.await();
        assertEquals("Beach", detail.value.getName());
        assertEquals(2, detail.value.getApplys());
        assertEquals("host", detail.value.getUser().getNick());
        assertEquals("u9", detail.value.getMembers()[1].getUid());
    }

    @Test
    public void failuresReachOnFailed() throws Exception {
        // A non-zero code goes to onFailed with the server's code and msg, and onSuccess is never
        // called, so value stays null.
        answers.add("{\"code\":-94,\"msg\":\"please sign in again\"}");
        Result<Boolean> refused = new Result<Boolean>();
        IPartyAction.apply("p1", refused);
        refused.await();
        assertEquals(-94, refused.code);
        assertEquals("please sign in again", refused.msg);
        assertNull(refused.value);

        Result<Boolean> broken = new Result<Boolean>(); // no answer queued: HTTP 500
        IPartyAction.apply("p1", broken);
        broken.await();
        // An HTTP failure is reported with NET_ERROR rather than with a code from the server.
        assertEquals(TopProxyBase.NET_ERROR, broken.code);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger with signum 1 treats the digest as positive, and %032x pads leading zeros to
        // the full 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Records the one answer; await() runs the main looper until it comes. */
    static class Result<T> implements TopCallback<T> {
        /**
         * Polled by await's loop after the callbacks have set it.
         */
        volatile boolean done;
        T value;
        int code;
        String msg;

        @Override
        public void onSuccess(T result) {
            // Both callbacks assert that they run on the main looper, as the transport promises.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            value = result;
            done = true;
        }

        @Override
        public void onFailed(int errorCode, String message) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            code = errorCode;
            msg = message;
            done = true;
        }

        void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            // Each round idles the main looper so posted callbacks run, then sleeps so the HTTP
            // threads can progress. The loop gives up after 10 seconds.
            while (!done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // The test fails here if neither callback arrived before the deadline.
            assertTrue("no answer", done);
        }
    }
}
