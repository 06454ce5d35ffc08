/*
 * Formats coordinates as rational degree/minute/second strings and picks hemisphere letters.
 * convert drops the sign, which latitudeRef or longitudeRef supply; zero gives N or E.
 */
package com.belvinor.flying.gps.tool;

public class GPSCode {
	private static StringBuilder sb = new StringBuilder(20);

	public static String latitudeRef(double latitude) {
		return latitude < 0.0d ? "S" : "N";
	}

	public static String longitudeRef(double longitude) {
		return longitude < 0.0d ? "W" : "E";
	}

	/**
	 * 采用double，没有小数，则后面不能加“.”而要加“,“
	 */
	public final synchronized static String convert(double latitude) {
		// Synchronized because every call reuses one static builder; e.g. 30.5 gives
		// "30/1,30/1,0/1000,", with seconds kept to truncated thousandths.
		latitude = Math.abs(latitude);
		int degree = (int) latitude;
		latitude *= 60;
		latitude -= (degree * 60.0d);
		int minute = (int) latitude;
		latitude *= 60;
		latitude -= (minute * 60.0d);
		int second = (int) (latitude * 1000.0d);

		sb.setLength(0);
		sb.append(degree);
		sb.append("/1,");
		sb.append(minute);
		sb.append("/1,");
		sb.append(second);
		sb.append("/1000,");
		return sb.toString();
	}

}
