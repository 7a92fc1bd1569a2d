/*
 * Handles SMS results by creating an SmsResultView linked back to this handler and formatting the
 * message body and first recipient number into the share_sms template.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.SmsResultView;

/**
 * Handles sms results.
 *
 */
public final class SMSResultHandler extends ResultHandler {

    private SmsResultView mResultView;

    public SMSResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new SmsResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    /**
     * Without a usable first number the result is an empty string, even when a body exists. A null
     * body becomes empty, and the template gets the body before the number.
     */
    public CharSequence getDisplayContents() {
        SMSParsedResult result = (SMSParsedResult) getResult();
        String body = result.getBody() == null ? "" : result.getBody();
        String contents = "";
        if(result.getNumbers() != null &&
                result.getNumbers().length > 0 &&
                        result.getNumbers()[0] != null &&
                        !result.getNumbers()[0].isEmpty()) {
            String number = result.getNumbers()[0];
            contents = String.format(getActivity().getResources().getString(
                    R.string.share_sms), body, number);
        }
        return contents;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_sms;
    }

}
