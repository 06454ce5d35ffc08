/*
 * Wraps one OkHttp WebSocket at a time behind the WebSocket interface. connect checks the URI and
 * opens a socket, the listener turns each socket event into an Event posted to the main thread,
 * and the send and close methods act on whichever socket is current. socket, handler and connected
 * are volatile because OkHttp's threads, the main thread and callers all touch them. socket stays
 * set from connect until onClosed, onFailure or destroy clears it; only then may the same object
 * connect again.
 */
package com.belvinor.flying.ws;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket client on OkHttp. The handler hears every event on the main thread; after
 * destroy() it hears nothing more.
 */
public class WebSocketConnection implements WebSocket {

    /** onClose code when the connection could not be opened */
    public static final int CLOSE_CANNOT_CONNECT = 2;
    /** onClose code when an open connection broke */
    public static final int CLOSE_CONNECTION_LOST = 3;

    /**
     * Standard WebSocket close codes for a normal close and for a message that is too large.
     */
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_TOO_BIG = 1009;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile okhttp3.WebSocket socket;
    private volatile ConnectionHandler handler;
    /**
     * True from onOpen until a close, a failure or destroy; it decides which onClose code a
     * failure reports.
     */
    private volatile boolean connected;

    @Override
    public void connect(String wsUri, ConnectionHandler handler) throws WebSocketException {
        connect(wsUri, handler, new WebSocketOptions());
    }

    @Override
    public void connect(String wsUri, ConnectionHandler handler, final WebSocketOptions options)
            throws WebSocketException {
        if (socket != null) {
            throw new WebSocketException("already connected");
        }
        if (wsUri == null || !(wsUri.startsWith("ws://") || wsUri.startsWith("wss://"))) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        Request request;
        try {
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid WebSockets URI", e);
        }
        // Stored before the socket starts so its first events find a handler; a null handler makes
        // every event a no-op.
        this.handler = handler;
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(options.getSocketConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(options.getSocketReceiveTimeout(), TimeUnit.MILLISECONDS)
                .build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                // Set on OkHttp's thread before posting, so isConnected is already true when the
                // handler's onOpen runs.
                connected = true;
                post(new Event() {
                    void run(ConnectionHandler h) {
                        h.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, final String text) {
                // The limit counts UTF-8 bytes, not chars. At the default 131072, 65536 three-byte
                // chars (196608 bytes) close the socket with 1009, and the message is dropped.
                if (ByteString.encodeUtf8(text).size() > options.getMaxMessagePayloadSize()) {
                    webSocket.close(CLOSE_TOO_BIG, "message too big");
                    return;
                }
                post(new Event() {
                    void run(ConnectionHandler h) {
                        h.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, final ByteString bytes) {
                if (bytes.size() > options.getMaxMessagePayloadSize()) {
                    webSocket.close(CLOSE_TOO_BIG, "message too big");
                    return;
                }
                post(new Event() {
                    void run(ConnectionHandler h) {
                        h.onBinaryMessage(bytes.toByteArray());
                    }
                });
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with 1000 to finish the close handshake; onClosed
                // follows.
                webSocket.close(CLOSE_NORMAL, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, final int code, final String reason) {
                // Clears socket only if it is still this listener's socket, so a late event from
                // an old socket cannot wipe out a newer connection.
                if (socket == webSocket) {
                    socket = null;
                }
                closed(code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                if (socket == webSocket) {
                    socket = null;
                }
                // A failure before onOpen reports CLOSE_CANNOT_CONNECT and one after it
                // CLOSE_CONNECTION_LOST, with the throwable's message as the reason.
                closed(connected ? CLOSE_CONNECTION_LOST : CLOSE_CANNOT_CONNECT, String.valueOf(t.getMessage()));
            }
        });
    }

    private void closed(final int code, final String reason) {
        connected = false;
        post(new Event() {
            void run(ConnectionHandler h) {
                h.onClose(code, reason);
            }
        });
    }

    @Override
    public void disconnect() {
        // Read once into a local so the check and the close use the same socket. onClose arrives
        // later, through onClosing and onClosed.
        okhttp3.WebSocket s = socket;
        if (s != null) {
            s.close(CLOSE_NORMAL, null);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendQuit() {
        disconnect();
    }

    @Override
    public void sendTextMessage(String payload) {
        okhttp3.WebSocket s = socket;
        // With no current socket, the payload is dropped without notice.
        if (s != null) {
            s.send(payload);
        }
    }

    @Override
    public void sendRawTextMessage(byte[] payload) {
        sendTextMessage(new String(payload, UTF_8));
    }

    @Override
    public void sendBinaryMessage(byte[] payload) {
        okhttp3.WebSocket s = socket;
        if (s != null) {
            s.send(ByteString.of(payload));
        }
    }

    /**
     * Drops the handler and the connection at once.
     */
    @Override
    public void destroy() {
        // Cleared first, so events already posted, including any onFailure that cancel produces,
        // find no handler and are skipped.
        handler = null;
        connected = false;
        okhttp3.WebSocket s = socket;
        socket = null;
        if (s != null) {
            s.cancel();
        }
    }

    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHandler h = handler;
                if (h != null) {
                    event.run(h);
                }
            }
        });
    }

    private abstract static class Event {
        abstract void run(ConnectionHandler h);
    }
}
