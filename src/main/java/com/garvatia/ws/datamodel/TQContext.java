/*
 * Holds the recognition server's address, port and database name plus a status code that is 0 when
 * those values are usable and one of the negative constants below when they are not;
 * TQContextManager builds and swaps these objects.
 */
package com.garvatia.ws.datamodel;

/**
 * Holds information about context on remote server such as ip address, port and database identifier
 *
 */
public class TQContext {

    /**
     * All status codes are negative, so callers test for failure with errorCode < 0, as
     * TQContextManager.updateContext does.
     */
    public static final int MissingParameter = -1;
    public static final int NoServerAvailable = -2;
    public static final int UnknownKey = -3;
    public static final int DownloadFailed = -100;
    public static final int ParsingFailure = -99;
    public static final int UninitializedError = -101;

    private final String ip;
    private final int port;
    private final String db;
    private int errorCode = 0;

    /**
     * The state before any context has been fetched is an empty address, port 0 and
     * UninitializedError.
     */
    public TQContext() {
        this("", 0, "");
        errorCode = UninitializedError;
    }

    public TQContext(String ip, int port, String db) {
        this.ip = ip;
        this.port = port;
        this.db = db;
    }

    public TQContext(int errorCode) {
        this("", 0, "");
        this.errorCode = errorCode;
    }

    public String getDb() {
        return this.db;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getIp() {
        return this.ip;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * set Error code
     *
     * @param errorCode
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
