/*
 * WebSocket client for "code:body" frames. connect validates its arguments, appends them as query
 * fields and opens the socket with an inner handler. On open, an 8-second daemon timer starts a
 * heartbeat that pings after the configured quiet interval and forces a close once silence exceeds
 * that interval plus 20 seconds. Inbound ping, pong, raw-message and load-off replies refresh
 * lastHATimeInMillis. destroy and the close path share the TopIM lock and isDestroy, so the
 * listener hears onClose once.
 */
package com.belvinor.flying.im.tool;

import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.util.StringUtil;
import com.belvinor.flying.ws.WebSocket;
import com.belvinor.flying.ws.WebSocketConnection;
import com.belvinor.flying.ws.WebSocketConnectionHandler;
import com.belvinor.flying.ws.WebSocketOptions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TopIM {
	private Logger log;
	private int haIntervalInMillis;
	private int haTimeoutInMillis;
	private boolean isActive;
	private boolean isDestroy;
	private WebSocket mConnection;
	private WebSocketConnectionHandlerImpl handler;
	private Timer timer;
	/**
	 * Time of the last open or inbound ping, pong, raw message or load-off reply; a kick-out does
	 * not refresh it.
	 */
	private long lastHATimeInMillis; // 单位毫秒数

	public TopIM() {
		isActive = false;
		isDestroy = false;
		haTimeoutInMillis = 0;
		lastHATimeInMillis = 0;
		log = Logger.getInstance("TopIM");
	}

	/**
	 * haInterval:单位秒
	 * 
	 * @param wsUri
	 * @param listener
	 * @param uid
	 * @param session
	 * @param domain
	 * @param deviceId
	 * @param deviceToken
	 * @param deviceType
	 * @param haInterval
	 */
	public void connect(String wsUri, IMListener listener, String uid, String session, String domain, String deviceId,
			String deviceToken, int deviceType, int haInterval) {
		// The null key and signature reach the URI as empty sk and sw fields.
		this.connect(wsUri, listener, uid, session, domain, deviceId, deviceToken, deviceType, haInterval, null, null);
	}

	/**
	 * 
	 * @param wsUri
	 * @param listener
	 * @param uid
	 * @param session
	 * @param domain
	 * @param deviceId
	 * @param deviceToken
	 * @param deviceType
	 * @param haInterval
	 * @param secureKey
	 * @param signature
	 */
	public void connect(String wsUri, IMListener listener, String uid, String session, String domain, String deviceId,
			String deviceToken, int deviceType, int haInterval, String secureKey, String signature) {
		// 链接参数检查
		try {
			// Validation failures go to the listener instead of propagating, and no socket is
			// created.
			checkParams(wsUri, uid, session, domain, deviceId, deviceType, haInterval);
		} catch (Exception e) {
			listener.onConnectError(e);
			return;
		}
		// 拼接链接
		if (!wsUri.contains("?")) {
			wsUri = wsUri + "?";
		}
		String skStr = secureKey == null ? "" : secureKey.trim();
		String swStr = signature == null ? "" : signature.trim();
		wsUri = wsUri + "u=" + uid + "&s=" + session + "&domain=" + domain + "&di=" + deviceId + "&dt=" + deviceType
				+ "&token=" + (deviceToken == null ? "" : deviceToken.trim()) + "&sk=" + skStr + "&sw=" + swStr;
		// Logs only up to and including '?', keeping uid, session, token and signature out of the
		// log.
		log.d("wsuri:" + wsUri.substring(0, wsUri.indexOf('?') + 1));
		final WebSocketOptions connOptions = new WebSocketOptions();
		connOptions.setSocketConnectTimeout(30 * 1000);
		connOptions.setSocketReceiveTimeout(20 * 1000);
		connOptions.setMaxMessagePayloadSize(1024 * 1024);
		// E.g. haInterval 30 gives a 30,000 ms ping threshold and a 50,000 ms timeout.
		haIntervalInMillis = haInterval * 1000;
		haTimeoutInMillis = (haInterval + 20) * 1000;

		mConnection = new WebSocketConnection();
		try {
			handler = new WebSocketConnectionHandlerImpl(listener);
			mConnection.connect(wsUri, handler, connOptions);
		} catch (Throwable e) {
			listener.onConnectError(e);
		}
	}


	private void checkParams(String wsUri, String uid, String session, String domain, String deviceId, int deviceType,
			int haInterval) {
		if (StringUtil.isBlank(wsUri) || !(wsUri.startsWith("ws://") || wsUri.startsWith("wss://"))) {
			throw new RuntimeException("Invalid wsurl.");
		}
		if (StringUtil.isBlank(uid)) {
			throw new RuntimeException("Invalid uid param.");
		}
		if (StringUtil.isBlank(session)) {
			throw new RuntimeException("Invalid session param.");
		}
		if (StringUtil.isBlank(domain)) {
			throw new RuntimeException("Invalid domain param.");
		}
		if (deviceType <= 0) {
			throw new RuntimeException("Invalid deviceType param.");
		}
		if (haInterval <= 0) {
			throw new RuntimeException("Invalid haInterval param.");
		}
	}

	/**
	 * Sends "4:". Like the other senders, it does nothing while mConnection is null, before
	 * connect or after destroy.
	 */
	private void ping() {
		if (mConnection != null) {
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(4, null));
		}
	}

	private void pong() {
		if (mConnection != null) {
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(16, null));
		}
	}

	public void ack(String mid) {
		if (mConnection != null) {
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(1, mid));
		}
	}

	public void loadoff() {
		if (mConnection != null) {
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(3, null));
		}
	}

	/**
	 * Shares the lock with onClose and the heartbeat task, and isDestroy then makes both skip
	 * their work. A second call only logs and resets the flags, since both fields are already
	 * null.
	 */
	public synchronized void destroy() {
		log.d("client destory~");
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection.destroy();
			mConnection = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler = null;
		isActive = false;
		isDestroy = true;
	}

	/**
	 * 是否处于激活状态
	 * 
	 * @return
	 */
	public boolean isActive() {
		// Needs an open socket and recent traffic; before connect haTimeoutInMillis is 0, so this
		// returns false.
		return isActive && (System.currentTimeMillis() - lastHATimeInMillis < haTimeoutInMillis);
	}

	/**
	 * ack多个msgId
	 * 
	 * @param mids
	 */
	public void ack(List<String> mids) {
		// An empty list sends nothing; ids are joined with commas, e.g. ["a", "b"] sends "1:a,b".
		if (mConnection != null && !mids.isEmpty()) {
			StringBuilder midsStr = new StringBuilder();
			for (String mid : mids) {
				midsStr.append(mid).append(",");
			}
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(1, midsStr.substring(0, midsStr.length() - 1)));
		}
	}

	public void setBadge(int badgeNum) {
		if (mConnection != null) {
			mConnection.sendTextMessage(CmdsHelper.makeupRequest(5, badgeNum + ""));
		}
	}

	private class WebSocketConnectionHandlerImpl extends WebSocketConnectionHandler {
		private IMListener listener;

		public WebSocketConnectionHandlerImpl(IMListener listener) {
			this.listener = listener;
		}

		@Override
		public void onOpen() {
			log.d("TopIM server onOpen~ ");
			// The listener runs before isActive is set, so isActive() reads false inside its
			// onOpen.
			listener.onOpen();
			isActive = true;
			lastHATimeInMillis = System.currentTimeMillis();
			timer = new Timer(true);
			// Daemon timer with its first tick after 8 s and then every 8 s, so a due ping can go
			// out up to 8 s late.
			timer.schedule(new HeartBeatTask(), 8 * 1000, 8 * 1000);
		}

		@Override
		public void onTextMessage(String payload) {
			// Unknown codes are ignored, including 0 from a frame without a colon.
			int code = CmdsHelper.getCmd(payload);
			if (code == 4) {
				lastHATimeInMillis = System.currentTimeMillis();
				log.d("TopIM server onPing~ ");
				TopIM.this.pong();
			} else if (code == 16) {
				log.d("TopIM server onPong~ ");
				lastHATimeInMillis = System.currentTimeMillis();
			} else if (code == 18) {
				log.d("TopIM server onKickout~ ");
				listener.onKickout();
			} else if (code == 17) {
				log.d("TopIM server onRawMessage~ ");
				lastHATimeInMillis = System.currentTimeMillis();
				// Strips the command prefix so the listener gets only the body.
				listener.onRawMessage(payload.replaceFirst("17:", ""));
			} else if (code == 19) {
				log.d("TopIM server onLoadoffOK~ ");
				lastHATimeInMillis = System.currentTimeMillis();
				listener.onLoadoffOK();
			}
		}

		@Override
		public void onClose(int code, String reason) {
			// The TopIM lock keeps a socket close and a heartbeat timeout from both reporting;
			// destroy sets isDestroy, so only the first reaches listener.onClose.
			synchronized (TopIM.this) {
				if (!isDestroy) {
					TopIM.this.destroy();
					log.d("TopIM server onClose~ ");
					listener.onClose(code, reason);
				}
			}
		}
	}

	/**
	 * Runs only from HeartBeatTask under the TopIM lock, so handler.onClose re-enters that lock on
	 * the same thread. With haInterval 30, 30 s of silence sends a ping on every tick until
	 * traffic arrives, since ping doesn't refresh the timestamp; more than 50 s closes with code
	 * -1.
	 */
	private void onHeartBeat() {
		log.d("TopIM client onHeartBeat");
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastHATimeInMillis > haTimeoutInMillis) {
			handler.onClose(-1, "connection timeout");
		} else if (nowTime - lastHATimeInMillis >= haIntervalInMillis) {
			ping();
			log.d("TopIM client ping~");
		}
	}

	private class HeartBeatTask extends TimerTask {

		@Override
		public void run() {
			synchronized (TopIM.this) {
				if (!isDestroy && isActive) {
					onHeartBeat();
				}
			}
		}
	}

}
