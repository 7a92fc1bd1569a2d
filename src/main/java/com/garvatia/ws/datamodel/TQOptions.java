/*
 * Three independent switches choose which recognitions run: stream recognition starts enabled,
 * while QR code and 1D code reading start disabled until their setters turn them on.
 */
package com.garvatia.ws.datamodel;

/**
 * Class containing all the recognition options
 *
 */
public class TQOptions {
    private boolean qrCodesActivated = false;
    private boolean streamActivated = true;
    private boolean oneDActivated = false;

    public boolean isStreamActivated() {
        return streamActivated;
    }

    public boolean isQRCodesActivated() {
        return qrCodesActivated;
    }

    public boolean isOneDActivated() {
        return oneDActivated;
    }

    public void setStreamActivated(boolean activation) {
        this.streamActivated = activation;
    }

    public void setQRCodesActivated(boolean activation) {
        this.qrCodesActivated = activation;
    }

    public void setOneDActivated(boolean activation) {
        this.oneDActivated = activation;
    }
}
