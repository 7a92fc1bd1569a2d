/*
 * Turns camera preview frames into QR, EAN/UPC and server-side image recognitions and hands the
 * results to registered listeners. The constructor stores the keys, loads or creates a device id,
 * and starts a timer that refreshes the shared server context. onPause and onResume stop and
 * restart that timer and the stream. Each preview frame is throttled, then tried against the QR
 * reader, then the 1D reader, and only if neither decodes is it compressed to JPEG and sent by a
 * StreamTask. A found code or a server match cancels pending tasks and sets stopped, so later
 * frames are ignored until onResume.
 */
package com.garvatia.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceView;

import com.garvatia.ws.datamodel.TQ1DCode;
import com.garvatia.ws.datamodel.TQContent;
import com.garvatia.ws.datamodel.TQContext;
import com.garvatia.ws.datamodel.TQError;
import com.garvatia.ws.datamodel.TQOptions;
import com.garvatia.ws.datamodel.TQQRCode;
import com.garvatia.ws.datamodel.TQRecoRequest;
import com.garvatia.ws.datamodel.TQRecoResponse;
import com.garvatia.ws.listener.TQNDCodeListener;
import com.garvatia.ws.listener.TQStreamListener;
import com.garvatia.ws.network.TQContextManager;
import com.garvatia.ws.network.TQRequestUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatUPCEANReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WhiteSnap extends SurfaceView implements Camera.PreviewCallback {

    /**
     * Both decoders are built once and reused for every frame.
     */
    private final Reader qrReader = new QRCodeReader();
    private final Reader oneDReader = new MultiFormatUPCEANReader(null);

    private final TQOptions options;
    /**
     * Tracks StreamTasks in flight: each task adds itself in onPreExecute and removes itself in
     * onPostExecute or onCancelled, and onPreviewFrame reads its size to limit how many run at
     * once.
     */
    private final List<StreamTask> streamTasks;
    private final List<TQNDCodeListener> codeListeners;
    private final List<TQStreamListener> streamListeners;

    /**
     * Time in ms of the last frame that ran to the end of onPreviewFrame; frames that return early
     * leave it unchanged, so the throttle counts only from completed frames.
     */
    private long lastFrameTime;
    /**
     * True after cancelStreamTasks runs and until onResume; while it is set, frames are dropped
     * and stream errors and results are not passed to listeners.
     */
    private boolean stopped;
    /**
     * Per-install id sent with every recognition request.
     */
    private String deviceUuid;
    private Timer contextTimer;
    // set by onPause, which cancels contextTimer
    private boolean contextPaused;

    public WhiteSnap(final TQOptions options, final String publicKey,
                     final String secretKey, final Context context) {
        super(context);

        // Keys are handed to the static TQContextManager before the timer below is scheduled, so
        // they are already set when its first updateContext call runs.
        TQContextManager.setKeys(publicKey, secretKey);

        final SharedPreferences preferences = context.getSharedPreferences("WS", Context.MODE_PRIVATE);
        // "noCode" marks a missing id: the first run generates a random UUID and commits it
        // synchronously, and later runs read the same value back from the private "WS"
        // preferences.
        deviceUuid = preferences.getString("uuid", "noCode");

        if (deviceUuid.equals("noCode")) {
            deviceUuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.commit();
        }

        lastFrameTime = 0;
        stopped = false;

        streamTasks = new ArrayList<>();
        codeListeners = new ArrayList<>();
        streamListeners = new ArrayList<>();

        this.options = options;

        // Runs the first context fetch at once, then every 60 * 1000 = 60,000 ms, until onPause.
        contextTimer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the thread that built this
                // view.
                TQContextManager.updateContext();
            }
        };
        contextTimer.schedule(timerTask, 0, TQParameters.CONTEXT_REFRESH_INTERVAL_SECONDS * 1000);
    }

    /* LISTENERS' METHODS */

    public void addTQ2DCodeListener(final TQNDCodeListener listener) {
        assert codeListeners != null : "NDCode listeners list uninitialized.";
        assert listener != null : "Your listener should not be null.";

        // The same listener can be added twice and is then called twice per code.
        codeListeners.add(listener);
    }

    public void addTQImageStreamListener(final TQStreamListener listener) {
        assert streamListeners != null : "Stream listeners list uninitialized.";
        assert listener != null : "Your listener should not be null.";

        streamListeners.add(listener);
    }

    /**
     * Besides cancelling every tracked task, this sets stopped, so a found code or match freezes
     * scanning until onResume clears it.
     */
    private void cancelStreamTasks() {
        stopped = true;
        for (final StreamTask task : streamTasks) {
            task.cancel(true);
        }
    }

    /* DISPATCH */

    private void dispatchOneDCode(final TQ1DCode code) {
        // Listeners are called in registration order, on the thread that delivered the preview
        // frame.
        for (final TQNDCodeListener listener : codeListeners) {
            listener.onOneDRecognition(code);
        }
    }

    private void dispatchQRCode(final TQQRCode code) {
        for (final TQNDCodeListener listener : codeListeners) {
            listener.onQRCodeRecognition(code);
        }
    }

    /**
     * Errors are dropped while stopped, so a task that fails after a pause or a recognition is not
     * reported.
     */
    private void dispatchStreamError(final TQError error) {
        if (!stopped) {
            for (final TQStreamListener listener : streamListeners) {
                listener.onStreamRecognitionError(error);
            }
        }
    }

    /* EVENTS */

    /**
     * Starts the image stream and the 1d/2d scanning
     */
    public void onResume() {
        stopped = false;
        // The context refresh that onPause cancelled starts again, at once. The constructor's
        // refresh runs on until the first onPause.
        if (contextPaused) {
            contextPaused = false;
            contextTimer = new Timer();
            contextTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TQContextManager.updateContext();
                }
            }, 0, TQParameters.CONTEXT_REFRESH_INTERVAL_SECONDS * 1000);
        }
    }

    /**
     * Stops the image stream
     */
    public void onPause() {
        // Cancelling stream tasks also sets stopped; a cancelled java.util.Timer cannot be
        // scheduled again, which is why onResume builds a new one.
        cancelStreamTasks();
        contextTimer.cancel();
        contextPaused = true;
    }

    /**
     * Each frame passes the stopped check and the throttle, then code scanning, then the image
     * stream; a decoded code returns before the stream step, so codes take precedence over server
     * recognition.
     */
    @Override
    public void onPreviewFrame(final byte [] data, final Camera camera) {
        // Ignore frames while paused
        if (stopped) return;

        // Just a warning :)
        if (this.codeListeners.isEmpty() && this.streamListeners.isEmpty()) {
            Log.e("WS", "No listener connected. Connect a Stream listener or a NDCode listener.");
        }

        // With STREAM_FRQ at 700, a frame at 1,500 ms after one completed at 1,000 ms is skipped
        // (500 < 700), while one at 1,700 ms is processed.
        final long now = System.currentTimeMillis();

        // We do not want or execute too many pictures at the same time
        if (now - lastFrameTime < TQParameters.STREAM_FRQ) return;
        // The preview size is read for each processed frame and used both for the luminance source
        // and for the JPEG encoding below.
        final int width = camera.getParameters().getPreviewSize().width;
        final int height = camera.getParameters().getPreviewSize().height;

        /* 1D AND 2D SCANS */
        if (options.isQRCodesActivated() || options.isOneDActivated()) {
            final int imageFormat = camera.getParameters().getPreviewFormat();
            String imageFormatName = camera.getParameters().get("preview-format");

            PlanarYUVLuminanceSource source;

            // NV21 and NV16 begin with a full-resolution luminance plane of width*height bytes,
            // which is what PlanarYUVLuminanceSource reads; the source spans the whole frame and
            // is not mirrored.
            switch (imageFormat) {
                case ImageFormat.NV21:
                case ImageFormat.NV16:
                    source = new PlanarYUVLuminanceSource(data, width, height,
                            0, 0, width, height, false);
                    break;
                // A format with no matching constant is still accepted when the camera reports its
                // preview format string as "yuv420p", which also begins with a full luminance
                // plane.
                default:
                    // TODO: Handle other photo formats
                    if ("yuv420p".equals(imageFormatName)) {
                        source = new PlanarYUVLuminanceSource(data, width, height,
                                0, 0, width, height, false);
                    } else {
                        // This return happens before lastFrameTime is set, so with QR or 1D
                        // scanning on, an unsupported format skips every frame here before the
                        // stream step.
                        Log.w("WS", "Unsupported picture format: " +
                                imageFormat + '/' + imageFormatName);
                        return;
                    }
            }

            // One binarized bitmap is shared by both readers for this frame.
            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            // QR is tried first; a decode dispatches the text, stops the stream and returns
            // without updating lastFrameTime, while a failure is only logged so the 1D reader
            // still gets the frame.
            if (options.isQRCodesActivated()) {
                try {
                    final Result result = qrReader.decode(bitmap);

                    dispatchQRCode(new TQQRCode(result.getText()));

                    cancelStreamTasks();

                    return;
                } catch (NotFoundException e) {
                    Log.w("WS", "Failed to read the QR code, NotFoundException");
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.w("WS", "Failed to read the QR code, ArrayIndexOutOfBoundsException");
                } catch (ChecksumException e) {
                    Log.w("WS", "Failed to read the QR code, ChecksumException");
                } catch (FormatException e) {
                    Log.w("WS", "Failed to read the QR code, FormatException");
                }
            }

            if (options.isOneDActivated()) {
                try {
                    final Result result = oneDReader.decode(bitmap);

                    final String rawText = result.getText();
                    // Formats other than the four EAN/UPC types fall back to OTHER.
                    TQ1DCode.OneDCodes realFormat = TQ1DCode.OneDCodes.OTHER;

                    if (result.getBarcodeFormat() == BarcodeFormat.EAN_13) {
                        realFormat = TQ1DCode.OneDCodes.EAN_13;
                    } else if (result.getBarcodeFormat() == BarcodeFormat.EAN_8) {
                        realFormat = TQ1DCode.OneDCodes.EAN_8;
                    } else if (result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
                        realFormat = TQ1DCode.OneDCodes.UPC_A;
                    } else if (result.getBarcodeFormat() == BarcodeFormat.UPC_E) {
                        realFormat = TQ1DCode.OneDCodes.UPC_E;
                    }

                    dispatchOneDCode(new TQ1DCode(realFormat, rawText));

                    cancelStreamTasks();

                    return;
                } catch (ReaderException e) {
                    // ReaderException covers not-found, checksum and format failures, so any of
                    // them falls through to the stream step.
                    Log.w("WS", "Failed to read the Bar code, ReaderException");
                }
            }
        } // end 1D AND 2D SCAN

        /* IMAGE STREAM */
        if (options.isStreamActivated()) {
            // Context checks come before the frame checks, so UnknownKey is reported even when data
            // is null. UninitializedError is only logged, with no listener call.
            if (TQContextManager.getContext().getErrorCode() == TQContext.UnknownKey) {
                dispatchStreamError(TQError.STREAM_UNKNOWN_KEY);
            } else if (data == null) {
                Log.e("WS", "The image is not supposed to be null.");
                dispatchStreamError(TQError.STREAM_ERROR);
            } else if (TQContextManager.getContext().getErrorCode() == TQContext.UninitializedError) {
                Log.e("WS", "Context not retrieved yet. The stream cannot start.");
            } else if (TQContextManager.getContext().getErrorCode() == TQContext.DownloadFailed) {
                Log.w("WS", "Highlighted Warning: context not retrieved yet. No network.");
                dispatchStreamError(TQError.STREAM_CONTEXT_ERROR);
            } else if (TQContextManager.getContext().getErrorCode() < 0) {
                // Any other negative code is treated as a context failure; only non-negative codes
                // reach the frame checks, matching the assertion in doInBackground.
                Log.e("WS", "No context, error: " + TQContextManager.getContext().getErrorCode());
                dispatchStreamError(TQError.STREAM_CONTEXT_ERROR);
            } else if (data.length > 1920 * 1080) {
                // Reject frames that are too large.
                dispatchStreamError(TQError.STREAM_IMAGE_TOO_BIG);
            } else if (streamTasks.size() > TQParameters.MAX_STREAM_THREADS) {
                // The test is size greater than MAX_STREAM_THREADS, so with the value 3 a new task
                // still starts when three are tracked, letting up to four be in flight.
                Log.w("WS", "More than 3 are running. We drop this image.");
            } else {
                // The frame is wrapped as NV21 and the whole width-by-height area is compressed at
                // JPEG quality 40 into memory, so the request carries JPEG bytes rather than raw
                // preview data.
                final YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, width, height), 40, os);

                // AsyncTask.execute runs onPreExecute on this thread before returning, so the task
                // is already in streamTasks when the next frame checks the count; the request
                // carries the context's db, the device id and the JPEG bytes.
                new StreamTask().execute(new TQRecoRequest(1, TQContextManager.getContext().getDb(), deviceUuid, os.toByteArray()));
            }
        }

        // Reached only when no code was decoded and the frame was not rejected for its format;
        // every stream outcome, including drops and errors, still counts toward the throttle.
        lastFrameTime = now;
    }

    /**
     * Remove a listener from the NDCode listeners list
     *
     * @param listener
     *          listener to remove
     */
    public void remove2DCodeListener(final TQNDCodeListener listener) {
        assert listener != null : "NDCode listeners list uninitialized.";
        assert codeListeners != null : "Your listener should not be null.";

        // Removing a listener that was never added leaves the list unchanged; if it was added
        // twice, only the first entry goes.
        codeListeners.remove(listener);
    }

    /**
     * Remove a listener from the image stream listeners list
     *
     * @param listener
     *          listener to remove
     */
    public void removeTQImageStreamListener(final TQStreamListener listener) {
        assert streamListeners != null : "Stream listeners list uninitialized.";
        assert listener != null : "Your listener should not be null.";

        streamListeners.remove(listener);
    }

    /* TASKS */

    /**
     * This task sends an image to the remote server and retrieves the
     * metadata if matching the server content.
     */
    final class StreamTask extends AsyncTask<TQRecoRequest, Integer, Object> {

        /**
         * Snapshot of the shared context taken in onPreExecute, so the background request uses the
         * same ip and port even if the timer refreshes the context meanwhile.
         */
        private TQContext context;

        @Override
        protected final void onPreExecute() {
            streamTasks.add(this);

            Log.i("WS", "ADDED stream thread, now " + streamTasks.size());

            context = TQContextManager.getContext();
        }

        @Override
        protected final Object doInBackground(final TQRecoRequest [] requests) {
            // onPreviewFrame only starts a task when the error code is non-negative, which this
            // assertion restates for the snapshot.
            assert context.getErrorCode() >= 0 : "Context precondition fail";

            // The image goes to the context's ip and port, then downloadMetaData fetches the
            // content tied to the match; both steps run on the AsyncTask background thread.
            final TQRecoResponse response = TQRequestUtil.requestStreamImage(requests[0], context.getIp(), context.getPort());

            response.downloadMetaData();

            return response;
        }

        @Override
        protected final void onCancelled() {
            // A cancelled task leaves the tracked list here, because AsyncTask does not call
            // onPostExecute after cancellation.
            streamTasks.remove(this);

            Log.i("WS", "CANCELLED stream thread, now " + streamTasks.size());
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final TQRecoResponse res = (TQRecoResponse)result;

            streamTasks.remove(this);

            Log.i("WS", "REMOVED stream thread, now " + streamTasks.size());

            // A score of -1 ends quietly, and a missing or empty metadata list is only logged;
            // neither reaches listeners.
            if (res.getErrorCode() == TQError.NO_ERROR) {
                final int score = res.getScore();
                if (score == -1) {
                    return;
                }

                if (res.getMetaData() == null || res.getMetaData().size() <= 0) {
                    Log.e("WS", "Failed to retrieve the url for " + res.getReadIdentifier());
                    return;
                }

                Log.i("WS", "Recognition successful: " + res.getReadIdentifier());

                final TQContent content = new TQContent(res.getReadIdentifier(), res.getMetaData());

                // Only the first task to succeed while running dispatches: it sets stopped through
                // cancelStreamTasks, so later successes find stopped true and are dropped.
                if (!stopped) {
                    cancelStreamTasks();
                    for (final TQStreamListener listener : streamListeners) {
                        listener.onStreamRecognition(content);
                    }
                }
            } else {
                // Error codes are forwarded unchanged and still pass through the stopped filter in
                // dispatchStreamError.
                dispatchStreamError(res.getErrorCode());
            }
        }
    }

}
