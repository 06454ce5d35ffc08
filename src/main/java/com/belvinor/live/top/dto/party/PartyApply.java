/*
 * Serializable bean that pairs a User with a long ctime. Its accessors copy and validate nothing,
 * so user stays null and ctime stays 0 until they are set.
 */
package com.belvinor.live.top.dto.party;

import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class PartyApply implements Serializable {

    private static final long serialVersionUID = 1L;

    private long ctime;
    private User user;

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
