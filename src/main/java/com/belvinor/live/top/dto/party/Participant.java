/*
 * Holds a User array named participants together with the maxTimestmap value that came with it. It
 * is a plain Serializable bean, and its accessors store and return both fields exactly as given.
 */
package com.belvinor.live.top.dto.party;

import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class Participant implements Serializable {

    private static final long serialVersionUID = 1L;

    private long maxTimestmap;
    private User[] participants;

    public long getMaxTimestmap() {
        return maxTimestmap;
    }

    public void setMaxTimestmap(long maxTimestmap) {
        this.maxTimestmap = maxTimestmap;
    }

    public User[] getParticipants() {
        return participants;
    }

    public void setParticipants(User[] participants) {
        this.participants = participants;
    }
}
