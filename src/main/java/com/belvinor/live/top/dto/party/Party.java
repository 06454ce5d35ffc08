/*
 * Serializable bean for a party's base fields: ids, text, a cover with its cFrames, cWidth and
 * cHeight, three boolean switches, a status and gkeys. PartyDetail extends it, so any field added
 * here also appears in every PartyDetail. The accessors only read or write their field and
 * validate nothing.
 */
package com.belvinor.live.top.dto.party;

import java.io.Serializable;

public class Party implements Serializable {

    private static final long serialVersionUID = 1L;

    private String partyId;
    private String uid;
    private String name;
    private String desc;
    private String cover;
    private int cFrames;
    private int cWidth;
    private int cHeight;
    private boolean privacy;
    private boolean publicImg;
    private boolean allowApply;
    /**
     * Numeric and boolean fields start at 0 or false when never set, so an unset status cannot be
     * told apart from a status of 0.
     */
    private int status;
    private int gkeys;

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Under JavaBeans naming, getCFrames and setCFrames define a property called CFrames rather
     * than cFrames, because the two letters after the prefix are both capitals. The same holds for
     * CWidth and CHeight.
     */
    public int getCFrames() {
        return cFrames;
    }

    public void setCFrames(int cFrames) {
        this.cFrames = cFrames;
    }

    public int getCWidth() {
        return cWidth;
    }

    public void setCWidth(int cWidth) {
        this.cWidth = cWidth;
    }

    public int getCHeight() {
        return cHeight;
    }

    public void setCHeight(int cHeight) {
        this.cHeight = cHeight;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public boolean isPublicImg() {
        return publicImg;
    }

    public void setPublicImg(boolean publicImg) {
        this.publicImg = publicImg;
    }

    public boolean isAllowApply() {
        return allowApply;
    }

    public void setAllowApply(boolean allowApply) {
        this.allowApply = allowApply;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getGkeys() {
        return gkeys;
    }

    public void setGkeys(int gkeys) {
        this.gkeys = gkeys;
    }
}
