/*
 * Shows a calendar event result. The handler builds its CalendarResultView at once, binds itself
 * to that view, and gives the event summary as its display text.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.CalendarResultView;

/**
 * Handles calendar event results.
 *
 */
public final class CalendarResultHandler extends ResultHandler {

    private CalendarResultView mResultView;

    public CalendarResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new CalendarResultView(activity);
        // The view is bound before any caller can get it through getResultView.
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public CharSequence getDisplayContents() {
        CalendarParsedResult result = (CalendarParsedResult) getResult();
        // The summary alone, or the type label when the event has none.
        String summary = result.getSummary();
        // An empty summary counts as missing, so "" also falls back to the type label.
        return summary == null || summary.isEmpty() ? getActivity().getString(getDisplayTitle()) : summary;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_calendar;
    }

}
