/*
 * Downloads the start of the page at a scanned URI over HTTP and, when it finds a non-blank title
 * element, passes that text to the listener. retrieveSupplementalInfo does everything in one pass:
 * it opens the connection, reads up to the cap, disconnects, then matches.
 */
package com.teltavik.scanner.result.fetch;

import com.google.zxing.client.result.URIParsedResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title element of the page behind a scanned URI and reports it.
 */
final class TitleRetriever extends InfoRetriever {

	/**
	 * The group stops at the first '<', so a title that holds markup is not matched. Case is
	 * ignored in the tag names.
	 */
	private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
	/** Only the head of the page is read */
	private static final int MAX_CHARS = 64 * 1024;
	private static final int TIMEOUT_MS = 10000;

	private final IInfoRetrievalListener mListener;
	private final URIParsedResult mResult;

	TitleRetriever(IInfoRetrievalListener listener, URIParsedResult result) {
		mListener = listener;
		mResult = result;
	}

	@Override
	void retrieveSupplementalInfo() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mResult.getURI()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		StringBuilder page = new StringBuilder();
		try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
			char[] buffer = new char[4096];
			int read;
			// The cap is checked before each read, so the text can pass 64 KiB by less than one
			// 4096-char buffer. A read returning -1 at the end of the stream also ends the loop.
			while (page.length() < MAX_CHARS && (read = reader.read(buffer)) > 0) {
				page.append(buffer, 0, read);
			}
		} finally {
			connection.disconnect();
		}
		Matcher matcher = TITLE_PATTERN.matcher(page);
		if (matcher.find()) {
			// Runs of whitespace, newlines included, shrink to one space, so " Welcome\n Page "
			// becomes "Welcome Page".
			String title = matcher.group(1).replaceAll("\\s+", " ").trim();
			if (!title.isEmpty()) {
				mListener.onTitleReceived(title);
			}
		}
	}
}
