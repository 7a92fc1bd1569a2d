/*
 * Handles wifi setup results: the constructor keeps the activity, builds an async task executor
 * and creates a WifiResultView linked back to this handler. The view can fetch that executor
 * through getTaskExecutor, and the share text combines the network name and the password.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.common.executor.AsyncTaskExecInterface;
import com.teltavik.scanner.common.executor.AsyncTaskExecManager;
import com.teltavik.scanner.result.views.WifiResultView;

/**
 * Handles wifi setup codes.
 *
 */
public final class WifiResultHandler extends ResultHandler {
    private static final String TAG = WifiResultHandler.class.getSimpleName();
    /**
     * Same object as the activity passed to the base class.
     */
    private final Activity parent;

    private final AsyncTaskExecInterface taskExec;
    private WifiResultView mResultView;



    public WifiResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        parent = activity;
        // Each handler builds its own executor, and the view reaches it through getTaskExecutor.
        this.taskExec = new AsyncTaskExecManager().build();
        mResultView = new WifiResultView(activity);
        mResultView.setResult(this);
    }

    public View getResultView(){
        return mResultView;
    }

    public AsyncTaskExecInterface getTaskExecutor() {
        return taskExec;
    }

    /**
     * A null network name or password becomes an empty string, so the template never shows null.
     * The password goes into the share text unmasked, after the name.
     */
    public CharSequence getDisplayContents() {
        WifiParsedResult result = (WifiParsedResult) getResult();
        String ssid = result.getSsid() == null ? "" : result.getSsid();
        String password = result.getPassword() == null ? "" : result.getPassword();
        return String.format(getActivity().getResources().getString(
                R.string.share_wifi), ssid, password);
    }

    public int getDisplayTitle() {
        return R.string.teltavik_type_wifi;
    }

}
