/*
 * Holds base URLs for the production and test services, the upload hosts and a channel label as
 * public, non-final statics.
 */
package com.belvinor.live.top.constant;

public class BusinessDomain {
	public static String BIZ = "http://live.prod.example";

	public static String UPCDN = "http://upcdn.live.prod.example:4002";

	//testing
	public static String TEST_BIZ = "http://live.test.example";
	public static String TEST_UPCDN = "http://upcdn.live.test.example";

	public static String CHANNEL = "local";
}
