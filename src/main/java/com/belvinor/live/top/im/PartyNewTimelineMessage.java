package com.belvinor.live.top.im;

import com.belvinor.flying.im.lib.msg.ChatMsg;

/**
 * Built by AbstractIMParser for messages whose JSON type is 236.
 */
public class PartyNewTimelineMessage extends ChatMsg {

    private static final long serialVersionUID = 1L;

    private String partyId;

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

}
