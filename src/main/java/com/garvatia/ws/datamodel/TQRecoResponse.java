/*
 * Carries the outcome of one stream recognition. initFromBytes fills score, type and identifier
 * from the server's reply, setErrorCode records transport or metadata failures, and
 * downloadMetaData then fetches the metadata for the identifier. Score -1 and NO_ERROR are the
 * defaults, so a response that was never decoded yields an empty metadata list.
 */
package com.garvatia.ws.datamodel;

import android.util.Log;

import com.garvatia.ws.network.TQContextManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Structure to hold a response to a stream recognition request
 *
 */
public class TQRecoResponse {

    private String readIdentifier = "";

    private int score = -1;

    private int type = -1;

    private TQError errorCode = TQError.NO_ERROR;

    /**
     * Stays null until downloadMetaData runs.
     */
    private List<TQMetadata> metaData;

    public void downloadMetaData() {
        if (errorCode != TQError.NO_ERROR || score == -1) {
            this.metaData = new ArrayList<TQMetadata>();
        } else {
            // getMetaData may set errorCode to STREAM_NO_METADATA on this object while it returns
            // an empty list.
            this.metaData = TQContextManager.getMetaData(getReadIdentifier(), this);
        }
    }
    public TQError getErrorCode() {
        return errorCode;
    }

    public List<TQMetadata> getMetaData() {
        return metaData;
    }

    public String getReadIdentifier() {
        return this.readIdentifier;
    }

    public int getScore() {
        return this.score;
    }

    public int getType() {
        return this.type;
    }

    public void initFromBytes(byte[] bytes) {

        // The layout is a 4-byte big-endian score, a 4-byte type, then the rest as the ASCII
        // identifier. Fewer than 8 bytes makes getInt throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length);

        this.score = buffer.getInt();
        this.type = buffer.getInt();

        byte[] stringData = new byte[buffer.remaining()];

        buffer.get(stringData);

        try {
            this.readIdentifier = new String(stringData, "ASCII");

        } catch (UnsupportedEncodingException e) {
            Log.e("NET", "Failed to decode the string");
        }
    }

    public void setErrorCode(TQError errorCode) {
        this.errorCode = errorCode;
    }
}
