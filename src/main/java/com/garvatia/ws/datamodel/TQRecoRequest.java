/*
 * Encodes one recognition request as a length-prefixed binary frame for the socket exchange in
 * TQRequestUtil. The constructor fixes every length up front, and getBytes writes the header ints
 * followed by the database name, uuid and image bytes.
 */
package com.garvatia.ws.datamodel;

import java.nio.ByteBuffer;

public class TQRecoRequest {

    private final int command;

    private final String dbName;

    private final String uuid;

    private final byte[] imageData;

    private final int dbNameLength;

    private final int uuidLength;

    private final int imageDataLength;

    /**
     * Counts everything after the 4-byte prefix that carries it. Example: a 2-char dbName, a
     * 4-char uuid and 10 image bytes give 2+4+10+16 = 32.
     */
    private final int totalLength;

    public TQRecoRequest(int command, String dbName, String uuid, byte[] imageData) {
        this.command = command;
        this.dbName = dbName;
        this.uuid = uuid;
        this.imageData = imageData;

        int dbNameLength = dbName.length();
        int uuidLength = uuid.length();
        int dataSize = imageData.length;

        this.dbNameLength = dbNameLength;
        this.uuidLength = uuidLength;
        this.imageDataLength = dataSize;

        // 16 bytes for the four int header fields after the length prefix
        this.totalLength = dbNameLength + uuidLength + dataSize + 16;
    }

    public byte[] getBytes() {

        // The extra 4 bytes hold the length prefix, so the 32-byte example allocates 36.
        // ByteBuffer writes the ints big-endian.
        ByteBuffer buffer = ByteBuffer.allocate(totalLength + 4);

        buffer.putInt(totalLength);

        buffer.putInt(command);
        buffer.putInt(dbNameLength);
        buffer.putInt(uuidLength);
        buffer.putInt(imageDataLength);

        buffer.put(dbName.getBytes());
        buffer.put(uuid.getBytes());
        buffer.put(imageData);

        return buffer.array();
    }
}
