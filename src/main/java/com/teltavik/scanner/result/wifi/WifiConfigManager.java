package com.teltavik.scanner.result.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.client.result.WifiParsedResult;

/**
 * Connects to the network of a scanned Wi-Fi code: turns Wi-Fi on where it is off, then adds the
 * network and enables it.
 */
@SuppressWarnings("deprecation")
public final class WifiConfigManager extends AsyncTask<WifiParsedResult, Object, Object> {

	private static final String TAG = WifiConfigManager.class.getSimpleName();

	/** How long Wi-Fi is waited for after it was turned on */
	private static final int WIFI_ENABLE_TRIES = 10;
	private static final long WIFI_ENABLE_WAIT_MS = 1000L;

	private final WifiManager mWifiManager;

	public WifiConfigManager(WifiManager wifiManager, Context context) {
		mWifiManager = wifiManager;
	}

	@Override
	protected Object doInBackground(WifiParsedResult... args) {
		WifiParsedResult network = args[0];
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			try {
				for (int i = 0; i < WIFI_ENABLE_TRIES && !mWifiManager.isWifiEnabled(); i++) {
					Thread.sleep(WIFI_ENABLE_WAIT_MS);
				}
			} catch (InterruptedException e) {
				return null;
			}
		}

		NetworkType networkType;
		try {
			networkType = NetworkType.forIntentValue(network.getNetworkEncryption());
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unknown network encryption " + network.getNetworkEncryption());
			return null;
		}

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted(network.getSsid());
		config.hiddenSSID = network.isHidden();
		String password = network.getPassword();
		switch (networkType) {
			case WEP:
				// A WEP key of hex digits goes unquoted, any other as text
				config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? password : quoted(password);
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				break;
			case WPA:
				// A 64 hex digit key is the raw pre-shared key, any other a passphrase
				config.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password : quoted(password);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				break;
			default:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
		}

		int networkId = mWifiManager.addNetwork(config);
		if (networkId < 0) {
			Log.w(TAG, "Unable to add network " + config.SSID);
		} else if (mWifiManager.enableNetwork(networkId, true)) {
			mWifiManager.saveConfiguration();
		} else {
			Log.w(TAG, "Unable to enable network " + config.SSID);
		}
		return null;
	}

	private static String quoted(String value) {
		return '"' + value + '"';
	}
}
