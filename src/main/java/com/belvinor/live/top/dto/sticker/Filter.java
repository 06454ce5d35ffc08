/*
 * Serializable bean for a filter entry: a title, a showImg string, an int isOnline value and a
 * list of FilterProperty entries.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;
import java.util.List;

public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String showImg;
    private int isOnline;
    /**
     * The list is kept by reference. Java serialization only succeeds if the concrete List class
     * and every element's value are Serializable.
     */
    private List<FilterProperty> propertys;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowImg() {
        return showImg;
    }

    public void setShowImg(String showImg) {
        this.showImg = showImg;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public List<FilterProperty> getPropertys() {
        return propertys;
    }

    public void setPropertys(List<FilterProperty> propertys) {
        this.propertys = propertys;
    }
}
