package com.teltavik.scanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.garvatia.ws.WhiteSnap;

import java.io.IOException;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
public class CameraManager implements Camera.ErrorCallback{

	/**
	 * Bounds, in screen pixels, for the side of the square framing rect; 1200 is 5/8 of 1920.
	 */
	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 1200; // = 5/8 * 1920
	private static final int MAX_FRAME_HEIGHT = 675; // = 5/8 * 1080

	/**
	 * Preview frames are delivered here, which we pass on to the registered handler. Make sure to
	 * clear the handler so it will only receive one message.
	 */
	private final CameraPreviewCallback mCameraPreviewCallback;
    private final CameraConfigurationManager mConfigManager;
	private final Context mContext;
	private boolean isCameraInitialized;
	private boolean isCameraPreviewing;
	private AutoFocusManager mAutoFocusManager;
	private Rect mFramingRectInPreview;
	private Rect mFramingRect;
	private Camera mCamera;
    private boolean isWhitesnap;

	public CameraManager(Context aContext, WhiteSnap whitesnap, boolean whiteSnapState) {
		mContext = aContext;
        isWhitesnap = whiteSnapState;
		mConfigManager = new CameraConfigurationManager(mContext, isWhitesnap);
		mCameraPreviewCallback = new CameraPreviewCallback(mConfigManager, whitesnap, isWhitesnap);
	}

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 *
	 * @param holder The surface object which the camera will draw preview frames into.
	 * @throws IOException Indicates the camera driver failed to open.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// An already open camera is reused; only the preview surface is set again.
		Camera theCamera = mCamera;

		if(theCamera == null) {
			theCamera = OpenCameraInterface.open();

			if(theCamera == null) {
				// Opening failed, for example because no camera is available.
				throw new IOException();
			}

			// Errors reported through this callback are ignored by onError.
			theCamera.setErrorCallback(this);

			mCamera = theCamera;
		}

		theCamera.setPreviewDisplay(holder);

		// Runs once per manager: the flag is never reset, not even by closeDriver.
		if(!isCameraInitialized) {
			isCameraInitialized = true;
			mConfigManager.initFromCameraParameters(theCamera);
		}

		Camera.Parameters cameraParameters = theCamera.getParameters();
		// Snapshot taken before the desired parameters are applied, so a failure can restore it.
		String parametersFlattened = cameraParameters == null ? null : cameraParameters.flatten();

