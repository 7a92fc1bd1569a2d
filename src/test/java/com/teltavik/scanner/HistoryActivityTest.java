/*
 * Exercises the scan history screen under Robolectric: rows listed newest first, opening a scan,
 * swipe-to-delete with an undo popup, multi-select deletion in action mode, and emptying after a
 * confirmation. Each test seeds the history database, either directly or through a result screen,
 * then opens the activity. It drives the screen with synthetic touches and with clicks on views
 * found by their visible text. It then checks both the laid-out rows and a fresh read of the
 * database. Swipe deletions stay pending until the popup hides, so tests advance the main looper
 * past that delay to see them committed.
 */
package com.teltavik.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.teltavik.scanner.history.HistoryItem;
import com.teltavik.scanner.history.HistoryManager;
import com.teltavik.scanner.result.ResultContainer;
import com.teltavik.scanner.utils.StringUtils;

import host.Launch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Seeds and inspects the same history store that the activity reads.
     */
    private final HistoryManager db = new HistoryManager(RuntimeEnvironment.getApplication());

    @Test
    public void savedScansAreListedNewestFirstAndATapOpensTheScan() {
        // Opening a result screen for a scan stores it in history, which is how these two rows are
        // created.
        scan("older scan", new GregorianCalendar(2024, Calendar.MARCH, 15, 14, 30).getTimeInMillis());
        scan("newer scan", new GregorianCalendar(2024, Calendar.MARCH, 16, 9, 5).getTimeInMillis());
        ListView list = listOf(open());
        assertEquals(Arrays.asList("newer scan", "older scan"), titles(list));
        // Row 1 is the older scan. Its date line spells out the weekday, day, month and year, with
        // 12-hour time.
        assertEquals("Friday 15 March 2024 at 2:30 PM", ((TextView) list.getChildAt(1).findViewById(R.id.date)).getText().toString());

        // Tapping the row must start the result screen with that row's database id, not a copy of
        // its text.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf((Activity) list.getContext()).peekNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(idOf("older scan"), next.getLongExtra("history_id", -1));
        Activity result = Launch.follow((Activity) list.getContext());
        assertTrue(result instanceof ResultActivity);
        assertTrue(Launch.visibleTexts().contains("older scan"));
        // Opening a scan from history must not add a third entry.
        assertEquals(2, db.getAllHistory().size());
    }

    @Test
    public void aProductCodeIsTitledByItsNumber() {
        ParsedResult product = ResultParser.parseResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));
        assertEquals("4006381333931", StringUtils.getTitle(RuntimeEnvironment.getApplication(), product));
    }

    @Test
    public void swipedRowComesBackOnUndo() {
        // The longs order the entries, so "second" (2) is listed first and sits at row 0.
        db.addHistoryItem(new ResultContainer("first", 1L));
        db.addHistoryItem(new ResultContainer("second", 2L));
        ListView list = listOf(open());
        swipe(list, 0);
        assertEquals(Arrays.asList("first"), titles(list));
        assertTrue(Launch.visibleTexts().contains("second deleted"));

        find("Undo").performClick();
        Launch.idle();
        assertEquals(Arrays.asList("second", "first"), titles(list));
        assertFalse(Launch.visibleTexts().contains("second deleted"));
        // 2.1 s of looper time passes the popup's hide delay; the restored row must still be in
        // the database afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList("second", "first"), dbTitles());
    }

    @Test
    public void swipedRowIsDeletedWhenTheUndoPopupHides() {
        db.addHistoryItem(new ResultContainer("only", 1L));
        Activity activity = open();
        swipe(listOf(activity), 0);
        assertTrue(titles(listOf(activity)).isEmpty());
        assertTrue(activity.findViewById(R.id.no_items).isShown());
        // The swiped row leaves the list at once but stays stored while undo is still possible.
        assertEquals(Arrays.asList("only"), dbTitles());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(Launch.visibleTexts().contains("only deleted"));
        assertTrue(dbTitles().isEmpty());
        assertFalse(find("Empty").isEnabled());
    }

    @Test
    public void actionModeDeletesTheOneMarkedItemAndNamesIt() {
        db.addHistoryItem(new ResultContainer("keep", 1L));
        db.addHistoryItem(new ResultContainer("drop", 2L));
        ListView list = listOf(open());
        // Long-pressing row 0, the newer "drop", starts action mode with that row marked.
        longClick(list, 0);
        find("Delete").performClick();
        Launch.idle();
        assertEquals(Arrays.asList("keep"), titles(list));
        assertEquals(Arrays.asList("keep"), dbTitles());
        // A single deletion is named by its text rather than counted.
        assertTrue(Launch.visibleTexts().contains("drop deleted"));
    }

    @Test
    public void actionModeDeletesSeveralMarkedItemsAndCountsThem() {
        db.addHistoryItem(new ResultContainer("one", 1L));
        db.addHistoryItem(new ResultContainer("two", 2L));
        db.addHistoryItem(new ResultContainer("three", 3L));
        Activity activity = open();
        ListView list = listOf(activity);
        // Rows 0 and 2 are "three" and "one"; "two", between them, stays unmarked.
        longClick(list, 0);
        longClick(list, 2);
        int marked = activity.getColor(R.color.marked_for_deletion);
        assertEquals(marked, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(marked, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        // An unmarked row's background is a fully transparent ColorDrawable, colour value 0.
        assertEquals(0, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        find("Delete").performClick();
        Launch.idle();
        assertEquals(Arrays.asList("two"), titles(list));
        assertEquals(Arrays.asList("two"), dbTitles());
        assertTrue(Launch.visibleTexts().contains("2 items deleted"));
        // The action mode closes after the delete, so its Delete item is no longer shown.
        assertFalse(Launch.visibleTexts().contains("Delete"));
    }

    @Test
    public void emptyAsksFirstThenClearsListAndDatabase() {
        db.addHistoryItem(new ResultContainer("one", 1L));
        db.addHistoryItem(new ResultContainer("two", 2L));
        Activity activity = open();
        find("Empty").performClick();
        Launch.idle();
        assertTrue(Launch.visibleTexts().contains("Empty the whole history?"));
        find("Cancel").performClick();
        Launch.idle();
        assertFalse(Launch.visibleTexts().contains("Empty the whole history?"));
        assertEquals(2, titles(listOf(activity)).size());
        assertEquals(2, dbTitles().size());

        // This click on the toolbar action reopens the dialog, this time for the real
        // confirmation.
        find("Empty").performClick();
        Launch.idle();
        find("Empty").performClick(); // the dialog's positive button, on the top window
        Launch.idle();
        assertTrue(titles(listOf(activity)).isEmpty());
        assertTrue(dbTitles().isEmpty());
        assertTrue(activity.findViewById(R.id.no_items).isShown());
        assertFalse(find("Empty").isEnabled());
    }

    @Test
    public void pendingSwipeIsCommittedBeforeActionModeDeletes() {
        db.addHistoryItem(new ResultContainer("kept", 1L));
        db.addHistoryItem(new ResultContainer("marked", 2L));
        db.addHistoryItem(new ResultContainer("swiped", 3L));
        ListView list = listOf(open());
        // Once "swiped" leaves row 0, "marked" takes its place, so the long press at row 0 marks
        // it.
        swipe(list, 0);
        longClick(list, 0);
        find("Delete").performClick();
        Launch.idle();
        // The Delete also commits the pending swipe, so after the popup's delay only "kept"
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList("kept"), titles(list));
        assertEquals(Arrays.asList("kept"), dbTitles());
    }

    @Test
    public void pendingSwipeIsCommittedWhenHistoryIsEmptied() {
        db.addHistoryItem(new ResultContainer("one", 1L));
        db.addHistoryItem(new ResultContainer("two", 2L));
        ListView list = listOf(open());
        // Row 1 is "one", the older entry.
        swipe(list, 1);
        find("Empty").performClick();
        Launch.idle();
        find("Empty").performClick();
        Launch.idle();
        // Emptying removes the undo popup along with the pending swipe.
        assertFalse(Launch.visibleTexts().contains("Undo"));
        assertTrue(titles(list).isEmpty());
        assertTrue(dbTitles().isEmpty());
    }

    @Test
    public void emptyHistoryShowsNoItemsAndDisablesEmpty() {
        Activity activity = open();
        assertTrue(activity.findViewById(R.id.no_items).isShown());
        assertFalse(find("Empty").isEnabled());
    }

    private static void scan(String text, long timestamp) {
        // The extra key is the container class's full name, which is where the result screen reads
        // its scan from.
        Intent intent = new Intent().putExtra("com.teltavik.scanner.result.ResultContainer", new ResultContainer(text, timestamp));
        Launch.build(ResultActivity.class.getName(), intent);
    }

    private static Activity open() {
        Activity activity = Launch.build(HistoryActivity.class.getName(), new Intent());
        // Idling runs whatever the activity posted to the main looper while starting.
        Launch.idle();
        return activity;
    }

    private static ListView listOf(Activity activity) {
        // Idles first, so rows changed by the last action are laid out before they are read.
        Launch.idle();
        return activity.findViewById(R.id.history_list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the child views the list has laid out, that is, the rows on screen, not the
        // adapter's data.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private List<String> dbTitles() {
        List<String> titles = new ArrayList<>();
        // A new manager reads the stored rows afresh, independent of anything the activity holds.
        for (HistoryItem item : new HistoryManager(RuntimeEnvironment.getApplication()).getAllHistory()) {
            titles.add(item.getResult().getText());
        }
        return titles;
    }

    private long idOf(String text) {
        for (HistoryItem item : db.getAllHistory()) {
            if (item.getResult().getText().equals(text)) {
                return item.getId();
            }
        }
        // A missing text fails the test, with that text as the message.
        throw new AssertionError(text);
    }

    /** A finger across the row from its left edge to near its right edge */
    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // For a 480-px-wide list the finger passes through x = 5, 20, 240 and 475, 20 ms apart,
        // along the row's vertical middle.
        float[] xs = { 5, 20, list.getWidth() / 2f, list.getWidth() - 5 };
        for (int i = 0; i < xs.length; i++) {
            // The first point presses, the last one lifts, and the points in between move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, xs[i], y, 0);
            list.dispatchTouchEvent(event);
            // Events from obtain are pooled, so each one is handed back once it has been
            // dispatched.
            event.recycle();
        }
        Launch.idle();
    }

    private static void longClick(ListView list, int position) {
        // Fails unless some listener consumed the long press.
        assertTrue(list.getChildAt(position).performLongClick());
        Launch.idle();
    }

    /** @return the view showing this text on the topmost window that has one */
    private static View find(String text) {
        List<View> windows = Launch.windows();
        // Later windows are treated as higher, so a dialog or popup wins over the activity when
        // both show the same text.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + Launch.visibleTexts());
    }

    private static View find(View view, String text) {
        // Only an exact match on shown text counts; buttons match too, because they are TextViews.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The search is depth first in child order, so the first match in layout order is
        // returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
