package com.garvatia.ws;

public class TQParameters {

    /* Maximum number of requests in stream */
    public static final int MAX_STREAM_THREADS = 3;

    /* Frequency of requests for the stream */
    public static final int STREAM_FRQ = 700;

    /* Timeout for the remote server to respond to a recognition request (in millisec) */
    public static final int STREAM_REQUEST_TIMEOUT = 6000;

    /* Timeout when receiving the metadata associated to a recognition */
    public static final int STREAM_CONTENT_TIMEOUT = 5000;

    /* Period of time before fetching the server context again. */
    public static final int CONTEXT_REFRESH_INTERVAL_SECONDS = 60;

    /* Parameter used to fetch the context. */
    public static final String API_CONTEXT_PATH = "/MARS-API/api/context";

    /* Parameter used to fetch the content. */
    public static final String API_CONTENT_PATH = "/MARS-API/api/context/triggers/";

    /* Host name for API-related things, such as fetching the server context. */
    public static final String API_HOST = "api.example";

}
