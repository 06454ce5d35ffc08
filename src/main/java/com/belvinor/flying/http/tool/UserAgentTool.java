/*
 * Builds a header value from device brand, model and OS version, plus an optional app version, as
 * a fastjson object between "#top" and "top#".
 */
package com.belvinor.flying.http.tool;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.system.tool.SystemTool;

import java.util.HashMap;
import java.util.Map;

public class UserAgentTool {

	private Map<String, String> params;

	public UserAgentTool() {
		params = new HashMap<String, String>();
		params.put("db", SystemTool.getDeviceBrand());
		params.put("dm", SystemTool.getDeviceModel());
		params.put("osv", SystemTool.getOSVersin());
	}

	/**
	 * Returns this for chaining; a repeat call overwrites the version.
	 */
	public UserAgentTool addAppVersion(String appVersion) {
		params.put("av", appVersion);
		return this;
	}

	public String toHeaderValue() {
		return "#top" + JSON.toJSONString(params) + "top#";
	}
	
}
