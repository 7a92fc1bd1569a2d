package com.garvatia.ws.datamodel;

/**
 * Class to hold 1D code, their type and data
 *
 */
public class TQ1DCode {

    /**
     * List of supported 1D codes
     */
    public enum OneDCodes {
        EAN_8, EAN_13, UPC_A, UPC_E, OTHER
    }

    private OneDCodes type;

    private String data;

    public TQ1DCode(OneDCodes type, String data) {
        super();
        this.type = type;
        this.data = data;
    }

    public OneDCodes getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
