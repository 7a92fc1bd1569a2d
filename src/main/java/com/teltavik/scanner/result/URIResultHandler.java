/*
 * Handles URI results by creating a UriResultView linked back to this handler and building share
 * text from the URI and an optional title.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.UriResultView;

/**
 * Handles URI results.
 *
 */
public final class URIResultHandler extends ResultHandler {

    private UriResultView mResultView;

    public URIResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new UriResultView(activity);
        mResultView.setResult(this);
    }

    @Override
    public View getResultView(){
        return mResultView;
    }

    public CharSequence getDisplayContents() {
        // With a title, share_url receives the title first and the URI second. An empty title is
        // not null, so it still goes through the template.
        URIParsedResult result = (URIParsedResult) getResult();
        String contents = "";
        // Only the URI is checked; without a title the URI alone is shared. The assignment alone
        // is conditional.
        if(result.getURI() != null && !result.getURI().isEmpty())
            contents = result.getTitle() == null ? result.getURI() : String.format(getActivity().getResources().getString(
                    R.string.share_url), result.getTitle(), result.getURI());

        // Empty when the URI is null or empty.
        return contents;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_uri;
    }

}
