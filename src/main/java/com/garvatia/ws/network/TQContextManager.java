/*
 * Fetches, over HTTP with signed requests, both the recognition server context and the metadata
 * for a recognized identifier. All state is static: setKeys stores the keys download signs with,
 * updateContext replaces the shared context that getContext exposes, and TQContent copies its
 * database name from that context. getMetaData reports failures by setting STREAM_NO_METADATA on
 * the response passed in. An empty string from download is the failure signal both parsers check.
 */
package com.garvatia.ws.network;

import android.util.Log;

import com.garvatia.ws.datamodel.TQContext;
import com.garvatia.ws.datamodel.TQError;
import com.garvatia.ws.datamodel.TQMetadata;
import com.garvatia.ws.datamodel.TQRecoResponse;
import com.garvatia.ws.utils.ClientHMACUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides context information for the stream recognition
 *
 */
public class TQContextManager {

    /**
     * Starts as UninitializedError, so callers see a negative code until updateContext succeeds.
     */
    private static TQContext context = new TQContext();

    private static String publicKey;

    private static String secretKey;

    /**
     * Returns the body with its line breaks removed, or an empty string when the status is 300 or
     * more or a caught exception occurs, logging the cause. Both the connect and read time-outs
     * are 5 seconds.
     */
    private static String download(String urlText) {
        StringBuilder responseText = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpGet request = new HttpGet(urlText);
        try {
            // If signing throws URISyntaxException or SignatureException, execute is skipped and
            // the result stays empty.
            ClientHMACUtils.signRequest(request, publicKey, secretKey);

            HttpResponse response = httpClient.execute(request);

            if (response.getStatusLine().getStatusCode() < 300) {
                HttpEntity jsonResponse = response.getEntity();
                InputStream stream = jsonResponse.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        stream));
                String line = null;
                // readLine strips line terminators, so a multi-line JSON body is joined onto one
                // line, which JSONObject still parses.
                while ((line = reader.readLine()) != null) {
                    responseText.append(line);
                }
            } else {
                Log.e("WS", "Failed to download the file");
            }
        } catch (URISyntaxException e) {
            Log.e("WS", "Bad URL " + e.getMessage());
        } catch (SignatureException e) {
            Log.e("WS", "Bad signature " + e.getMessage());
        } catch (ClientProtocolException e) {
            Log.e("WS", "Download error " + e.getMessage());
        } catch (IOException e) {
            Log.e("WS", "Download critical error " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e("WS", "Download critical error " + e.getMessage());
        }

        // Runs after every caught failure as well, releasing the client's connections.
        httpClient.getConnectionManager().shutdown();
        return responseText.toString();
    }

    public static TQContext getContext() {
        return context;
    }

    /**
     * Example: a contents array with three entries, one lacking "tag", yields two metadata and
     * leaves errorCode unchanged. An empty contents array also gives an empty list without an
     * error.
     */
    public static List<TQMetadata> getMetaData(String readIdentifier, TQRecoResponse response) {
        String urlContext = String.format("http://%s%s%s", "server.example", "/WS-API/api/context/triggers/", readIdentifier);

        String downloadResponse = download(urlContext);

        if (downloadResponse.length() <= 0) {
            Log.e("WS", "Download had failed");
            response.setErrorCode(TQError.STREAM_NO_METADATA);
            return new ArrayList<TQMetadata>();
        } else {
            List<TQMetadata> metaData = new ArrayList<TQMetadata>();

            try {
                JSONObject json = new JSONObject(downloadResponse);

                // A missing or null contents field counts as no metadata.
                if (!json.isNull("contents")) {
                    JSONArray contents = json.getJSONArray("contents");

                    for (int i = 0; i < contents.length(); i ++) {
                        JSONObject metaJson = contents.getJSONObject(i);

                        // isNull is true both for absent keys and for JSON null, so either case
                        // skips just this entry.
                        if (metaJson.isNull("tag") || metaJson.isNull("label") || metaJson.isNull("value")) {
                            Log.e("WS", "Json parsing, an url field is missing.");
                        } else {
                            TQMetadata data = new TQMetadata(metaJson.getString("label"), metaJson.getString("tag"), metaJson.getString("value"));

                            metaData.add(data);
                        }
                    }
                } else {
                    Log.e("WS", "Json parsing, the field contents is missing.");
                    response.setErrorCode(TQError.STREAM_NO_METADATA);
                    metaData = new ArrayList<TQMetadata>();
                }
            } catch (JSONException e) {
                Log.e("WS", "Failed to parse the json: " + e.getMessage());
                response.setErrorCode(TQError.STREAM_NO_METADATA);
                // Entries added before the exception are discarded, so a parse failure always
                // returns an empty list.
                metaData = new ArrayList<TQMetadata>();
            }

            return metaData;
        }

    }

    /**
     * Parse the context information from a text string representing a JSON
     * value
     *
     * The JSON object is of the form {"SERVER": {"IP": ip, "PORT": port},
     * "DB": db}
     *
     * @param jsonText
     *            the JSON string to parse into a context object
     * @return the context object with correct context helds inside or in case
     *         of error a context carrying the error code
     */
    private static TQContext parseContext(String jsonText) {
        // Empty text is what download returns on failure.
        if (jsonText.length() <= 0) {
            Log.w("WS", "Download had failed");
            return new TQContext(TQContext.DownloadFailed);
        } else {
            // A missing SERVER object, a missing DB or a PORT that cannot be read as an int all
            // throw JSONException and end as ParsingFailure.
            try {
                JSONObject jObject = new JSONObject(jsonText);
                JSONObject jServer = jObject.getJSONObject("SERVER");

                if (jServer.isNull("IP") || jServer.isNull("PORT")) {
                    Log.e("WS", "Json parsing, IP or PORT is missing.");
                    return new TQContext(TQContext.ParsingFailure);
                }

                String ip = jServer.getString("IP");
                int port = jServer.getInt("PORT");
                String db = jObject.getString("DB");

                return new TQContext(ip, port, db);
            } catch (JSONException e) {
                Log.e("WS", "Failed to parse the json: " + e.getMessage());
                Log.e("WS", "JSON parsing failure.");
                return new TQContext(TQContext.ParsingFailure);
            }
        }
    }

    /**
     * Every later download call reads these keys to sign its request.
     */
    public static void setKeys(String inPubKey, String inSecKey) {
        publicKey = inPubKey;
        secretKey = inSecKey;
    }

    public static void updateContext() {
        TQContext newContext = parseContext(download("http://server.example/WS-API/api/context"));

        // Keep a valid context rather than replacing it with a failed one
        if (newContext.getErrorCode() < 0 && context.getErrorCode() >= 0) {
            return;
        }

        // A failure still replaces a failed context. For example, the initial UninitializedError
        // (-101) becomes DownloadFailed (-100) when the first fetch returns nothing.
        context = newContext;
    }
}
