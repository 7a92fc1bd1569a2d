/*
 * Receives camera preview frames and, when a handler is set and decoding is enabled, posts one
 * frame to that handler as a Message, then forgets the handler. Frames above 614400 pixels are
 * first shrunk to half width and height by YUVresize_by_2. The message carries the dimensions of
 * the bytes it actually sends. When the extra engine is enabled, that engine gets the unscaled
 * frame.
 */
package com.teltavik.scanner.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.garvatia.ws.WhiteSnap;

/**
 * Callback for {@link Camera}'s preview frames.
 *
 * @see Camera
 * @see Camera.PreviewCallback
 */
@SuppressWarnings("deprecation")
public class CameraPreviewCallback implements Camera.PreviewCallback {

	private Handler previewHandler;
	private int previewMessage;
	private final CameraConfigurationManager configManager;
	private final WhiteSnap whiteSnapEngine;
	private boolean isWhitesnapOn;
	/**
	 * Starts true, so frames are forwarded until setDecodingStatus(false) is called.
	 */
	private boolean shouldBeDecoded = true;

	CameraPreviewCallback(CameraConfigurationManager configManager, WhiteSnap whiteSnap, boolean whitesnapState) {
		this.configManager = configManager;
		this.whiteSnapEngine = whiteSnap;
		isWhitesnapOn = whitesnapState;
	}

	/**
	 * A null handler makes onPreviewFrame drop frames until a handler is set again.
	 */
	void setHandler(Handler previewHandler, int previewMessage) {
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	/** Enables or disables forwarding of preview frames for decoding */
	public void setDecodingStatus(boolean aStatus) { shouldBeDecoded = aStatus; }

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = configManager.getCameraResolution();
		// Read once into a local, so the null check and the send use the same handler reference.
		Handler thePreviewHandler = previewHandler;
		
		if(cameraResolution != null && thePreviewHandler != null && shouldBeDecoded) {
			int res_x = cameraResolution.x;
			int res_y = cameraResolution.y;
            byte[] data_rescale;
            // Large frames are halved in each dimension before decoding
            if (cameraResolution.x*cameraResolution.y>614400) {
                // For 1920x1080, 2073600 pixels exceed the limit, so the message reports 960x540.
                res_x = cameraResolution.x/2;
                res_y = cameraResolution.y/2;
                data_rescale = YUVresize_by_2(data, cameraResolution.x, cameraResolution.y);
            }
            else data_rescale = data;
			// arg1 and arg2 give the width and height of data_rescale, which the receiver needs
			// because scaling changes the buffer size.
			Message message = thePreviewHandler.obtainMessage(
					previewMessage,
					res_x, res_y,
					data_rescale
			);

			message.sendToTarget();
			// Clearing the handler limits each setHandler call to at most one delivered frame.
			previewHandler = null;

			if(isWhitesnapOn) {
				// Receives the original full-size data, not the halved copy.
				whiteSnapEngine.onPreviewFrame(data, camera);
			}

		}
	}

    public byte[]  YUVresize_by_2( byte[] data, int width, int height)
    {
        int width_new = width/2;
        int height_new = height/2;
        int i,j;

        // A full luma plane plus half as many bytes of interleaved chroma; for 1920x1080 that is
        // 960*540*3/2 = 777600 bytes.
        byte[] YUVdata = new byte[height_new*width_new*3/2];

        for (i=0; i<height_new; i++) {
            for (j=0;j<width_new; j++) {
                // Luma is sampled, not averaged: output pixel (i, j) copies source row 2i, column
                // 2j.
                YUVdata[i*width_new+j] = data[i*width*2+j*2];
            }
        }

        // Each output V,U pair at byte j averages the 2x2 source pairs at bytes j*2 and (j+1)*2 of
        // two source rows, read as unsigned values.
        for (i=0; i< height_new/2; i++) {
            for (j=0;j< width_new; j+=2) {
                YUVdata[height_new*width_new+i*width_new+j]= (byte)(
                                ((data[height*width + i*2*width + j*2]&0xFF)+
                                        (data[height*width + (i*2+1)*width + j*2]&0xFF)+
                                        (data[height*width + (i*2+1)*width + (j+1)*2]&0xFF)+
                                        (data[height*width + i*2*width + (j+1)*2]&0xFF))/4);
            }
        }

        // Fills the odd byte of each output pair, using the same four-sample average shifted one
        // byte over.
        for (i=0; i< height_new/2; i++) {
            for (j=0;j< width_new; j+=2) {
                YUVdata[height_new*width_new+i*width_new+j+1]= (byte)(
                                ((data[height*width + i*2*width + j*2+1]&0xFF)+
                                        (data[height*width + (i*2+1)*width + j*2+1]&0xFF)+
                                        (data[height*width + (i*2+1)*width + (j+1)*2+1]&0xFF)+
                                        (data[height*width + i*2*width + (j+1)*2+1]&0xFF))/4);
            }
        }

        return YUVdata;
    }
}
