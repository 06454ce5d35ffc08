/*
 * Holds a User array with a maxTimestamp, shaped like TimelineResponse but without a minTimestamp.
 * The users array is stored and returned by reference.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class FlwResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private long maxTimestamp;
    private User[] users;

    public long getMaxTimestamp() {
        return maxTimestamp;
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    public User[] getUsers() {
        return users;
    }

    public void setUsers(User[] users) {
        this.users = users;
    }
}
