/*
 * Declares, as abstract, the connection callbacks each concrete listener must supply: open, raw
 * text message, connect error, close with code and reason, kickout and onLoadoffOK.
 */
package com.belvinor.live.top.im.listener;

import com.belvinor.flying.im.tool.IMListener;

public abstract class AbstractIMListener implements IMListener {

    public abstract void onOpen();

    public abstract void onRawMessage(String message);

    public abstract void onConnectError(Throwable throwable);

    public abstract void onClose(int code, String reason);

    public abstract void onKickout();

    public abstract void onLoadoffOK();

}
