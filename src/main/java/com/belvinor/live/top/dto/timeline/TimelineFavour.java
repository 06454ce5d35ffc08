/*
 * Serializable bean holding a timelineId, a long ctime and a User. ITimelineQuery.get_more_favours
 * is typed to return arrays of this class.
 */
package com.belvinor.live.top.dto.timeline;

import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class TimelineFavour implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * timelineId is only a string copy, so nothing here keeps it in step with the Timeline it
     * names.
     */
    private String timelineId;
    private long ctime;
    private User user;

    public String getTimelineId() {
        return timelineId;
    }

    public void setTimelineId(String timelineId) {
        this.timelineId = timelineId;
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
