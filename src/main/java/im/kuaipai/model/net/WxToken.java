/*
 * Holds the fields of a token answer as plain get/set pairs. Its snake_case field names mirror the
 * answer's keys, so a parser that maps fields by name can fill it without extra mapping.
 */
package im.kuaipai.model.net;

/**
 * Answer of WeChat's sns/oauth2/access_token. errmsg is set only when the request failed.
 */
public class WxToken {
    /**
     * The token that later profile requests are made with, together with openid.
     */
    private String access_token;
    private String openid;
    private String unionid;
    private String errmsg;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
