/*
 * Handles email address results by creating an EmailResultView linked back to this handler and
 * formatting the address and subject into the share_email template.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.EmailResultView;

/**
 * Handles email address results.
 *
 */
public final class EmailAddressResultHandler extends ResultHandler {

    private EmailResultView mResultView;

    public EmailAddressResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new EmailResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_email_address;
    }

    /**
     * A null address or subject becomes an empty string, because String.format would otherwise
     * print the word null. The template receives the address first, then the subject.
     */
    public CharSequence getDisplayContents() {
        EmailAddressParsedResult result = (EmailAddressParsedResult) getResult();
        String emailAddress = result.getEmailAddress() == null ? "" : result.getEmailAddress();
        String subject = result.getSubject() == null ? "" : result.getSubject();
        return String.format(getActivity().getResources().getString(
                R.string.share_email), emailAddress, subject);
    }

}
