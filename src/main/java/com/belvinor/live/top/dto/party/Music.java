/*
 * Serializable bean for a music entry with four strings, musicId, name, desc and songId, and two
 * ints, sort and sourceType. Values are stored as given. The ints start at 0 and the strings at
 * null, so an unset sort reads as 0, the same as an explicit 0.
 */
package com.belvinor.live.top.dto.party;

import java.io.Serializable;

public class Music implements Serializable {

    private static final long serialVersionUID = 1L;

    private String musicId;
    private String name;
    private String desc;
    private String songId;
    private int sort;
    private int sourceType;

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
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

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
