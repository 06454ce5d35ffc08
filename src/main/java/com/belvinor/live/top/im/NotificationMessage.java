/*
 * Chat message subtype carrying a party id, an int subtype and a system flag; AbstractIMParser
 * fills it from the JSON text when the message's "type" is 231.
 */
package com.belvinor.live.top.im;

import com.belvinor.flying.im.lib.msg.ChatMsg;

public class NotificationMessage extends ChatMsg {

    private static final long serialVersionUID = 1L;

    private String partyId;

    /**
     * Stays 0 when the JSON has no subType key.
     */
    private int subType;

    private boolean system;

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

}
