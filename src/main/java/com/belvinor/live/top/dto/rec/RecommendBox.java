/*
 * Groups one RecommendTab with a RecommendUser array. It is a Serializable holder whose setters
 * keep the given array reference instead of copying it.
 */
package com.belvinor.live.top.dto.rec;

import java.io.Serializable;

public class RecommendBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private RecommendTab tab;
    private RecommendUser[] users;

    public RecommendTab getTab() {
        return tab;
    }

    public void setTab(RecommendTab tab) {
        this.tab = tab;
    }

    public RecommendUser[] getUsers() {
        return users;
    }

    public void setUsers(RecommendUser[] users) {
        this.users = users;
    }
}
