/*
 * Carries everything one share action needs: text for the general and Weibo targets, the link, and
 * the media (a still bitmap, GIF bytes or path, a frame list, or remote picture and media URLs).
 * The constructors fill the common text, link and picture fields, and the setters and public
 * fields add the rest afterwards. Every field is public, so code can read or assign any of them
 * directly as well as through the setters. The flags such as isGif, isTopic, isHomePage and
 * isParty only record which kind of content is being shared.
 */
package im.kuaipai.component.share;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain data holder; nothing here checks that the media fields agree with isGif or with each
 * other.
 */
public class ShareMessage {
    
    public boolean isGif;
    
    public String title;
    
    public String desc;
    
    /**
     * for weibo
     */
    public String descWeibo;
    
    public String url;
    public byte[] gif;
    public Bitmap pic;
    public boolean qrcodeBmp;

    public String picUrl;
    public String mediaUrl;
    
    public boolean isTopic;

    public String gifPath;
    
    public List<Bitmap> res;
    
    public boolean isHomePage;
    
    public String nick;
    
    public boolean isParty;
    
    public String timelineId;
    
    public int frames;
    public int width;
    public int height;
    
    public boolean fromProfileCard;
    public Bitmap avatar;
    public String avatarUrl;
    

    /**
     * With this constructor descWeibo reuses desc, so Weibo gets the same description as the other
     * targets; picUrl stays null.
     */
    public ShareMessage(String title, String desc, String url, Bitmap pic, boolean isGif) {
        this.title = title;
        this.desc = desc;
        this.descWeibo = desc;
        this.url = url;
        this.pic = pic;
        this.isGif = isGif;
    }

    /**
     * Lets the caller give Weibo a separate description, for example a shorter text or one with a
     * hashtag.
     */
    public ShareMessage(String title, String desc, String descWeibo, String url, Bitmap pic,
            boolean isGif) {
        this.title = title;
        this.desc = desc;
        this.descWeibo = descWeibo;
        this.url = url;
        this.pic = pic;
        this.isGif = isGif;
    }

    public ShareMessage(String title, String desc, String descWeibo, String url, Bitmap pic, String picUrl, boolean isGif) {
        this.title = title;
        this.desc = desc;
        this.descWeibo = descWeibo;
        this.url = url;
        this.pic = pic;
        this.picUrl = picUrl;
        this.isGif = isGif;
    }
    
    public void setGif(byte[] gif) {
        this.gif = gif;
    }

    public void setPic(Bitmap pic) {
        this.pic = pic;
    }

    public void setIsTopic(boolean isTopic) {
        this.isTopic = isTopic;
    }

    public void setGifPath(String path) {
        this.gifPath = path;
    }
    
    /**
     * A null or empty array is ignored, and any list already stored stays in place. Arrays.asList
     * returns a fixed-size list backed by the given array, so later writes to that array show up
     * in res.
     */
    public void setRes(Bitmap[] res) {
        if (res == null || res.length <= 0) {
            return;
        }
        this.res = Arrays.asList(res);
    }
    
    /**
     * Unlike the array overload, this stores a new ArrayList copy, so later changes to the
     * caller's list do not reach res. A null or empty list leaves res unchanged.
     */
    public void setRes(List<Bitmap> res) {
        if (res == null || res.size() <= 0) {
            return;
        }
        this.res = new ArrayList<Bitmap>(res);
    }

    public void setIsHomePage(boolean isHomePage) {
        this.isHomePage = isHomePage;
    }
    
    public void setNick(String nick) {
        this.nick = nick;
    }
    
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public boolean isFromProfileCard() {
        return fromProfileCard;
    }

    public void setFromProfileCard(boolean fromProfileCard) {
        this.fromProfileCard = fromProfileCard;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    
}
