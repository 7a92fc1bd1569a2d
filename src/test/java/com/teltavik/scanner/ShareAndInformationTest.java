/*
 * Robolectric tests for the screens that show a scan result and the history. They cover the share
 * panel on the result screen, and the information page and analytics switch present on both
 * screens. Shared helpers do the setup: scan wraps a text in a ResultContainer extra, target
 * builds a ResolveInfo for the shadow package manager, and sharePanel opens the share menu and
 * returns the grid from the newest dialog. logged searches ShadowLog by tag for a message
 * fragment, which is how analytics and Facebook posting are observed.
 */
package com.teltavik.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.result.ResultContainer;

import host.Launch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareAndInformationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopAnalytics() {
        // AnalyticsManager is a singleton, so a test that switches it on or off would otherwise
        // change the next test's starting state.
        AnalyticsManager.getInstance().stop();
    }

    @Test
    public void sharePanelListsTextTargetsAndSendsTheResultOrPostsItToFacebook() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Both targets answer the same text/plain ACTION_SEND intent. The grid lists them in this
        // order, so position 0 is Mail and position 1 is Facebook.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("org.mail", "org.mail.Compose", "Mail"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("com.facebook.katana", "com.facebook.ShareActivity", "Facebook"));
        ResultActivity result = resultScreen("Hello scanner");

        GridView targets = sharePanel(result);
        assertEquals(2, targets.getCount());
        // Choosing Mail starts its compose component with the result text as EXTRA_TEXT and logs a
        // share event under the GAV2 tag.
        targets.performItemClick(null, 0, 0);
        Intent shared = shadowOf(result).getNextStartedActivity();
        assertEquals("org.mail.Compose", shared.getComponent().getClassName());
        assertEquals("Hello scanner", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("GAV2", "sendSocial Mail Share"));

        // The panel is reopened because choosing a target closed it. Facebook posts the text
        // through SimpleFacebook instead of starting an activity. The earlier
        // getNextStartedActivity already consumed the Mail intent, so null here means nothing new
        // started.
        sharePanel(result).performItemClick(null, 1, 1);
        assertTrue(logged("SimpleFacebook", ": Hello scanner"));
        assertEquals(null, shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void informationPageSlidesInOverEitherScreenAndBackSlidesItOut() {
        // The same steps run over the result screen and the history screen, since both carry the
        // information page.
        for (Intent intent : List.of(scan("info"), new Intent(context, HistoryActivity.class))) {
            SherlockActivity screen = (SherlockActivity) Launch.build(intent.getComponent().getClassName(), intent);
            CharSequence title = screen.getSupportActionBar().getTitle();
            shadowOf(screen).clickMenuItem(R.id.menu_information);
            WebView webView = (WebView) screen.findViewById(R.id.information_webview);
            String url = shadowOf(webView).getLastLoadedUrl();
            assertTrue(url, url.contains("/reader/v1/webview?origin=") && url.contains("&os=android"));
            assertEquals(View.GONE, screen.findViewById(R.id.informations).getVisibility());

            // Loading completes only when the WebView client is told the page finished; idling
            // then lets the page and its filter appear.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            Launch.idle();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.informations).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.filter).getVisibility());
            assertEquals(context.getString(R.string.title_information), screen.getSupportActionBar().getTitle());
            // the title alone reads "Information": the menu items are hidden
            assertEquals(1, Collections.frequency(Launch.visibleTexts(), context.getString(R.string.menu_information)));

            screen.onBackPressed();
            // Advancing the paused main looper by 500 ms lets the slide-out finish before
            // visibility is checked. Back is used up by closing the page, so the activity keeps
            // running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.GONE, screen.findViewById(R.id.informations).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.filter).getVisibility());
            assertEquals(title, screen.getSupportActionBar().getTitle());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void analyticsSwitchOnEitherScreenStoresGaOnAndDrivesAnalyticsAndTracking() {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(ResultActivity.class, scan("switch")).setup());
        screens.add(Robolectric.buildActivity(HistoryActivity.class).setup());
        for (ActivityController<? extends Activity> screen : screens) {
            // The switch starts checked on both screens, matching the stored ga_on default of
            // true.
            CompoundButton analyticsSwitch = (CompoundButton) screen.get().findViewById(R.id.ga_authorization);
            String name = screen.get().getClass().getName();
            assertTrue(analyticsSwitch.isChecked());

            // tracking that the screen started stops with it, and starts again only while on
            analyticsSwitch.performClick();
            // The opposite default is passed to getBoolean, so the assertion passes only if the
            // switch actually wrote false to the preferences.
            assertFalse(context.getSharedPreferences("ga_teltavik", 0).getBoolean("ga_on", true));
            assertFalse(AnalyticsManager.getInstance().isStarted());
            ShadowLog.clear();
            screen.pause().stop();
            assertTrue(logged("GAV2", "activityStop " + name));
            ShadowLog.clear();
            // While the switch is off, restarting and resuming log no activity tracking.
            screen.restart().resume();
            assertFalse(logged("GAV2", "activity"));

            analyticsSwitch.performClick();
            assertTrue(context.getSharedPreferences("ga_teltavik", 0).getBoolean("ga_on", false));
            assertTrue(AnalyticsManager.getInstance().isStarted());
            // The log was not cleared after the restart above, and it held no activity entries
            // then. So this check shows that the stop after switching on also logs nothing,
            // because tracking had not been started on the last start.
            screen.pause().stop();
            assertFalse(logged("GAV2", "activity"));
            screen.restart();
            assertTrue(logged("GAV2", "activityStart " + name));
        }
    }

    /**
     * Builds an intent for the result screen carrying the text in the ResultContainer extra that
     * the screen reads.
     */
    private static Intent scan(String text) {
        return new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("com.teltavik.scanner.result.ResultContainer", new ResultContainer(text, 1L));
    }

    private static ResultActivity resultScreen(String text) {
        return (ResultActivity) Launch.build(ResultActivity.class.getName(), scan(text));
    }

    private static GridView sharePanel(ResultActivity result) {
        shadowOf(result).clickMenuItem(R.id.menu_share);
        // The share menu shows its targets in an alert dialog, so the grid is found in the most
        // recent dialog.
        return (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_intent_list);
    }

    /**
     * Gives the shadow package manager a resolvable activity: the package name is set on both the
     * activity and its application info, and the label is what the grid shows.
     */
    private static ResolveInfo target(String packageName, String activityName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
