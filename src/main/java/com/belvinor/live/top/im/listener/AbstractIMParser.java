/*
 * Routes one raw JSON chat message to a typed handler: onMessage reads the integer "type" and, for
 * 236, 235, 233 or 231, parses the same text again into the matching message class; any other type
 * reaches onUnkownMessage as a plain ChatMsg. Subclasses supply the handlers, and their boolean is
 * returned unchanged.
 */
package com.belvinor.live.top.im.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.im.lib.msg.ChatMsg;
import com.belvinor.live.top.im.NotificationMessage;
import com.belvinor.live.top.im.PartyCloseMessage;
import com.belvinor.live.top.im.PartyNewTimelineMessage;
import com.belvinor.live.top.im.TabbarSignMessage;

public abstract class AbstractIMParser {

    public final boolean onMessage(String msg) {
        JSONObject obj = JSON.parseObject(msg);
        // getIntValue yields 0 when "type" is absent, so such text falls through to
        // onUnkownMessage.
        int msgType = obj.getIntValue("type");
        if (msgType == 236) {
            return this.onPartyNewTimeline(JSON.parseObject(msg, PartyNewTimelineMessage.class));
        } else if (msgType == 235) {
            return this.onPartyClose(JSON.parseObject(msg, PartyCloseMessage.class));
        } else if (msgType == 233) {
            return this.onTabbarSign(JSON.parseObject(msg, TabbarSignMessage.class));
        } else if (msgType == 231) {
            return this.onNotification(JSON.parseObject(msg, NotificationMessage.class));
        } else {
            return this.onUnkownMessage(JSON.parseObject(msg, ChatMsg.class));
        }
    }

    public abstract boolean onPartyNewTimeline(PartyNewTimelineMessage msg);

    public abstract boolean onPartyClose(PartyCloseMessage msg);

    public abstract boolean onTabbarSign(TabbarSignMessage msg);

    public abstract boolean onNotification(NotificationMessage msg);

    public abstract boolean onUnkownMessage(ChatMsg msg);

}
