/*
 * Mutable settings that WebSocketConnection.connect reads when it builds the client, with defaults
 * of 6000 ms to connect and 10000 ms to receive. The setters accept any value without checks.
 */
package com.belvinor.flying.ws;

/**
 * Connection options: timeouts in milliseconds and the largest message, in bytes, accepted from
 * the server.
 */
public class WebSocketOptions {

    private int socketConnectTimeout = 6000;
    private int socketReceiveTimeout = 10000;
    /**
     * 128 * 1024 = 131072 bytes. The listener reads this on each message, so a later
     * setMaxMessagePayloadSize on the same object also changes the limit for a live connection.
     */
    private int maxMessagePayloadSize = 128 * 1024;

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }

    public void setSocketConnectTimeout(int socketConnectTimeout) {
        this.socketConnectTimeout = socketConnectTimeout;
    }

    public int getSocketReceiveTimeout() {
        return socketReceiveTimeout;
    }

    public void setSocketReceiveTimeout(int socketReceiveTimeout) {
        this.socketReceiveTimeout = socketReceiveTimeout;
    }

    public int getMaxMessagePayloadSize() {
        return maxMessagePayloadSize;
    }

    public void setMaxMessagePayloadSize(int maxMessagePayloadSize) {
        this.maxMessagePayloadSize = maxMessagePayloadSize;
    }
}
