package com.teltavik.scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Keeps the camera focusing while it previews: where the focus mode needs explicit calls, a new
 * focus starts two seconds after each one ends.
 */
@SuppressWarnings("deprecation")
final class AutoFocusManager implements Camera.AutoFocusCallback {

	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private final Camera mCamera;
	private final boolean useAutoFocus;
	private final Handler mHandler = new Handler();
	private final Runnable mFocusTask = new Runnable() {
		@Override
		public void run() {
			focus();
		}
	};

	AutoFocusManager(Context context, Camera camera) {
		mCamera = camera;
		String focusMode = camera.getParameters().getFocusMode();
		useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
				|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		focus();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		mHandler.postDelayed(mFocusTask, AUTO_FOCUS_INTERVAL_MS);
	}

	private void focus() {
		if (useAutoFocus) {
			try {
				mCamera.autoFocus(this);
			} catch (RuntimeException e) {
				// The camera was released: focusing ends with the preview.
			}
		}
	}
}
