/*
 * Plain Serializable holder with no checks: badges starts at 0 and the other fields at null until
 * set. getParams returns the stored map itself, so changes made through it show in this message.
 * The fixed serialVersionUID keeps Java serialization from computing one from the class shape.
 */
package com.belvinor.flying.im.lib.msg;

import java.io.Serializable;
import java.util.Map;

/**
 * The notification part of a ChatMsg: title, text, the unread badge count and string params.
 */
public class ApnsMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String content;

    private int badges;

    private Map<String, String> params;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getBadges() {
        return badges;
    }

    public void setBadges(int badges) {
        this.badges = badges;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
