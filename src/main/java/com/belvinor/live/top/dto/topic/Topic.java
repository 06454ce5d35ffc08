/*
 * Serializable bean for a topic: the topic string, a long gifs value and a shareUrl. TopicBox
 * pairs it with Timeline entries, and get_topic_timelines_v2 takes a topic string as its
 * parameter.
 */
package com.belvinor.live.top.dto.topic;

import java.io.Serializable;

public class Topic implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic;
    private long gifs;
    private String shareUrl;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getGifs() {
        return gifs;
    }

    public void setGifs(long gifs) {
        this.gifs = gifs;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
