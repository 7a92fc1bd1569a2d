package com.garvatia.ws.datamodel;

/**
 * Class to hold the data read from a QR code
 *
 */
public class TQQRCode {

    private final String data;

    public TQQRCode(String data) {
        super();
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
