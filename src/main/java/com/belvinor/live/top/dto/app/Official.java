/*
 * Serializable bean of four string fields, qq, blog, weibo and society. Each is stored and
 * returned exactly as set, with no checks, and all start as null. The fixed serialVersionUID stops
 * Java serialization from computing one from the class shape.
 */
package com.belvinor.live.top.dto.app;

import java.io.Serializable;

public class Official implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qq;
    private String blog;
    private String weibo;
    private String society;

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getBlog() {
        return blog;
    }

    public void setBlog(String blog) {
        this.blog = blog;
    }

    public String getWeibo() {
        return weibo;
    }

    public void setWeibo(String weibo) {
        this.weibo = weibo;
    }

    public String getSociety() {
        return society;
    }

    public void setSociety(String society) {
        this.society = society;
    }
}
