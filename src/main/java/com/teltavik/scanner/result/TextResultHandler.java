/*
 * Handles plain text results, the fallback for parsed types that have no handler of their own. It
 * creates a TextResultView linked back to this handler and formats the text into the share_text
 * template.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.TextResultView;

/**
 * Handles text results that represent simple text (not URLs, etc.).
 *
 */
public final class TextResultHandler extends ResultHandler {

    private TextResultView mResultView;

    public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        // Unlike the other handlers here, this one also passes the raw Result on to the base
        // class.
        super(activity, result, rawResult);
        mResultView = new TextResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public CharSequence getDisplayContents() {
        TextParsedResult result = (TextParsedResult) getResult();
        String contents = "";
        // Null or empty text yields an empty string.
        if(result.getText() != null && !result.getText().isEmpty()){
            contents = String.format(getActivity().getResources().getString(R.string.share_text), result.getText());}
        return contents;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_text;
    }

}
