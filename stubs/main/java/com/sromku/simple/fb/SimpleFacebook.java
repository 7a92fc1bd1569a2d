/*
 * Stand-in for SimpleFacebook (com.sromku.simple.fb), a Facebook sign-in and posting library that
 * no registry serves. Nothing reaches Facebook: login signs in at once and reports onLogin;
 * publish logs the post's message under the tag "SimpleFacebook" and reports onComplete with a
 * made-up post id.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SimpleFacebook {

    private static final String TAG = "SimpleFacebook";

    private static SimpleFacebook sInstance;

    private SimpleFacebookConfiguration mConfiguration;
    private OnLoginOutListener mLoginOutListener;
    private boolean isLogin;
    private int mPostCount;

    public interface OnLoginOutListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();

        void onLogin();

        void onNotAcceptingPermissions();

        void onLogout();
    }

    public interface OnPublishListener {
        void onException(Throwable throwable);

        void onFail(String reason);

        void onThinking();

        void onComplete(String postId);
    }

    public static synchronized SimpleFacebook getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleFacebook();
        }
        return sInstance;
    }

    public void setConfiguration(SimpleFacebookConfiguration configuration) {
        mConfiguration = configuration;
    }

    public void setLogInOutListener(OnLoginOutListener listener) {
        mLoginOutListener = listener;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void login(Activity activity) {
        isLogin = true;
        Log.i(TAG, "login to app " + mConfiguration.getAppId());
        if (mLoginOutListener != null) {
            mLoginOutListener.onLogin();
        }
    }

    public void publish(Feed feed, OnPublishListener listener) {
        if (!isLogin) {
            listener.onFail("not logged in");
            return;
        }
        // Counted from 1 per instance: app id 123 gives 123_1, then 123_2.
        String postId = mConfiguration.getAppId() + '_' + (++mPostCount);
        Log.i(TAG, "publish " + postId + ": " + feed.getMessage());
        listener.onComplete(postId);
    }

    /**
     * All arguments are ignored and false is always returned, whereas the library passes the
     * result on to the Facebook session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
