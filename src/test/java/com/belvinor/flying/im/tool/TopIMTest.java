/*
 * Runs a Java-WebSocket server on a free local port. On open, the server records the handshake
 * path and query, then sends a "4:" frame and two "17:" frames. The test connects TopIM and idles
 * the main looper until the listener has three events. It then checks the pushed bodies and the
 * handshake query, reads the client's "16:" reply and the "1:" frame sent by ack.
 */
package com.belvinor.flying.im.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** TopIM over WebSocketConnection against a local socket: handshake query, push, ping/pong, ack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TopIMTest {

    /**
     * Holds the frames the client sent, in arrival order. It is read with poll timeouts so a
     * missing frame fails the test instead of hanging it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * Released in onStart, so the test waits until the server is listening before it reads the
     * port.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String handshake;
    private TopIM im;

    /**
     * Port 0 lets the OS choose a free port, which getPort reports once the server has started.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake request) {
            // The resource descriptor is the request path together with its query string.
            handshake = request.getResourceDescriptor();
            // This frame produces no listener event. The client's answer to it is expected as
            // "16:" further down.
            conn.send("4:");
            // Each "17:" frame should reach onRawMessage with only its leading code and colon
            // removed.
            conn.send("17:{\"id\":\"m1\",\"type\":231}");
            conn.send("17:{\"id\":\"m2\",\"text\":\"at 17:30\"}");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    };

    @After
    public void tearDown() throws Exception {
        if (im != null) {
            // The client is destroyed before the server stops.
            im.destroy();
        }
        server.stop(1000);
    }

    @Test
    public void receivesPushAndAnswersPingAndAck() throws Exception {
        server.setReuseAddr(true);
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A thread-safe list, because listener callbacks and the test's loop may run on different
        // threads.
        final List<String> events = new CopyOnWriteArrayList<String>();
        im = new TopIM();
        // The handshake asserted below expects these arguments to become the query parameters u,
        // s, domain, di, token and dt=1.
        im.connect("ws://127.0.0.1:" + server.getPort() + "/ws", new IMListener() {
            @Override public void onOpen() { events.add("open"); }
            @Override public void onConnectError(Throwable e) { events.add("error " + e); }
            @Override public void onClose(int code, String reason) { events.add("close " + code); }
            @Override public void onRawMessage(String content) { events.add(content); }
            @Override public void onLoadoffOK() { events.add("loadoff"); }
            @Override public void onKickout() { events.add("kickout"); }
        }, "U1", "S1", "kuaipai", "dev1", "tok", 1, 30);

        long deadline = System.currentTimeMillis() + 10000;
        // Idles the Robolectric main looper so callbacks posted to it run, and sleeps briefly so
        // the socket threads can make progress, for up to 10 seconds.
        while (events.size() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Events arrive in send order: the open event first, then the two pushes. The "4:" frame
        // adds no event.
        assertEquals("open", events.get(0));
        assertEquals("{\"id\":\"m1\",\"type\":231}", events.get(1));
        // only the frame's own code is taken off: a body that holds "17:" arrives whole
        assertEquals("{\"id\":\"m2\",\"text\":\"at 17:30\"}", events.get(2));
        // startsWith allows further parameters after token. The handshake is passed as the
        // message, so a failure shows the actual query.
        assertTrue(handshake, handshake.startsWith("/ws?u=U1&s=S1&domain=kuaipai&di=dev1&dt=1&token=tok"));
        assertTrue(im.isActive());
        assertEquals("16:", received.poll(10, TimeUnit.SECONDS));

        // ack sends the message id after the code "1:".
        im.ack("m1");
        assertEquals("1:m1", received.poll(10, TimeUnit.SECONDS));
    }
}
