package com.garvatia.ws.listener;

import com.garvatia.ws.datamodel.TQContent;
import com.garvatia.ws.datamodel.TQError;

/**
 * This interface provides callback methods to be notified of TV audiovisual contents
 * recognized from the stream (camera picture)
 *
 *
 */
public interface TQStreamListener {
    /**
     * Called when a piece of data of the audiovisual stream has been recognized by the service
     *
     * <p>An {@link TQContent} object is provided giving the
     * metadata associated to the current piece of TV content recognized</p>
     *
     * @param content the meta data associated to the piece of TV recognized
     */
    void onStreamRecognition(TQContent content);

    /**
     * Called when an error occurred during the recognition process
     *
     * @param error the error code
     */
    void onStreamRecognitionError(TQError error);
}
