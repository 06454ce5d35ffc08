/*
 * Serializable bean for a sticker package: a packageId, name, cover, a bgColor string, a long seq
 * and a Sticker array. It stands alone rather than extending StickerPackage.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class StickerPackageDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String packageId;
    private String name;
    private String cover;
    private String bgColor;
    private long seq;
    /**
     * The array is stored and returned by reference. A null array and an empty one are distinct
     * states, and the caller must handle both.
     */
    private Sticker[] stickers;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public Sticker[] getStickers() {
        return stickers;
    }

    public void setStickers(Sticker[] stickers) {
        this.stickers = stickers;
    }
}
