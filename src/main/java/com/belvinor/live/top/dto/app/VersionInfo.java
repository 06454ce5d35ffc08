/*
 * Serializable bean of three strings and a boolean with plain getters and setters. isForce and
 * setForce follow the JavaBean boolean naming, so bean-based mappers see a property called force.
 * The strings start as null and force as false.
 */
package com.belvinor.live.top.dto.app;

import java.io.Serializable;

public class VersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String curVersion;
    private String downloadUrl;
    private String updateDesc;
    private boolean force;

    public String getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
