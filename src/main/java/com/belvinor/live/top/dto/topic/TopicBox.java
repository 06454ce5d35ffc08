/*
 * Pairs one Topic with a Timeline array named trends, the same shape RecommendBox uses for a tab
 * and its users. Both fields start null and are kept by reference.
 */
package com.belvinor.live.top.dto.topic;

import com.belvinor.live.top.dto.timeline.Timeline;

import java.io.Serializable;

public class TopicBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private Topic topic;
    private Timeline[] trends;

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public Timeline[] getTrends() {
        return trends;
    }

    public void setTrends(Timeline[] trends) {
        this.trends = trends;
    }
}
