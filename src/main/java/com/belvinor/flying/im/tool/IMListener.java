/*
 * Receives connection, close, message, load-off confirmation and kick-out events from a client.
 */
package com.belvinor.flying.im.tool;

public interface IMListener {

	void onOpen();

	void onConnectError(Throwable e);

	void onClose(int code, String reason);

	void onRawMessage(String content);

	void onLoadoffOK();

	void onKickout();
	
}
