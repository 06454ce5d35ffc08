/*
 * Extends Timeline with a shareurl string and an int status. The field is spelled shareurl in
 * lower case here, while PartyDetail uses shareUrl.
 */
package com.belvinor.live.top.dto.timeline;

public class TimelineDetail extends Timeline {

    private static final long serialVersionUID = 1L;

    private String shareurl;
    private int status;

    public String getShareurl() {
        return shareurl;
    }

    public void setShareurl(String shareurl) {
        this.shareurl = shareurl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
