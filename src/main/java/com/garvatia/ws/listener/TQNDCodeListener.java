package com.garvatia.ws.listener;

import com.garvatia.ws.datamodel.TQ1DCode;
import com.garvatia.ws.datamodel.TQQRCode;

/**
 * This interface provides callback methods to be notified of every detected
 * QR code or 1D code.
 *
 */
public interface TQNDCodeListener {

    /**
     * Called when the service recognizes a QR code.
     *
     * <p>
     * This method is called each time a QR code is identified from the camera
     * object. The QR code is then returned by this method after being processed
     * into a string giving the text associated to the code.
     *
     * @param qrCode
     *            the QR code recognized
     */
    void onQRCodeRecognition(TQQRCode qrCode);

    /**
     * Called when the service recognizes a 1D code.
     *
     * <p>
     * This method is called each time a 1D code is identified from the camera
     * object. The 1D code is then returned by this method after being processed
     * into a string giving the text associated to the code.
     *
     * @param oneDCode
     *            the 1D recognized
     */
    void onOneDRecognition(TQ1DCode oneDCode);
}
