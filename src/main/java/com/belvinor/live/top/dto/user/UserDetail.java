/*
 * Extends User with long values befaved, favours, followed, following, gifs and partys, an int
 * gkeys and a shareurl string. Java serialization writes User's fields first and then these. Each
 * class keeps its own serialVersionUID.
 */
package com.belvinor.live.top.dto.user;

public class UserDetail extends User {

    private static final long serialVersionUID = 1L;

    /**
     * All six longs are independent and default to 0. Nothing checks them against each other or
     * against any array held elsewhere.
     */
    private long befaved;
    private long favours;
    private long followed;
    private long following;
    private long gifs;
    private long partys;
    /**
     * gkeys is an int here, as it is in Party, while the counters beside it are longs.
     */
    private int gkeys;
    private String shareurl;

    public long getBefaved() {
        return befaved;
    }

    public void setBefaved(long befaved) {
        this.befaved = befaved;
    }

    public long getFavours() {
        return favours;
    }

    public void setFavours(long favours) {
        this.favours = favours;
    }

    public long getFollowed() {
        return followed;
    }

    public void setFollowed(long followed) {
        this.followed = followed;
    }

    public long getFollowing() {
        return following;
    }

    public void setFollowing(long following) {
        this.following = following;
    }

    public long getGifs() {
        return gifs;
    }

    public void setGifs(long gifs) {
        this.gifs = gifs;
    }

    public long getPartys() {
        return partys;
    }

    public void setPartys(long partys) {
        this.partys = partys;
    }

    public int getGkeys() {
        return gkeys;
    }

    public void setGkeys(int gkeys) {
        this.gkeys = gkeys;
    }

    public String getShareurl() {
        return shareurl;
    }

    public void setShareurl(String shareurl) {
        this.shareurl = shareurl;
    }
}
