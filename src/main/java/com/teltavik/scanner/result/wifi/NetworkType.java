package com.teltavik.scanner.result.wifi;

/**
 * Manages network types.
 * 
 */
enum NetworkType {

	/**
	 * Network with WEP encryption.
	 * 
	 */
	WEP,

	/**
	 * Network with WPA encryption.
	 * 
	 */
	WPA,

	/**
	 * Network without any encryption.
	 * 
	 */
	NO_PASSWORD;

	/**
	 * Matching is case-sensitive. Null and "nopass" both mean an open network, and any other
	 * string, such as "wpa", throws IllegalArgumentException.
	 */
	static NetworkType forIntentValue(String networkTypeString) {
		NetworkType result;
		if (networkTypeString == null) {
			result = NO_PASSWORD;
		} else if ("WPA".equals(networkTypeString)) {
			result = WPA;
		} else if ("WEP".equals(networkTypeString)) {
			result = WEP;
		} else if ("nopass".equals(networkTypeString)) {
			result = NO_PASSWORD;
		} else {
			throw new IllegalArgumentException(networkTypeString);
		}
		return result;
	}

}
