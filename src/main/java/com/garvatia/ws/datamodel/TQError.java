package com.garvatia.ws.datamodel;

/**
 * The { @link TQStreamListener } error codes
 *
 */
public enum TQError {
    STREAM_ERROR,//generic error on stream
    STREAM_CONTEXT_ERROR,//request to remote server failed
    STREAM_NO_NETWORK,//no network on login stage
    STREAM_HANG_UP,//hang up while requesting the server for content
    STREAM_NO_METADATA,//no metadata parsed
    STREAM_SERVER_NOT_AVAILABLE,//could not connect to the socket
    STREAM_UNKNOWN_KEY,//invalid or unknown keys
    STREAM_IMAGE_TOO_BIG,//image too heavy
    NO_ERROR;
}
