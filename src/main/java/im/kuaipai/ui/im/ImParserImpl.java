/*
 * Provides a parser whose message handlers all do nothing and return false. A screen can extend
 * it, override only the message types it handles, and hand it to ImMessageSimpleListener.
 */
package im.kuaipai.ui.im;

import com.belvinor.flying.im.lib.msg.ChatMsg;
import com.belvinor.live.top.im.NotificationMessage;
import com.belvinor.live.top.im.PartyCloseMessage;
import com.belvinor.live.top.im.PartyNewTimelineMessage;
import com.belvinor.live.top.im.TabbarSignMessage;
import com.belvinor.live.top.im.listener.AbstractIMParser;

/**
 * A parser that handles nothing; screens override the message types they care about.
 */
public class ImParserImpl extends AbstractIMParser {

    @Override
    public boolean onPartyNewTimeline(PartyNewTimelineMessage msg) {
        return false;
    }

    @Override
    public boolean onPartyClose(PartyCloseMessage msg) {
        return false;
    }

    @Override
    public boolean onTabbarSign(TabbarSignMessage msg) {
        return false;
    }

    @Override
    public boolean onNotification(NotificationMessage msg) {
        return false;
    }

    /**
     * Messages the parser does not recognize land here as well, so a subclass that ignores them
     * need not override this.
     */
    @Override
    public boolean onUnkownMessage(ChatMsg msg) {
        return false;
    }
}
