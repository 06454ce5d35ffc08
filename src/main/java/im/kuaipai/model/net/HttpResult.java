package im.kuaipai.model.net;

/**
 * The server's response envelope {code, msg, data}. code 0 is success; any other code is an error
 * whose text is msg. data is null for calls typed HttpResult<Void>.
 */
public class HttpResult<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
