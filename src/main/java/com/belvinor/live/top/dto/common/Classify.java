/*
 * Serializable bean pairing the strings cid and classify, stored and returned unchanged. Both
 * start as null, and the fixed serialVersionUID fixes the serialized form's version.
 */
package com.belvinor.live.top.dto.common;

import java.io.Serializable;

public class Classify implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cid;
    private String classify;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }
}
