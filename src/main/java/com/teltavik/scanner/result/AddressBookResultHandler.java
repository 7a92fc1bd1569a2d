/*
 * Handles a contact result: the constructor creates a ContactResultView and hands it this handler,
 * and getResultView returns that view. Display text uses the first name or else the type title.
 * The sharing message tries the first name, then the first email address, then a fixed no-name
 * string.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.ContactResultView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles address book results
 *
 */
public final class AddressBookResultHandler extends ResultHandler {

    /**
     * parseDate tries these patterns in this order, compact forms before dashed ones.
     * DateFormat.parse(String) needs only a matching prefix, so a date-time string can be accepted
     * by an earlier date-only pattern and lose its time part.
     */
    private static final DateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH),
            new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH),
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH),
    };

    private ContactResultView mResultView;

    public AddressBookResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new ContactResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    /**
     * Returns the first successful parse, or null when no pattern fits, because each
     * ParseException only moves on to the next format.
     */
    private static Date parseDate(String s) {
        for (DateFormat currentFormat : DATE_FORMATS) {
            try {
                return currentFormat.parse(s);
            } catch (ParseException specNotRespected) {
                // continue
            }
        }
        return null;
    }

    /**
     * A name counts only if the array is non-null and non-empty and its first entry is non-null
     * and non-empty; otherwise the type title string is shown.
     */
    public CharSequence getDisplayContents() {
        AddressBookParsedResult result = (AddressBookParsedResult) getResult();
        String contents = "";
        if (result.getNames() != null && result.getNames().length > 0 &&
                result.getNames()[0] != null && !result.getNames()[0].isEmpty()) {
            contents = String.format(getActivity().getResources().getString(
                    R.string.share_contact_with_name), result.getNames()[0]);
        } else {
            contents = getActivity().getString(getDisplayTitle());
        }
        return contents;
    }

    /**
     * Emails use the same with-name template as names, so an address fills the slot a name would
     * take.
     */
    @Override
    public String getSharingMessage() {
        AddressBookParsedResult result = (AddressBookParsedResult) getResult();
        String message = "";
        if (result.getNames() != null && result.getNames().length > 0 &&
                result.getNames()[0] != null && !result.getNames()[0].isEmpty()) {
            message = String.format(getActivity().getResources().getString(
                    R.string.share_contact_with_name), result.getNames()[0]);
        } else if (result.getEmails() != null && result.getEmails().length > 0 &&
                result.getEmails()[0] != null && !result.getEmails()[0].isEmpty()) {
            message = String.format(getActivity().getResources().getString(
                    R.string.share_contact_with_name), result.getEmails()[0]);
        } else {
            message = getActivity().getResources().getString(R.string.share_contact_no_name);
        }
        return message;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_addressbook;
    }

}
