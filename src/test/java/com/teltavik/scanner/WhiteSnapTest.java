/*
 * Tests WhiteSnap recognition against a StandInServer that serves reference pictures from a
 * temporary folder. Before each test, picture poster-7 and its JSON metadata are written to the
 * folder and TQContextManager's static context is reset. One test runs the full path from the scan
 * screen to the result screen. The others drive WhiteSnap directly: a key mismatch, QR and EAN-13
 * decoding through the code listener, socket handling by TQRequestUtil, and serialising a
 * TQContent. The server field lets the teardown stop whichever server a test started.
 */
package com.teltavik.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garvatia.ws.WhiteSnap;
import com.garvatia.ws.datamodel.TQ1DCode;
import com.garvatia.ws.datamodel.TQContent;
import com.garvatia.ws.datamodel.TQContext;
import com.garvatia.ws.datamodel.TQError;
import com.garvatia.ws.datamodel.TQMetadata;
import com.garvatia.ws.datamodel.TQOptions;
import com.garvatia.ws.datamodel.TQQRCode;
import com.garvatia.ws.datamodel.TQRecoRequest;
import com.garvatia.ws.listener.TQNDCodeListener;
import com.garvatia.ws.listener.TQStreamListener;
import com.garvatia.ws.network.TQContextManager;
import com.garvatia.ws.network.TQRequestUtil;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.result.ResultContainer;

