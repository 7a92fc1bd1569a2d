/*
 * Handles telephone results by creating a PhoneResultView linked back to this handler and
 * formatting the number into the share_phone template.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.PhoneResultView;

/**
 * Handles telephone number results.
 *
 */
public final class TelResultHandler extends ResultHandler {

    private PhoneResultView mResultView;

    public TelResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new PhoneResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public CharSequence getDisplayContents() {
        TelParsedResult result = (TelParsedResult) getResult();
        String contents = "";
        // Only the assignment is conditional: a null or empty number leaves the empty string, so
        // nothing is formatted.
        if(result.getNumber() != null && !result.getNumber().isEmpty())
        contents = String.format(getActivity().getResources().getString(
                R.string.share_phone), result.getNumber());
        return contents;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_tel;
    }

}
