/*
 * Performs one blocking recognition exchange over a TCP socket. It writes the framed request,
 * reads a 4-byte big-endian length, then reads exactly that many bytes and decodes them into a
 * TQRecoResponse. I/O failures are not thrown; they are logged and stored as the response's error
 * code, so callers always get a response back.
 */
package com.garvatia.ws.network;

import android.util.Log;

import com.garvatia.ws.TQParameters;
import com.garvatia.ws.datamodel.TQError;
import com.garvatia.ws.datamodel.TQRecoRequest;
import com.garvatia.ws.datamodel.TQRecoResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class TQRequestUtil {

    public static TQRecoResponse requestStreamImage(TQRecoRequest request, String ip, int port) {

        TQRecoResponse response = new TQRecoResponse();

        // The socket is closed however the exchange ends.
        try (Socket socket = new Socket(ip, port)) {

            // The timeout applies to each blocking read, so a server that goes silent ends in
            // SocketTimeoutException and STREAM_HANG_UP.
            socket.setSoTimeout(TQParameters.STREAM_REQUEST_TIMEOUT);

            OutputStream os = socket.getOutputStream();
            os.write(request.getBytes());

            InputStream is = socket.getInputStream();

            byte[] sizeArray = new byte[4];

            // readFully blocks until all 4 bytes arrive; a stream that ends sooner throws
            // EOFException, handled below as STREAM_HANG_UP.
            new DataInputStream(is).readFully(sizeArray);

            ByteBuffer buffer = ByteBuffer.wrap(sizeArray);

            int size = buffer.getInt();

            // A size of 0 or less leaves the score at -1, so downloadMetaData later returns no
            // metadata.
            if (size > 0) {
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];

                int remaining = size;

                while (remaining > 0) {
                    // read may return fewer bytes than asked, so the loop counts down remaining.
                    // For example, size 10000 needs at least three reads, of up to 4096, 4096 and
                    // 1808 bytes.
                    int bRead = is.read(chunk, 0, Math.min(chunk.length, remaining));

                    if (bRead < 0) {
                        throw new EOFException("Connection closed before the response was complete");
                    }

                    responseBytes.write(chunk, 0, bRead);
                    remaining -= bRead;
                }

                response.initFromBytes(responseBytes.toByteArray());
            }

        } catch (UnknownHostException e) {
            // UnknownHostException and SocketTimeoutException extend IOException, so they are
            // caught before it. A refused connection falls into the IOException branch.
            Log.e("WS", String.format("Fail to find the host %s. Details %s", ip, e.getMessage()));
            response.setErrorCode(TQError.STREAM_SERVER_NOT_AVAILABLE);
        } catch (SocketTimeoutException e) {
            Log.e("WS", "Connection timeout.");
            response.setErrorCode(TQError.STREAM_HANG_UP);
        } catch (IOException e) {
            Log.e("WS", "Connection interrupted.");
            Log.e("WS", e.getMessage());
            e.printStackTrace();
            response.setErrorCode(TQError.STREAM_HANG_UP);
        }

        return response;
    }
}
