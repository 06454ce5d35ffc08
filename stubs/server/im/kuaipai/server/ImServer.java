// Part of the stand-in for the app's server: the IM WebSocket, frames "N:body" (ping, loadoff, acks, pushes).
package im.kuaipai.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The handshake's query carries u and s; a socket whose session is not valid gets "18:" (kick-out)
 * and is closed. Pushes that ask for an ack stay queued per user until acked and are sent again on
 * "3:" (loadoff), which ends with "19:". The server pings with "4:" every 15 s and answers "4:" with
 * "16:".
 */
class ImServer extends WebSocketServer {
    /**
     * Its sessionUid decides, at handshake, which user a socket belongs to.
     */
    private final ServerState state;
    /**
     * Released by onStart, or by onError with a null socket when the server itself fails. Either
     * way, open stops waiting before its 10 s limit.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Maps each socket to {uid, session}. Only sockets that passed the session check are in it, so
     * onMessage ignores frames from any other socket.
     */
    private final Map<WebSocket, String[]> sockets = new HashMap<WebSocket, String[]>();
    /**
     * Per user, maps message id to frame in insertion order, so loadoff resends the oldest first.
     * onClose does not clear it, so a later connection of the same user still receives the frames.
     */
    private final Map<String, LinkedHashMap<String, String>> queues = new HashMap<String, LinkedHashMap<String, String>>();
    private ScheduledExecutorService pinger;

    ImServer(ServerState state) {
        // Port 0 lets the system pick a free port, which getPort reports once started.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.state = state;
        setReuseAddr(true);
    }

    /** Starts the socket and returns its address, which sys config hands out. */
    String open() throws InterruptedException {
        start();
        // Waiting for onStart makes getPort below return the bound port. The await result is not
        // checked.
        started.await(10, TimeUnit.SECONDS);
        pinger = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "im-ping");
                // A daemon thread, so pinging alone does not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            }
        });
        pinger.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot, so each send happens outside the lock.
                for (WebSocket socket : openSockets()) {
                    send(socket, "4:");
                }
            }
        }, 15, 15, TimeUnit.SECONDS);
        return "ws://127.0.0.1:" + getPort() + "/ws";
    }

    void close() throws InterruptedException {
        if (pinger != null) {
            pinger.shutdownNow();
        }
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        // Strips everything up to and including the first '?'. For example, "/ws?u=7&s=abc"
        // becomes "u=7&s=abc", and "/ws" becomes "".
        Map<String, String> query = KuaipaiServer.parseForm(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", ""));
        String uid = state.sessionUid(query.get("u"), query.get("s"));
        if (uid == null) {
            // "18:" goes out before the close so the app learns why it was dropped.
            send(socket, "18:");
            socket.close();
            return;
        }
        synchronized (this) {
            sockets.put(socket, new String[]{uid, query.get("s")});
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        // A frame without a colon is taken whole as the command, with an empty body. For example,
        // "1:a, b" acks the ids "a" and "b".
        int colon = message.indexOf(':');
        String cmd = colon < 0 ? message.trim() : message.substring(0, colon).trim();
        String body = colon < 0 ? "" : message.substring(colon + 1);
        // Replies are gathered under the lock and sent after it is released, as push and
        // endSession also do.
        List<String> out = new ArrayList<String>();
        synchronized (this) {
            String[] owner = sockets.get(socket);
            if (owner == null) {
                return;
            }
            LinkedHashMap<String, String> queue = queue(owner[0]);
            if ("4".equals(cmd)) {
                out.add("16:");
            } else if ("3".equals(cmd)) {
                // Loadoff does not empty the queue; frames stay until acked by "1:".
                out.addAll(queue.values());
                out.add("19:");
            } else if ("1".equals(cmd)) {
                // Ids are trimmed; an unknown id changes nothing.
                for (String id : body.split(",")) {
                    queue.remove(id.trim());
                }
            }
        }
        for (String frame : out) {
            send(socket, frame);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (this) {
            sockets.remove(socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        // A null socket means an error of the server rather than of one connection.
        if (socket == null) {
            started.countDown();
        }
    }

    /**
     * Sends "17:{json}" to the user's open sockets; with keep it also stays queued until acked.
     */
    void push(String uid, JSONObject message, boolean keep) {
        String frame = "17:" + JSON.toJSONString(message);
        List<WebSocket> targets = new ArrayList<WebSocket>();
        synchronized (this) {
            if (keep) {
                // Re-putting an existing id replaces its frame but keeps its original place in the
                // order.
                queue(uid).put(message.getString("id"), frame);
            }
            for (Map.Entry<WebSocket, String[]> entry : sockets.entrySet()) {
                if (entry.getValue()[0].equals(uid)) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (WebSocket socket : targets) {
            send(socket, frame);
        }
    }

    /**
     * A user counts as online while any socket that passed the session check is still registered.
     */
    synchronized boolean isOnline(String uid) {
        for (String[] owner : sockets.values()) {
            if (owner[0].equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** Closes the sockets of a session that was logged out; "18:" would tell the app it was signed out elsewhere. */
    void endSession(String session) {
        List<WebSocket> targets = new ArrayList<WebSocket>();
        synchronized (this) {
            for (Map.Entry<WebSocket, String[]> entry : sockets.entrySet()) {
                // Index 1 holds the session token given as s in the handshake.
                if (entry.getValue()[1].equals(session)) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (WebSocket socket : targets) {
            socket.close();
        }
    }

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    private synchronized Set<WebSocket> openSockets() {
        return new HashSet<WebSocket>(sockets.keySet());
    }

    /**
     * Callers hold the lock. An empty queue is created on first use.
     */
    private LinkedHashMap<String, String> queue(String uid) {
        LinkedHashMap<String, String> queue = queues.get(uid);
        if (queue == null) {
            queue = new LinkedHashMap<String, String>();
            queues.put(uid, queue);
        }
        return queue;
    }

    /**
     * A socket that closes between the isOpen check and the send throws, and that frame is
     * dropped.
     */
    private static void send(WebSocket socket, String frame) {
        if (socket.isOpen()) {
            try {
                socket.send(frame);
            } catch (RuntimeException ignored) {
                // closed meanwhile
            }
        }
    }
}
