/*
 * Serializable bean that names a tab by an int tab key and a name string. An unset tab reads as 0
 * and an unset name reads as null.
 */
package com.belvinor.live.top.dto.rec;

import java.io.Serializable;

public class RecommendTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private int tab;
    private String name;

    public int getTab() {
        return tab;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
