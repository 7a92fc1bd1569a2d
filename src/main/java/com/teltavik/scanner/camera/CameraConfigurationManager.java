package com.teltavik.scanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

/**
 * Reads the screen size, picks the camera's preview size and applies the camera parameters.
 */
@SuppressWarnings("deprecation")
final class CameraConfigurationManager {

	/** The largest preview frame, in bytes, that WhiteSnap accepts */
	private static final int WHITESNAP_MAX_FRAME_BYTES = 1920 * 1080;

	private final Context mContext;
	private final boolean isWhitesnap;
	private Point mScreenResolution;
	private Point mCameraResolution;

	CameraConfigurationManager(Context context, boolean isWhitesnap) {
		mContext = context;
		this.isWhitesnap = isWhitesnap;
	}

	/** Reads the screen size and picks the largest supported preview size that may be used */
	void initFromCameraParameters(Camera camera) {
		WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mScreenResolution = new Point();
		manager.getDefaultDisplay().getSize(mScreenResolution);

		Camera.Parameters parameters = camera.getParameters();
		Camera.Size best = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// An NV21 frame holds 12 bits a pixel.
			boolean allowed = !isWhitesnap || size.width * size.height * 3 / 2 <= WHITESNAP_MAX_FRAME_BYTES;
			if (allowed && (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		if (best == null) {
			best = parameters.getPreviewSize();
		}
		mCameraResolution = new Point(best.width, best.height);
	}

	/**
	 * Applies the chosen preview size and the portrait orientation; outside safe mode also a
	 * focus mode that the camera supports.
	 */
	void setDesiredCameraParameters(Camera camera, boolean safeMode) {
		Camera.Parameters parameters = camera.getParameters();
		if (!safeMode && parameters.getSupportedFocusModes() != null) {
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
		parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
		camera.setParameters(parameters);
		camera.setDisplayOrientation(90);
	}

	Point getCameraResolution() {
		return mCameraResolution;
	}

	Point getScreenResolution() {
		return mScreenResolution;
	}

	boolean getTorchState(Camera camera) {
		if (camera == null) {
			return false;
		}
		String flashMode = camera.getParameters().getFlashMode();
		return Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
	}

	void setTorch(Camera camera, boolean newSetting) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
