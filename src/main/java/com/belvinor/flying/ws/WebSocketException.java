/*
 * Checked exception that connect throws for a second connect, a non-ws/wss scheme, or a URI OkHttp
 * cannot parse.
 */
package com.belvinor.flying.ws;

public class WebSocketException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
