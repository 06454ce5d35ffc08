/*
 * Extends User with a Timeline array named trends, so each instance carries every User field plus
 * those entries.
 */
package com.belvinor.live.top.dto.rec;

import com.belvinor.live.top.dto.timeline.Timeline;
import com.belvinor.live.top.dto.user.User;

public class RecommendUser extends User {

    private static final long serialVersionUID = 1L;

    private Timeline[] trends;

    public Timeline[] getTrends() {
        return trends;
    }

    public void setTrends(Timeline[] trends) {
        this.trends = trends;
    }
}