import host.Launch;
import host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhiteSnapTest {

    @Rule
    public final TemporaryFolder references = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void writeReferenceAndForgetContext() throws Exception {
        // The reference is blocks(7) with two metadata entries. The URL comes first, and it is the
        // one the scan screen must show.
        ImageIO.write(Pictures.blocks(7), "png", new File(references.getRoot(), "poster-7.png"));
        Files.write(new File(references.getRoot(), "poster-7.json").toPath(), ("{\"contents\": ["
                + "{\"label\": \"Poster\", \"tag\": \"url\", \"value\": \"http://app.scanner.example/poster\"},"
                + "{\"label\": \"\", \"tag\": \"text\", \"value\": \"second\"}]}").getBytes("UTF-8"));
        // Each test must see a fresh context, because awaitContext waits for its error code to
        // leave UninitializedError.
        ReflectionHelpers.setStaticField(TQContextManager.class, "context", new TQContext());
    }

    @After
    public void stop() throws Exception {
        Launch.finishAll();
        AnalyticsManager.getInstance().stop();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aReferencePictureSeenWithWhiteSnapOnOpensItsFirstMetadataValue() throws Exception {
        // Uses the app's own key pair from resources, so the context fetch the scan screen makes
        // is accepted.
        server = StandInServer.start(context.getString(R.string.whitesnap_public_key),
                context.getString(R.string.whitesnap_secret_key), references.getRoot(), 80);
        Activity scan = Launch.start();
        scan.findViewById(R.id.whitesnap_button).performClick();
        awaitContext();

        // blocks(8) differs from the reference, so no match comes back and no result screen opens
        // within 1.5 s.
        Launch.feed(scan, Launch.frameOf(Pictures.blocks(8)));
        assertFalse(Launch.awaitStartedActivity(scan, 1500));

        Launch.feed(scan, Launch.frameOf(Pictures.blocks(7)));
        // The matching picture must open the result screen within 3 s. The opened result is typed
        // WHITESNAP and carries the first metadata value, not "second".
        assertTrue(Launch.awaitStartedActivity(scan, 3000));
        Intent intent = shadowOf(scan).peekNextStartedActivity();
        ResultContainer container = intent.getParcelableExtra("com.teltavik.scanner.result.ResultContainer");
        assertEquals(ResultContainer.ResultType.WHITESNAP, container.getResultType());
        assertEquals("http://app.scanner.example/poster", container.getText());
        Launch.follow(scan);
        assertTrue(Launch.visibleTexts().contains("http://app.scanner.example/poster"));
    }

    @Test
    public void aWrongKeyReachesTheStreamListenerAsAContextError() throws Exception {
        // The server holds a different key pair from the "public"/"secret" the client sends, so
        // the context cannot be obtained.
        server = StandInServer.start("other-public", "other-secret", references.getRoot(), 80);
        final List<TQError> errors = new ArrayList<>();
        WhiteSnap whiteSnap = new WhiteSnap(new TQOptions(), "public", "secret", context);
        whiteSnap.addTQImageStreamListener(new TQStreamListener() {
            @Override
            public void onStreamRecognition(TQContent content) {
            }

            @Override
            public void onStreamRecognitionError(TQError error) {
                errors.add(error);
            }
        });
        awaitContext();
        whiteSnap.onPreviewFrame(Launch.frameOf(Pictures.blocks(7)), camera());
        // Exactly one error arrives, and it is a context error; no recognition attempt is
        // reported.
        assertEquals(List.of(TQError.STREAM_CONTEXT_ERROR), errors);
    }

    @Test
    public void qrAndEan13CodesReachTheCodeListener() throws Exception {
        server = StandInServer.start("public", "secret", references.getRoot(), 80);
        TQOptions options = new TQOptions();
        options.setQRCodesActivated(true);
        options.setOneDActivated(true);
        // With the stream off, no frame goes to the server, so codes can arrive only through the
        // code listener.
        options.setStreamActivated(false);
        WhiteSnap whiteSnap = new WhiteSnap(options, "public", "secret", context);
        final List<String> codes = new ArrayList<>();
        whiteSnap.addTQ2DCodeListener(new TQNDCodeListener() {
            @Override
            public void onQRCodeRecognition(TQQRCode qrCode) {
                codes.add("QR " + qrCode.getData());
            }

            @Override
            public void onOneDRecognition(TQ1DCode oneDCode) {
                codes.add(oneDCode.getType() + " " + oneDCode.getData());
            }
        });

        whiteSnap.onPreviewFrame(Launch.frameOf(Pictures.qrCode("white snap")), camera());
        // a code stops the stream until it resumes; the bars run across the sensor's rows
        whiteSnap.onResume();
        whiteSnap.onPreviewFrame(Launch.frameOf(Pictures.turned(Pictures.ean13("4006381333931"))), camera());
        assertEquals(List.of("QR white snap", TQ1DCode.OneDCodes.EAN_13 + " 4006381333931"), codes);

        // a preview format that the readers can't take skips the frame
        Camera rgb = camera();
        Camera.Parameters parameters = rgb.getParameters();
        parameters.setPreviewFormat(ImageFormat.RGB_565);
        rgb.setParameters(parameters);
        whiteSnap.onResume();
        whiteSnap.onPreviewFrame(Launch.frameOf(Pictures.qrCode("white snap")), rgb);
        assertEquals(2, codes.size());
    }

    @Test
    public void recognitionClosesItsSocketAndTakesAShortAnswerForAHangUp() throws Exception {
        // four zero bytes: a complete answer of size 0, no match
        assertEquals(TQError.NO_ERROR, recognise(new byte[4]));
        assertEquals(TQError.STREAM_HANG_UP, recognise(new byte[2]));
    }

    @Test
    public void aRecognisedContentCanBeSerialised() throws Exception {
        TQContent content = new TQContent("poster-7", List.of(new TQMetadata("Poster", "url", "http://app.scanner.example/poster")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(content);
        TQContent copy = (TQContent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("http://app.scanner.example/poster", copy.metadata.get(0).value);
    }

    /** @return the error of a recognition whose server answers these bytes, once it saw the socket closed */
    private static TQError recognise(final byte[] answer) throws Exception {
        // Port 0 takes a free loopback port. The task accepts one connection, writes the answer
        // and shuts down its output so the client reads end of stream. It then reads until the
        // client closes. If the client never closes, the 3 s timeout throws, and request.get
        // rethrows it as an ExecutionException that fails the test.
        try (ServerSocket recognition = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<byte[]> request = new FutureTask<>(() -> {
                try (Socket socket = recognition.accept()) {
                    socket.getOutputStream().write(answer);
                    socket.shutdownOutput();
                    socket.setSoTimeout(3000);
                    return socket.getInputStream().readAllBytes();
                }
            });
            new Thread(request).start();
            // The call returns only once the client has read the answer, and its error code is the
            // outcome under test.
            TQError error = TQRequestUtil.requestStreamImage(new TQRecoRequest(1, "stand-in", "device", new byte[8]),
                    "127.0.0.1", recognition.getLocalPort()).getErrorCode();
            request.get();
            return error;
        }
    }

    /**
     * Opens camera 0 afresh on each call, so changing one instance's preview format leaves the
     * others alone.
     */
    private static Camera camera() {
        return Camera.open(0);
    }

    private static void awaitContext() throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s and then returns even if still uninitialized, leaving
        // the test's assertions to show the failure.
        for (int i = 0; i < 100 && TQContextManager.getContext().getErrorCode() == TQContext.UninitializedError; i++) {
            Thread.sleep(50);
        }
    }
}
