/*
 * Follows an address's HTTP redirects by hand with HEAD requests and reports the URL where the
 * chain stops to the listener. Each hop opens a connection, reads the status and Location, and
 * disconnects before the next hop.
 */
package com.teltavik.scanner.result.fetch;

import android.content.Context;

import com.google.zxing.client.result.URIParsedResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a scanned URI and reports the address where they end.
 */
final class URIResultInfoRetriever extends InfoRetriever {

	private static final int MAX_REDIRECTS = 5;
	private static final int TIMEOUT_MS = 10000;

	private final IInfoRetrievalListener mListener;
	private final URIParsedResult mResult;

	URIResultInfoRetriever(IInfoRetrievalListener listener, URIParsedResult result, Context context) {
		mListener = listener;
		mResult = result;
	}

	@Override
	void retrieveSupplementalInfo() throws IOException {
		URL url = new URL(mResult.getURI());
		// At most five requests are made. If the fifth answer is still a redirect, its target is
		// reported without being requested.
		for (int i = 0; i < MAX_REDIRECTS; i++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (status < 300 || status >= 400 || location == null) {
					break;
				}
				// Location is resolved against the current URL, so "/page" received from a
				// server's /start becomes that server's /page.
				url = new URL(url, location);
			} finally {
				connection.disconnect();
			}
		}
		mListener.onInfoReceived(url.toString());
	}
}
