/*
 * Serializable bean with a single bindedPhone boolean, read through isBindedPhone and false until
 * set.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class UserConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean bindedPhone;

    public boolean isBindedPhone() {
        return bindedPhone;
    }

    public void setBindedPhone(boolean bindedPhone) {
        this.bindedPhone = bindedPhone;
    }
}
