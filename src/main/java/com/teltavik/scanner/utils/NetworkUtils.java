package com.teltavik.scanner.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network facts of the device, as strings.
 */
public class NetworkUtils {

	/**
	 * @param useIPv4 true for the first IPv4 address, false for the first IPv6 one
	 * @return the device's first address outside the loopback, or "" where it has none
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
						String host = address.getHostAddress();
						// An IPv6 address may carry its zone after a '%'
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * @return "wifi", "mobile", the type name of another active network, or "none"
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return info.getTypeName().toLowerCase();
		}
	}
}
