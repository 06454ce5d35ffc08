/*
 * Serializable bean carrying a deleteds array of strings, a modifies array of User, and a long
 * timepoint.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class SyncFollowing implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * deleteds holds plain strings while modifies holds whole User objects. Either array is null
     * when unset, because the class does not default them to empty arrays.
     */
    private String[] deleteds;
    private User[] modifies;
    private long timepoint;

    public String[] getDeleteds() {
        return deleteds;
    }

    public void setDeleteds(String[] deleteds) {
        this.deleteds = deleteds;
    }

    public User[] getModifies() {
        return modifies;
    }

    public void setModifies(User[] modifies) {
        this.modifies = modifies;
    }

    public long getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(long timepoint) {
        this.timepoint = timepoint;
    }
}
