/*
 * Serializable bean holding a uid, a session string and an isNew flag.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class SessionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uid;
    private String session;
    private boolean isNew;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Under JavaBeans naming, isIsNew and setIsNew form a boolean property named isNew, which
     * matches the field.
     */
    public boolean isIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
