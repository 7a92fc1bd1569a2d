/*
 * Robolectric tests that drive the scan screen through the Launch helpers. Each test starts
 * ScanActivity and feeds it preview frames. It then checks what follows: the opened camera,
 * decoded codes reaching the result screen, the analytics database and the history, the torch and
 * history buttons, WhiteSnap switching and preview sizing. Two static singletons carry over
 * between tests, so they are reset around each one. TQContextManager's context is replaced before
 * each test, and the started activities and AnalyticsManager are stopped after it.
 */
package com.teltavik.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.garvatia.ws.datamodel.TQContext;
import com.garvatia.ws.network.TQContextManager;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.analytics.db.AnalyticsDBHelper;
import com.teltavik.scanner.analytics.entities.AnalyticsEvent;
import com.teltavik.scanner.camera.CameraPreviewCallback;
import com.teltavik.scanner.history.HistoryManager;
import com.teltavik.scanner.result.ResultContainer;

import host.Launch;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetWhiteSnapContext() {
        // The static context outlives a test. A fresh TQContext means the wait on its error code
        // further down sees this test's activation, not an earlier one.
        ReflectionHelpers.setStaticField(TQContextManager.class, "context", new TQContext());
    }

    @After
    public void stopAnalytics() {
        // Ends every activity Launch started and stops the singleton AnalyticsManager, whose
        // started state would otherwise leak into the next test's checks.
        Launch.finishAll();
        AnalyticsManager.getInstance().stop();
    }

    @Test
    public void startShowsPreviewViewfinderButtonsThenAdjustmentHint() throws Exception {
        Activity scan = Launch.start();

        Camera camera = Launch.camera(scan);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(List.of("History", "Torch", "WhiteSnap"), Launch.visibleTexts());

        // the viewfinder's timer shows the hint after 4 s of real time
        Thread.sleep(4300);
        // The extra 300 ms gives the timer room to fire, and idling runs the work it posted to the
        // main thread before the texts are read.
        Launch.idle();
        assertTrue(Launch.visibleTexts().contains(context.getString(R.string.adjust_message)));
    }

    @Test
    public void decodedCodeIsRecordedSavedAndShownWhileOtherFramesKeepScanning() throws Exception {
        Activity scan = Launch.start();

        // A new TYPE_INT_RGB image is all black, so this frame decodes to nothing and no activity
        // may start; scanning must carry on.
        Launch.feed(scan, Launch.frameOf(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)));
        assertNull(shadowOf(scan).peekNextStartedActivity());

        Launch.feed(scan, Launch.frameOf(Pictures.qrCode("Hello scanner")));
        Intent intent = shadowOf(scan).peekNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ResultContainer container = intent.getParcelableExtra("com.teltavik.scanner.result.ResultContainer");
        assertEquals("Hello scanner", container.getText());

        // Only one event exists: the blank frame recorded nothing, and the decoded frame recorded
        // its raw text along with a luminosity reading.
        List<AnalyticsEvent> events = new AnalyticsDBHelper(context).getEvents(20);
        assertEquals(1, events.size());
        assertEquals("Hello scanner", events.get(0).getRaw());
        assertTrue(events.get(0).getLuminosity() > 100);

        // Following the started intent brings up the result screen; the same result also becomes
        // the first history entry.
        Launch.follow(scan);
        assertTrue(Launch.visibleTexts().contains("Hello scanner"));
        assertEquals("Hello scanner", new HistoryManager(context).getAllHistory().get(0).getResult().getText());
    }

    @Test
    public void torchSwitchesTheFlashAndHistoryOpensTheHistory() throws Exception {
        Activity scan = Launch.start();
        View torch = scan.findViewById(R.id.torch_button);

        // Each click flips the flash mode, TORCH then OFF, read back from the camera the activity
        // currently holds.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Launch.camera(scan).getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Launch.camera(scan).getParameters().getFlashMode());

        scan.findViewById(R.id.history_button).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whiteSnapSwitchShowsItsPopupsAndRestartsTheCameraInTheNewState() throws Exception {
        Activity scan = Launch.start();
        Camera before = Launch.camera(scan);
        // no flash on this device any more: the restarted camera offers no torch
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);

        // Activating WhiteSnap reopens the camera. The old instance is released and the new one
        // reads the flash feature afresh, which hides the torch button.
        scan.findViewById(R.id.whitesnap_button).performClick();
        assertTrue(Launch.visibleTexts().contains(context.getString(R.string.whitesnap_activated)));
        assertNotSame(before, Launch.camera(scan));
        assertTrue(shadowOf(before).isReleased());
        assertEquals(View.GONE, scan.findViewById(R.id.torch_button).getVisibility());

        // frames now go to WhiteSnap too, which finds no recognition service here
        while (TQContextManager.getContext().getErrorCode() == TQContext.UninitializedError) {
            Thread.sleep(50);
        }
        Launch.feed(scan, Launch.frameOf(Pictures.blocks(1)));
        assertTrue(loggedWhiteSnapError());

        // the deactivation waits for the activation popup: 2 s, then 1 s after it hid
        scan.findViewById(R.id.whitesnap_button).performClick();
        Thread.sleep(2100);
        Launch.idle();
        Thread.sleep(1100);
        Launch.idle();
        assertTrue(Launch.visibleTexts().contains(context.getString(R.string.whitesnap_deactivated)));
        // Clearing the log first means an error from the earlier frame cannot satisfy the final
        // check, which proves frames no longer go to WhiteSnap.
        ShadowLog.clear();
        Launch.feed(scan, Launch.frameOf(Pictures.blocks(1)));
        assertFalse(loggedWhiteSnapError());
    }

    @Test
    public void previewSizeKeepsWithinWhiteSnapAndLargeFramesAreDecodedHalved() throws Exception {
        // These sizes are set up on the shadow camera before the activity opens it, so the
        // activity chooses between 1920x1080 and 1280x720.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.release();

        Activity scan = Launch.start();
        assertEquals(1920, Launch.camera(scan).getParameters().getPreviewSize().width);
        Launch.feed(scan, Launch.frameOf(Pictures.qrCode("large frame"), 1920, 1080));
        assertNotNull(shadowOf(scan).getNextStartedActivity());

        // in a halved frame each V,U pair averages the 2x2 pairs of the source, as unsigned bytes
        byte[] frame = new byte[8 * 4 * 3 / 2];
        for (int row = 0; row < 2; row++) {
            for (int pair = 0; pair < 4; pair++) {
                frame[32 + row * 8 + pair * 2] = (byte) (100 + 60 * row + 10 * pair);
                frame[32 + row * 8 + pair * 2 + 1] = (byte) (20 * row + pair);
            }
        }
        // The resizer lives in a private field of a private field, so reflection reaches it to
        // test the halving on its own.
        CameraPreviewCallback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(scan, "mCameraManager"), "mCameraPreviewCallback");
        assertArrayEquals(new byte[] {(byte) 135, 10, (byte) 155, 12},
                Arrays.copyOfRange(callback.YUVresize_by_2(frame, 8, 4), 8, 12));

        // an NV21 frame of 1920x1080 is more than WhiteSnap takes
        scan.findViewById(R.id.whitesnap_button).performClick();
        // With WhiteSnap on, the activity drops to the smaller supported size.
        assertEquals(1280, Launch.camera(scan).getParameters().getPreviewSize().width);
    }

    @Test
    public void withoutCameraTheScanScreenStillOpens() {
        // Built without Launch.start, the activity has no camera from the helpers. The screen
        // still lays out, without a Torch button.
        Activity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Launch.createSurfaces(scan.getWindow().getDecorView());
        Launch.idle();
        assertEquals(List.of("History", "WhiteSnap"), Launch.visibleTexts());
    }

    private static boolean loggedWhiteSnapError() {
        // ShadowLog keeps every entry logged in the test until it is cleared, so any earlier
        // WhiteSnap error counts here.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("WhiteSnap recognition error")) {
                return true;
            }
        }
        return false;
    }
}
