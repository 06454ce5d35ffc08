/*
 * Holds an array of Timeline entries with a maxTimestamp and a minTimestamp beside it. Five of the
 * ITimelineQuery calls expect it as their result. The two longs and the array are set
 * independently, and nothing here checks that min is not above max or that timelines is non-null.
 */
package com.belvinor.live.top.dto.timeline;

import java.io.Serializable;

public class TimelineResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private long maxTimestamp;
    private long minTimestamp;
    private Timeline[] timelines;

    public long getMaxTimestamp() {
        return maxTimestamp;
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    public long getMinTimestamp() {
        return minTimestamp;
    }

    public void setMinTimestamp(long minTimestamp) {
        this.minTimestamp = minTimestamp;
    }

    public Timeline[] getTimelines() {
        return timelines;
    }

    public void setTimelines(Timeline[] timelines) {
        this.timelines = timelines;
    }
}
