package im.kuaipai.ui.im;

import com.belvinor.live.top.im.listener.AbstractIMParser;

/**
 * Hands each raw message to a parser, which calls its typed handler.
 */
public class ImMessageSimpleListener implements ImMessageListener {

    private final AbstractIMParser parser;

    public ImMessageSimpleListener(AbstractIMParser parser) {
        this.parser = parser;
    }

    @Override
    public void onMessage(String message) {
        parser.onMessage(message);
    }
}
