package im.kuaipai.api;

/**
 * A failed StickerApi call: the server's error code and message, or -99 for a transport failure.
 */
public class ErrorResponse {
    public final int code;
    public final String msg;

    public ErrorResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
