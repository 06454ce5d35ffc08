package com.belvinor.flying.im.lib.msg;

import java.io.Serializable;

/**
 * A pushed IM message: its id, type, whether the server wants an ack, and the notification to
 * show for it.
 */
public class ChatMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private int type;

    private boolean ack;

    private ApnsMsg apns;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    public ApnsMsg getApns() {
        return apns;
    }

    public void setApns(ApnsMsg apns) {
        this.apns = apns;
    }
}
