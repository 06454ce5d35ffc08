/*
 * Chat message subtype holding one int tabbar value, which AbstractIMParser fills from the JSON
 * text when the message's "type" is 233.
 */
package com.belvinor.live.top.im;

import com.belvinor.flying.im.lib.msg.ChatMsg;

public class TabbarSignMessage extends ChatMsg {

    private static final long serialVersionUID = 1L;

    private int tabbar;

    public int getTabbar() {
        return tabbar;
    }

    public void setTabbar(int tabbar) {
        this.tabbar = tabbar;
    }

}
