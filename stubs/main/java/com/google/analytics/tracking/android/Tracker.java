/*
 * Stand-in for Google Analytics v2's Tracker (see EasyTracker): hits are logged, not sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void sendSocial(String network, String action, String target) {
        Log.i(EasyTracker.TAG, "sendSocial " + network + ' ' + action + ' ' + target);
    }
}
