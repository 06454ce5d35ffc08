/*
 * Serializable bean for one inbox entry: int type and status, a User, a long ctime, text content,
 * and a mediaurl with int width, height and frames, plus a tid string and a Party. No setter
 * checks or links values; the numbers start at 0 and the references at null. User and Party are
 * held by reference, so Java serialization of an entry succeeds only if they, when non-null, are
 * Serializable too. The getters return those same objects, so changes made through them show in
 * this message.
 */
package com.belvinor.live.top.dto.message;

import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class InboxMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;
    private int status;
    private User user;
    private long ctime;
    private String content;
    private String mediaurl;
    private int width;
    private int height;
    private int frames;
    private String tid;
    private Party party;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMediaurl() {
        return mediaurl;
    }

    public void setMediaurl(String mediaurl) {
        this.mediaurl = mediaurl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }
}
