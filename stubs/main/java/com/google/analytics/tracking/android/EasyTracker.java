/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android), an
 * analytics service that no registry serves. It sends nothing: the activity starts and stops it
 * is told of are logged under the tag "GAV2" as hits.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

    static final String TAG = "GAV2";

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getName());
    }
}
