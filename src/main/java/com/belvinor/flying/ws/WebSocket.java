package com.belvinor.flying.ws;

public interface WebSocket {

    public interface ConnectionHandler {

        /**
         * Called when the connection is started.
         */
        public void onOpen();

        /**
         * Called when the connection is terminated.
         *
         * @param code
         *            close code
         * @param reason
         *            close reason
         */
        public void onClose(int code, String reason);

        /**
         * Called when a text message is received.
         *
         * @param payload
         *            - message as utf8
         */
        public void onTextMessage(String payload);

        /**
         * Called with a raw text message.
         *
         * @param payload
         *            - message as utf8
         */
        public void onRawTextMessage(byte[] payload);

        /**
         * Called when a binary message is received.
         *
         * @param payload
         *            - message payload
         */
        public void onBinaryMessage(byte[] payload);

    }

    /**
     * Connect to a WebSockets server with default options.
     *
     * @param wsUri
     *            -WebSockets server URI to connect to.
     * @param handler
     *            -WebSockets connection handler for receiving connection
     *            events.
     * @throws WebSocketException
     */
    public void connect(String wsUri, ConnectionHandler handler)
            throws WebSocketException;

    /**
     * Connect to a WebSockets server
     *
     * @param wsUri
     *            - WebSockets server URI to connect to.
     * @param handler
     *            - WebSockets connection handler for receiving connection
     *            events.
     * @param options
     *            - WebSockets connection options.
     * @throws WebSocketException
     */
    public void connect(String wsUri, ConnectionHandler handler,
                        WebSocketOptions options) throws WebSocketException;

    /**
     * Disconnect from WebSocket server cleanly.
     */
    public void disconnect();

    /**
     * Return true when the WebSocket is currently connected.
     *
     * @return bool - true when connected
     */
    public boolean isConnected();

    /**
     * Send a WebSockets quit message to gracefully close the connection.
     */
    public void sendQuit();

    /**
     * Send a WebSockets text message.
     *
     * @param payload
     *            - message to send
     */
    public void sendTextMessage(String payload);

    /**
     * Send a WebSockets text message given as raw bytes.
     *
     * @param payload
     *            - message to send
     */
    public void sendRawTextMessage(byte[] payload);

    /**
     * Send a WebSockets binary message.
     *
     * @param payload
     *            - message to send
     */
    public void sendBinaryMessage(byte[] payload);

    public void destroy();

}