		try {
			// On failure the snapshot is restored and the call retried with true. With no snapshot
			// nothing is retried, and a second failure is only printed, so openDriver still
			// returns normally.
			mConfigManager.setDesiredCameraParameters(theCamera, false);
		} catch(RuntimeException re) {
			// Reset:
			if(parametersFlattened != null) {
				cameraParameters = theCamera.getParameters();
				cameraParameters.unflatten(parametersFlattened);

				try {
					theCamera.setParameters(cameraParameters);
					mConfigManager.setDesiredCameraParameters(theCamera, true);
				} catch(RuntimeException re2) {
					re2.printStackTrace();
				}
			}
		}
	}

    /**
     * Return camera object
     * @return Camera instance
     */
    public Camera getCamera(){
        return mCamera;
    }

	/** Closes the camera driver if still open. */
	public synchronized void closeDriver() {
		if(mCamera != null) {
			mCamera.release();
			mCamera = null;
			isCameraPreviewing = false;
            // Clear the cached rects each time the camera is closed.
            mFramingRect = null;
            mFramingRectInPreview = null;
		}
	}

	/** @return Returns true if the camera driver has been opened. */
	public synchronized boolean isOpen() {
		return mCamera != null;
	}

	/** Asks the camera hardware to begin drawing preview frames to the screen. */
	public synchronized void startPreview() {
		Camera theCamera = mCamera;
		// Repeated calls while previewing do nothing; each real start creates a new
		// AutoFocusManager.
		if(theCamera != null && !isCameraPreviewing) {
			theCamera.startPreview();
			isCameraPreviewing = true;
			mAutoFocusManager = new AutoFocusManager(mContext, mCamera);
		}
	}

	/** Tells the camera to stop drawing preview frames. */
	public synchronized void stopPreview() {
        stopAutoFocus();

        if(mCamera != null && isCameraPreviewing) {
			mCamera.stopPreview();
			// Clears the handler so a one-shot frame arriving after the stop sends no message.
			mCameraPreviewCallback.setHandler(null, 0);
			isCameraPreviewing = false;
		}
	}

	/**
	 * Switches the torch.
	 *
	 * @param newSetting if {@code true}, light should be turned on if currently off. And vice versa.
	 */
	public synchronized void setTorch(boolean newSetting) {
		try {
			// Any exception, including one raised while the camera is closed, is swallowed and the
			// torch is left unchanged.
			boolean currentSetting = mConfigManager.getTorchState(mCamera);

			if(newSetting != currentSetting && mCamera != null) {
				// Autofocus is paused around the torch change; both calls are currently no-ops.
				stopAutoFocus();
                mConfigManager.setTorch(mCamera, newSetting);
				startAutoFocus();
			}
		} catch(Exception e) {
			// Ignore exception
		}
	}

	/** @return Returns torch state if a flashlight is enabled on this device. */
	public boolean getTorchState() {
		return mConfigManager != null && mCamera != null && mConfigManager.getTorchState(mCamera);
	}

	/**
	 * A factory method to build the appropriate LuminanceSource object based on the format of the
	 * preview buffers, as described by Camera.Parameters.
	 *
	 * @param data A preview frame.
	 * @param width The width of the image.
	 * @param height The height of the image.
	 * @return A PlanarYUVLuminanceSource instance.
	 */
	@SuppressWarnings("WeakerAccess")
	public PlanarYUVLuminanceSource buildLuminanceSource( byte[] data, int width, int height) {
		// Null until the camera is open and both resolutions are known.
		Rect rect = getFramingRectInPreview();

		if(rect == null) {
			return null;
		}

		// A large frame comes halved from CameraPreviewCallback, and the rect with it.
		int scale = mConfigManager.getCameraResolution().y / width;

		// Go ahead and assume it's YUV rather than die.
		return new PlanarYUVLuminanceSource(
				data,
				width,
				height,
				rect.left / scale,
				rect.top / scale,
				rect.width() / scale,
				rect.height() / scale,
				false
		);
	}

	/**
	 * Initialize autofocus object
	 */
	private void initializeAutoFocus() {
		mAutoFocusManager = new AutoFocusManager(mContext, mCamera);
	}

	/**
	 * Stops autofocus; currently does nothing.
	 */
	public void stopAutoFocus() {
	}

	/**
	 * Restarts autofocus; currently does nothing.
	 */
	public void startAutoFocus() {
	}

	/**
	 * Stops decoding of incoming preview frames
	 */
	public synchronized void stopDecoding() {
		mCameraPreviewCallback.setDecodingStatus(false);
	}

	/**
	 * Resumes decoding of incoming preview frames in order to be able to continue to scan
	 */
	public synchronized void startDecoding() {
		mCameraPreviewCallback.setDecodingStatus(true);
	}

	/**
	 * Asks the camera hardware to send a single preview frame.
	 * While actually the frame is decoded in preview callback.
	 *
	 * @param handler The handler to send the message to.
	 * @param message The what field of the message to be sent.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		Camera theCamera = mCamera;
		// When the camera is closed or not previewing, the request is dropped silently and no
		// message is sent.
		if(theCamera != null && isCameraPreviewing) {
			mCameraPreviewCallback.setHandler(handler, message);
			theCamera.setOneShotPreviewCallback(mCameraPreviewCallback);
		}

	}

	/**
	 * @return {@link Point} The resolution of the camera
	 */
	public Point getCameraResolution() {
		return mConfigManager.getCameraResolution();
	}

	/**
	 * Get current camera framing rect, a centered square
	 * @return framing rect
	 */
	public synchronized Rect getFramingRect() {
		// Centered square whose side is 5/8 of the screen width, clamped to 240..1200. For a
		// 1080x1920 screen the side is 675 and the rect is (202, 622, 877, 1297). It is cached
		// until closeDriver.
		Rect result = null;

		if(mFramingRect == null) {
			if(mCamera == null) {
				return result;
			}

			final Point screenResolution = mConfigManager.getScreenResolution();

			if(screenResolution == null) {
				return result;
			}

			final int width = findDesiredDimensionInRange(screenResolution.x, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
			final int height = width;

			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;

			mFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}

		result = mFramingRect;
		return result;
	}

	private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
		// Multiplies before dividing to keep integer precision: 1080 gives 675, while 300 gives
		// 187, which is raised to 240.
		int dim = 5  * resolution / 8; // Target 5/8 of each dimension

		if(dim < hardMin) {
			return hardMin;
		} else if(dim > hardMax) {
			return hardMax;
		}
		return dim;
	}

	/**
	 * Like {@link #getFramingRect} but coordinates are in terms of the preview frame,
	 * not UI / screen.
	 */
	public synchronized Rect getFramingRectInPreview() {
		Rect result = null;

		if(mFramingRectInPreview == null) {
			Rect framingRect = getFramingRect();
			if(framingRect == null) {
				return result;
			}

			Rect rect = new Rect(framingRect);
			Point cameraResolution = mConfigManager.getCameraResolution();
			Point screenResolution = mConfigManager.getScreenResolution();

			if(cameraResolution == null || screenResolution == null) {
				// Called early, before init even finished
				return result;
			}

			// The screen x axis is scaled by the camera height and the y axis by the camera width.
			// For a 1280x720 camera and a 1080x1920 screen, (202, 622, 877, 1297) becomes (134,
			// 414, 584, 864). Integer division truncates.
			rect.left = rect.left * cameraResolution.y / screenResolution.x;
			rect.right = rect.right * cameraResolution.y / screenResolution.x;
			rect.top = rect.top * cameraResolution.x / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;

			mFramingRectInPreview = rect;
		}

		result = mFramingRectInPreview;
		return result;
	}

	@SuppressWarnings("ConstantConditions")
    @Override
	public void onError(int error, Camera camera) {}
}
