/*
 * Handles geographic coordinate results by creating a GeolocationResultView linked back to this
 * handler and formatting the coordinates into the share_geoloc template.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.views.GeolocationResultView;

/**
 * Handles geographic coordinate results.
 *
 */
public final class GeoResultHandler extends ResultHandler {

    private GeolocationResultView mResultView;

    public GeoResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mResultView = new GeolocationResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_geo;
    }

    /**
     * String.valueOf turns latitude and longitude into strings before formatting, so the template
     * takes them as text, in that order with latitude first.
     */
    public CharSequence getDisplayContents() {
        GeoParsedResult result = (GeoParsedResult) getResult();
        return String.format(getActivity().getResources().getString(R.string.share_geoloc),
                String.valueOf(result.getLatitude()), String.valueOf(result.getLongitude()));
    }

}
