/*
 * Serializable bean for one comment: cid, tid, text, a long ctime and a User.
 */
package com.belvinor.live.top.dto.timeline;

import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class TimelineComment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cid;
    /**
     * tid is a plain string with no reference to any Timeline object. Matching it to a Timeline's
     * timelineId is left to whoever reads both.
     */
    private String tid;
    private String text;
    private long ctime;
    private User user;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
