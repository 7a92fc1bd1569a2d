/*
 * Drives the shared analytics manager against a local collector. It checks that scan events are
 * kept in the database while uploads fail, are sent as one JSON body once the collector answers,
 * and are deleted afterwards. The tests poll with short sleeps because uploads run off the test
 * thread.
 */
package com.teltavik.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.analytics.db.AnalyticsDBHelper;
import com.teltavik.scanner.result.ResultContainer;

import host.StandInServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns one shared manager, so its state outlives a single test.
     */
    private final AnalyticsManager analytics = AnalyticsManager.getInstance();
    private final AnalyticsDBHelper database = new AnalyticsDBHelper(context);
    private StandInServer collector;

    /**
     * Stops the manager and the collector after each test, so no upload from one test lands in the
     * next.
     */
    @After
    public void stop() throws Exception {
        analytics.stop();
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void eventsWaitForTheCollectorThenGoInOnePutAndAreDeletedAfterIt() throws Exception {
        // the collector is down when the first uploads run
        analytics.start(context);
        analytics.addEvent(scan("first"), 120f);
        analytics.addEvent(scan("second ✓"), 80f);
        // Half a second gives the failing uploads time to run; both events must still be stored
        // afterwards.
        Thread.sleep(500);
        assertEquals(2, database.getEvents(20).size());

        // switched off, nothing is recorded
        analytics.stop();
        analytics.addEvent(scan("ignored"), 50f);
        assertEquals(2, database.getEvents(20).size());

        // switched on again, uploads resume at once
        collector = StandInServer.start("public", "secret", new File("stubs/references"), 80);
        analytics.start(context);
        awaitPuts(1);
        JSONArray events = new JSONObject(collector.getAnalyticsBodies().get(0)).getJSONArray("events");
        assertEquals(2, events.length());
        for (int i = 0; i < 2; i++) {
            JSONObject event = events.getJSONObject(i);
            // Events arrive in the order they were added. The check-mark text shows that non-ASCII
            // data survives the round trip.
            assertEquals(new String[] { "first", "second ✓" }[i], event.getJSONObject("qrcode").getString("data"));
            assertEquals("android", event.getJSONObject("phone").getString("os"));
            assertTrue(event.getJSONObject("phone").getJSONObject("connectivity").has("network"));
            assertEquals(new double[] { 120, 80 }[i], event.getJSONObject("scan").getDouble("luminosity"), 0);
            assertTrue(event.getJSONObject("scan").getLong("timestamp") > 0);
        }
        // Deletion follows the upload, so the store is polled for up to 5 s (50 × 100 ms).
        for (int i = 0; i < 50 && !database.getEvents(20).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(database.getEvents(20).isEmpty());
    }

    @Test
    public void oneUploadTakesTwentyEventsAtMost() throws Exception {
        analytics.start(context);
        // Twenty-one events, one more than a single upload carries.
        for (int i = 0; i < 21; i++) {
            analytics.addEvent(scan("scan " + i), 100f);
        }
        collector = StandInServer.start("public", "secret", new File("stubs/references"), 80);
        // Restarting after the collector is up is what triggers the first successful upload.
        analytics.stop();
        analytics.start(context);
        awaitPuts(1);
        assertEquals(20, new JSONObject(collector.getAnalyticsBodies().get(0)).getJSONArray("events").length());
        // Waits until the twenty uploaded events are deleted, leaving only the last one added,
        // "scan 20".
        for (int i = 0; i < 50 && database.getEvents(20).size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals("scan 20", database.getEvents(20).get(0).getRaw());
    }

    /**
     * Wraps the text in a QR-code result with no raw bytes and no result points.
     */
    private static ResultContainer scan(String text) {
        return new ResultContainer(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /**
     * Polls up to 100 times, 50 ms apart, then asserts the exact count, so an extra upload also
     * fails the test.
     */
    private void awaitPuts(int count) throws InterruptedException {
        for (int i = 0; i < 100 && collector.getAnalyticsBodies().size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, collector.getAnalyticsBodies().size());
    }
}
