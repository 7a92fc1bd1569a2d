/*
 * Signs an Apache HttpGet just before it is sent. The method, the raw path with its query and the
 * current time in seconds are joined by newlines, hashed with HMAC-SHA256 under the secret key and
 * Base64-encoded. The public key, the time and the signature then go into the three headers.
 */
package com.garvatia.ws.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpGet;

/**
 * Signs the SDK's requests: an HMAC-SHA256, keyed by the secret key, over
 * "method\npath[?query]\ndate", sent in the request headers with the public key and the date
 * (seconds since the epoch).
 */
public class ClientHMACUtils {

    public static final String HEADER_PUBLIC_KEY = "X-WS-PublicKey";
    public static final String HEADER_DATE = "X-WS-Date";
    public static final String HEADER_SIGNATURE = "X-WS-Signature";

    private static final String ALGORITHM = "HmacSHA256";

    public static void signRequest(HttpGet request, String publicKey, String secretKey)
            throws URISyntaxException, SignatureException {
        URI uri = new URI(request.getRequestLine().getUri());
        String date = String.valueOf(System.currentTimeMillis() / 1000);
        // Raw path and query keep their percent-encoding as sent: a GET of /items?id=a%20b signs
        // "GET\n/items?id=a%20b\n" plus the seconds. The '?' is added only when a query exists.
        String canonical = request.getMethod() + '\n' + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : '?' + uri.getRawQuery()) + '\n' + date;

        String signature;
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), ALGORITHM));
            // NO_WRAP keeps the Base64 on one line, since a header value cannot hold line breaks.
            signature = Base64.encodeToString(mac.doFinal(canonical.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new SignatureException("Failed to sign the request: " + e.getMessage());
        }

        // Headers are set only after signing succeeds. setHeader replaces any earlier value, so
        // signing a request again still leaves one set of headers.
        request.setHeader(HEADER_PUBLIC_KEY, publicKey);
        request.setHeader(HEADER_DATE, date);
        request.setHeader(HEADER_SIGNATURE, signature);
    }
}
