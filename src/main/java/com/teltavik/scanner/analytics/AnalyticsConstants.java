/*
 * Holds the string keys for analytics data: group names such as "app", "phone" and "scan", then
 * per-field names. Several values match the column names in AnalyticsDBHelper, for example
 * "ip_address", "data", "timestamp", "timezone" and "luminosity".
 */
package com.teltavik.scanner.analytics;

public class AnalyticsConstants {

	/**
	 * Group keys come first, the per-field keys follow.
	 */
	public static final String APPLICATION_DATA = "app";
	public static final String DEVICE_DATA = "phone";
	public static final String SCAN_DATA = "scan";
	public static final String QRCODE_DATA = "qrcode";
	public static final String NETWORK_DATA = "connectivity";

	public static final String ORIGIN = "origin";

	public static final String PLATFORM = "platform";
	public static final String OS_VERSION = "os_version";
	public static final String RESOLUTION = "resolution";
	public static final String DEVICE = "device";
	public static final String TIMEZONE = "timezone";
	public static final String LANGUAGE = "language";
	public static final String MODEL = "model";
	public static final String IP = "ip_address";
	public static final String CARRIER = "carrier";
	public static final String NETWORK = "network";
	public static final String APPLICATION_VERSION = "version";

	public static final String TIMESTAMP = "timestamp";
	/**
	 * The raw key is "data", not "raw", the same text as the raw-result column in
	 * AnalyticsDBHelper.
	 */
	public static final String RAW = "data";

	public static final String LUMINOSITY = "luminosity";
}
