/*
 * Parses and builds text frames of the form "code:body", split at the first colon.
 */
package com.belvinor.flying.im.tool;

import com.belvinor.flying.top.util.StringUtil;

public class CmdsHelper {

	public static int getCmd(String payload) {
		if (!StringUtil.isBlank(payload)) {
			int mIndex = payload.indexOf(":");
			if (mIndex != -1) {
				// A non-numeric prefix makes parseInt throw NumberFormatException; a blank
				// payload, or one with no colon, yields 0.
				return Integer.parseInt(payload.substring(0, mIndex));
			}
		}
		return 0;
	}

	public static String getBody(String payload) {
		String body = null;
		if (!StringUtil.isBlank(payload)) {
			body = payload;
			int mIndex = payload.indexOf(":");
			if (mIndex != -1) {
				body = payload.substring(mIndex + 1);
			}
		}
		return body;
	}

	public static String makeupRequest(int code, String msg) {
		// A null or blank msg leaves only the prefix, e.g. code 4 gives "4:".
		return code + ":" + (StringUtil.isBlank(msg) ? "" : msg.trim());
	}
	
	public static void main(String[] args){
		System.out.println(CmdsHelper.makeupRequest(1, "{ddd}"));
	}
}
