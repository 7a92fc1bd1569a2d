package com.teltavik.scanner.camera;

import android.hardware.Camera;

/**
 * Opens the device's back-facing camera.
 */
public final class OpenCameraInterface {

	private OpenCameraInterface() {
	}

	/**
	 * @return the opened back-facing camera, or null where the device has none
	 */
	public static Camera open() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
			Camera.getCameraInfo(index, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(index);
			}
		}
		return null;
	}
}
