/*
 * Launches the result screen for one scanned text of each kind and checks what it shows and which
 * intents its buttons start, using Robolectric's record of started activities. A JDK HTTP server
 * on a free local port supplies a redirecting address, a titled page and a bare page, so the
 * address lookups run against real HTTP. Tests that wait on background work poll while idling the
 * main looper. Buttons are found by walking the visible result view, and Wi-Fi connects are
 * checked on the shadowed WifiManager.
 */
package com.teltavik.scanner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltavik.scanner.result.ResultContainer;

import host.Launch;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The contact-insert action that every "Add to contacts" button is expected to start.
     */
    private static final String INSERT = ContactsContract.Intents.Insert.ACTION;
    /**
     * A MECARD with one of each field, so every field button and every contact extra can be
     * checked.
     */
    private static final String CONTACT =
            "MECARD:N:Doe,John;TEL:+1555;EMAIL:j@d.example;ADR:1 Main St;URL:http://d.example;;";
    /**
     * A calendar event with its start and end in UTC, so the expected epoch millis do not depend
     * on the machine's time zone.
     */
    private static final String EVENT = "BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20261224T100000Z\n"
            + "DTEND:20261224T110000Z\nLOCATION:Hall\nEND:VEVENT";

    private HttpServer server;
    private String base;

    /** /start redirects (302) to /page, a page with a title; /plain has none */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base reads that port back once the server is
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/start", ex -> {
            ex.getResponseHeaders().add("Location", "/page");
            // A length of -1 sends no body, so the redirect is headers only.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/page", ex -> {
            // The title's padding and newline require the retriever to collapse whitespace to
            // "Welcome Page".
            byte[] body = "<html><head><title> Welcome\n Page </title></head><body>hi</body></html>".getBytes(UTF_8);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // A HEAD request, as the redirect follower sends, gets headers only; a GET gets the
            // whole page.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.createContext("/plain", ex -> {
            // A 200 with no body, so no title is ever found.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void showsTypeLabelAndFieldsOfEachType() {
        // Each row holds the scanned text, the expected type label, and then strings that must
        // each appear inside some visible text.
        Object[][] table = {
            {"Hello world", "Text", "Hello world"},
            {base + "/page", "Web link", base + "/page"},
            {"mailto:a@b.example?subject=Hi&body=Yo", "E-mail", "a@b.example", "Hi", "Yo"},
            {"tel:+15551234", "Phone", "+15551234"},
            {"smsto:+1555:hello", "SMS", "+1555"},
            {"geo:48.85,2.35", "Location", "48.85", "2.35"},
            {CONTACT, "Contact", "John Doe", "+1555", "j@d.example", "1 Main St", "http://d.example"},
            {EVENT, "Event", "Meet", "24 December 2026", "Hall"},
            {"WIFI:S:HomeNet;T:WPA;P:secret;;", "Wi-Fi", "HomeNet", "secret", "WPA"},
        };
        for (Object[] row : table) {
            // A fresh activity per row keeps one row's views out of the next row's check.
            ResultActivity activity = start((String) row[0]);
            TextView type = (TextView) activity.findViewById(R.id.result_type);
            // The scanned text is the failure message, naming the row that broke.
            assertEquals((String) row[0], row[1], type.getText().toString());
            List<String> texts = Launch.visibleTexts();
            for (int i = 2; i < row.length; i++) {
                String value = (String) row[i];
                assertTrue(row[0] + " shows " + value + " in " + texts,
                        texts.stream().anyMatch(t -> t.contains(value)));
            }
        }
    }

    @Test
    public void uriShowsFetchedTitleAndRedirectEndAndOpensScannedAddress() throws Exception {
        ResultActivity activity = start(base + "/start");
        List<String> texts = Launch.visibleTexts();
        // The title and the redirect end arrive from background work, so this waits up to 100 × 50
        // ms, idling the looper to apply posted updates.
        for (int i = 0; i < 100 && !(texts.contains("Welcome Page") && texts.contains(base + "/page")); i++) {
            Thread.sleep(50);
            Launch.idle();
            texts = Launch.visibleTexts();
        }
        assertTrue(texts.toString(), texts.contains("Page title") && texts.contains("Welcome Page"));
        assertTrue(texts.toString(), texts.contains(base + "/page"));
        // The fetched title also becomes part of the text the screen shares.
        assertTrue(activity.mResultHandler.getDisplayContents().toString().contains("Welcome Page"));

        assertEquals(Arrays.asList("Open in browser"), labels(activity));
        // The browser gets the scanned address, not the address its redirects end at.
        assertView(base + "/start", click(activity, "Open in browser"));
    }

    @Test
    public void uriWithoutTitleSharesTheAddressAlone() {
        ResultActivity activity = start(base + "/plain");
        String shared = activity.mResultHandler.getDisplayContents().toString();
        assertTrue(shared, shared.contains(base + "/plain"));
        // The missing title must not turn into the word null.
        assertFalse(shared, shared.contains("null"));
    }

    @Test
    public void sharingToastKeepsAMessageSetOverAPendingOrRunningHide() throws Exception {
        // The toast view lives inside the result screen, so any scan will do.
        SharingToastView toast = (SharingToastView) start("Hello world").findViewById(R.id.sharing_toast);
        toast.setTemporaryMessage("Posting", true);
        toast.setPermanentMessage("Signing in", true);
        // the temporary message's hide would run on its timer thread after 3 s
        Thread.sleep(3300);
        Launch.idle();
        // Four seconds of looper time let any posted hide and fade finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, toast.getVisibility());

        // a message set while the view fades out
        toast.hide();
        toast.setPermanentMessage("Signing in", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, toast.getVisibility());
    }

    @Test
    public void textSearchesTheWeb() {
        ResultActivity activity = start("Hello world");
        assertEquals(Arrays.asList("Search the web"), labels(activity));
        Intent search = click(activity, "Search the web");
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query extra carries the whole scanned text.
        assertEquals("Hello world", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void emailSendsMailAndAddsContact() {
        ResultActivity activity = start("mailto:a@b.example?subject=Hi&body=Yo");
        // Labels come back in screen order, so this also fixes the button order.
        assertEquals(Arrays.asList("Send e-mail", "Add to contacts"), labels(activity));
        assertMail("a@b.example", "Hi", "Yo", click(activity, "Send e-mail"));
        Intent add = click(activity, "Add to contacts");
        assertInsert(add);
        assertEquals("a@b.example", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void phoneAddsContactAndDialsThenCloses() {
        ResultActivity activity = start("tel:+15551234");
        assertEquals(Arrays.asList("Call", "Add to contacts"), labels(activity));
        Intent add = click(activity, "Add to contacts");
        assertInsert(add);
        assertEquals("+15551234", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // Adding a contact keeps the screen open, while the dial below finishes it.
        assertFalse(activity.isFinishing());
        assertDial("+15551234", click(activity, "Call"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCallsAndSendsSmsAndMms() {
        ResultActivity activity = start("smsto:+1555:hello");
        // "Numbers" is a field-title button, and it dials just like a call.
        assertEquals(Arrays.asList("Numbers", "Send SMS", "Send MMS"), labels(activity));
        assertDial("+1555", click(activity, "Numbers"));
        Intent sms = click(activity, "Send SMS");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+1555"), sms.getData());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        Intent mms = click(activity, "Send MMS");
        assertEquals(Intent.ACTION_SENDTO, mms.getAction());
        assertEquals(Uri.parse("mmsto:+1555"), mms.getData());
        assertEquals("hello", mms.getStringExtra("sms_body"));
        assertNull(mms.getStringExtra("subject"));
    }

    @Test
    public void geoShowsMapAndDirections() {
        ResultActivity activity = start("geo:48.85,2.35");
        assertEquals(Arrays.asList("Show on map", "Directions"), labels(activity));
        assertView("geo:48.85,2.35", click(activity, "Show on map"));
        // Directions use a navigation URI built from the same coordinates.
        assertView("google.navigation:q=48.85,2.35", click(activity, "Directions"));
    }

    @Test
    public void contactButtonsAndFieldButtons() {
        ResultActivity activity = start(CONTACT);
        // Field-title buttons come before the action buttons in screen order.
        assertEquals(Arrays.asList("Address", "Phones", "E-mails", "Web sites",
                "Add to contacts", "Call", "Show on map", "Send e-mail"), labels(activity));
        // The map query is the address with the name in parentheses, URI-encoded.
        String map = "geo:0,0?q=" + Uri.encode("1 Main St (John Doe)");
        // A field button and its matching action button must start the same intent.
        for (String label : new String[] {"Address", "Show on map"}) {
            assertView(map, click(activity, label));
        }
        for (String label : new String[] {"Phones", "Call"}) {
            assertDial("+1555", click(activity, label));
        }
        for (String label : new String[] {"E-mails", "Send e-mail"}) {
            assertMail("j@d.example", null, null, click(activity, label));
        }
        assertView("http://d.example", click(activity, "Web sites"));

        Intent add = click(activity, "Add to contacts");
        assertInsert(add);
        assertEquals("John Doe", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1555", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("j@d.example", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("1 Main St", add.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        assertEquals("http://d.example", add.getStringExtra(ContactsContract.Intents.Insert.NOTES));
    }

    @Test
    public void calendarAddsEvent() {
        ResultActivity activity = start(EVENT);
        assertEquals(Arrays.asList("Add to calendar"), labels(activity));
        Intent event = click(activity, "Add to calendar");
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(Instant.parse("2026-12-24T10:00:00Z").toEpochMilli(), event.getLongExtra("beginTime", 0));
        assertEquals(Instant.parse("2026-12-24T11:00:00Z").toEpochMilli(), event.getLongExtra("endTime", 0));
        // allDay defaults to true here, so a missing extra would fail the check.
        assertFalse(event.getBooleanExtra("allDay", true));
        assertEquals("Meet", event.getStringExtra("title"));
        assertEquals("Hall", event.getStringExtra("eventLocation"));
    }

    @Test
    public void connectWithWifiOffTurnsItOnAndAddsWpaNetwork() throws Exception {
        ResultActivity activity = start("WIFI:S:HomeNet;T:WPA;P:secret;;");
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off after the screen starts, so the connect task must turn it back on.
        wifi.setWifiEnabled(false);
        assertEquals(Arrays.asList("Connect"), labels(activity));
        // Connect starts no activity; it runs the configuration task in the background.
        assertNull(click(activity, "Connect"));
        WifiConfiguration config = awaitNetwork(wifi, "\"HomeNet\"");
        assertTrue(wifi.isWifiEnabled());
        // "secret" is not 64 hex digits, so it is stored quoted, as a passphrase.
        assertEquals("\"secret\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void connectWithWifiOnAddsWepAndOpenNetworks() throws Exception {
        ResultActivity wep = start("WIFI:S:Cafe;T:WEP;P:0123456789;;");
        click(wep, "Connect");
        WifiConfiguration config = awaitNetwork((WifiManager) wep.getSystemService(Context.WIFI_SERVICE), "\"Cafe\"");
        // Ten hex digits form a WEP key, which is stored unquoted.
        assertEquals("0123456789", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        ResultActivity open = start("WIFI:S:Park;T:nopass;;");
        click(open, "Connect");
        config = awaitNetwork((WifiManager) open.getSystemService(Context.WIFI_SERVICE), "\"Park\"");
        // "nopass" falls to the open-network case: no key management and no keys.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(config.preSharedKey);
        assertNull(config.wepKeys[0]);
    }

    private static ResultActivity start(String text) {
        Intent intent = new Intent().putExtra("com.teltavik.scanner.result.ResultContainer",
                new ResultContainer(text, System.currentTimeMillis()));
        return (ResultActivity) Launch.build(ResultActivity.class.getName(), intent);
    }

    /** @return the network of that SSID once the connect task has added, enabled and saved it */
    private static WifiConfiguration awaitNetwork(WifiManager wifi, String ssid) throws InterruptedException {
        // The shadow reports whether a network is enabled and whether the configuration was saved.
        ShadowWifiManager shadow = shadowOf(wifi);
        // Up to 100 rounds, 50 ms apart, idling each time so that work posted by the task can run.
        for (int i = 0; i < 100; i++) {
            Launch.idle();
            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                // All three conditions must hold, matching the task's order: add, enable, then
                // save.
                if (ssid.equals(config.SSID) && shadow.isNetworkEnabled(config.networkId) && shadow.wasConfigurationSaved()) {
                    return config;
                }
            }
            Thread.sleep(50);
        }
        // The message lists what was configured, to show which condition failed.
        throw new AssertionError(ssid + " not added and enabled: " + wifi.getConfiguredNetworks());
    }

    /** Action buttons by text, field-title buttons by their title, in screen order */
    private static Map<String, View> buttons(ResultActivity activity) {
        // Insertion order is screen order. A repeated label keeps its first position but maps to
        // the later view.
        Map<String, View> found = new LinkedHashMap<>();
        collect(activity.findViewById(R.id.result_view), found);
        return found;
    }

    private static void collect(View view, Map<String, View> found) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ImageButton) {
            // An icon button is named by the text of its parent's first child, which is the
            // field's title.
            found.put(((TextView) ((ViewGroup) view.getParent()).getChildAt(0)).getText().toString(), view);
        } else if (view instanceof Button) {
            found.put(((Button) view).getText().toString(), view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static List<String> labels(ResultActivity activity) {
        return Arrays.asList(buttons(activity).keySet().toArray(new String[0]));
    }

    private static Intent click(ResultActivity activity, String label) {
        // A missing label fails with a NullPointerException; otherwise performClick must report
        // that a listener ran.
        assertTrue(buttons(activity).get(label).performClick());
        Launch.idle();
        // getNextStartedActivity consumes the recorded intent and returns null when the click
        // started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Uri equality compares the whole string form, so the URI must match exactly.
        assertEquals(Uri.parse(uri), intent.getData());
    }

    private static void assertDial(String number, Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:" + number), intent.getData());
    }

    private static void assertMail(String to, String subject, String body, Intent intent) {
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        // Recipients go in an array extra; subject and body are null when none was scanned.
        assertArrayEquals(new String[] {to}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertInsert(Intent intent) {
        assertEquals(INSERT, intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, intent.getType());
    }
}
