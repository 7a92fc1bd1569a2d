/*
 * Runs the scanner screen. Each camera start builds a new CameraManager and opens it once the
 * preview surface exists. The manager is then asked for one preview frame at a time, delivered as
 * a DECODE message to mDecodeHandler. Each frame is rotated to portrait, averaged for luminance
 * and given to the ZXing reader. A miss asks for the next frame; a hit opens ResultActivity and
 * ends the chain until onResume restarts the camera. WhiteSnap recognitions open the same screen,
 * and pausing or toggling WhiteSnap closes the camera and drops queued frames.
 */
package com.teltavik.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bugsense.trace.BugSenseHandler;
import com.garvatia.ws.WhiteSnap;
import com.garvatia.ws.datamodel.TQContent;
import com.garvatia.ws.datamodel.TQError;
import com.garvatia.ws.datamodel.TQOptions;
import com.garvatia.ws.listener.TQStreamListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.camera.CameraManager;
import com.teltavik.scanner.result.ResultContainer;
import com.teltavik.scanner.utils.DeviceUtils;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scan screen: the camera preview under the viewfinder. Preview frames are decoded with ZXing
 * and, with WhiteSnap on, also sent for image recognition; a hit of either opens the result screen.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, TQStreamListener {

	private static final String TAG = ScanActivity.class.getSimpleName();

	private static final int DECODE = 1;

	private CameraManager mCameraManager;
	private ViewfinderView mViewfinderView;
	private SurfaceHolder mSurfaceHolder;
	private boolean hasSurface = false;
	private View mTorchButton;
	private WhiteSnap mWhiteSnap;
	private boolean isWhiteSnapOn = false;
	// whether onStart started tracking, so that onStop stops it
	private boolean mIsTracking;
	// mean luminance of the latest frame, recorded with the next result
	private float mLuminosity;
	private final MultiFormatReader mReader = new MultiFormatReader();

	/**
	 * Built without a Looper argument in a field initializer, so it uses the main thread's looper
	 * and decode runs there. The message's arg1 and arg2 are read as the frame's width and height.
	 */
	private final Handler mDecodeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		BugSenseHandler.initAndStartSession(this, getResources().getString(R.string.bugsense_api_key));

		// Analytics start unless the stored "ga_on" flag is false; a missing flag counts as on.
		if (getSharedPreferences("ga_teltavik", MODE_PRIVATE).getBoolean("ga_on", true)) {
			AnalyticsManager.getInstance().start(getApplicationContext());
		}

		mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		mSurfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();

		// Result points found while decoding are drawn by the viewfinder.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				mViewfinderView.addPossibleResultPoint(point);
			}
		});
		// Hints are set once here, and decodeWithState reuses them for every frame.
		mReader.setHints(hints);

		mWhiteSnap = new WhiteSnap(new TQOptions(), getString(R.string.whitesnap_public_key),
				getString(R.string.whitesnap_secret_key), this);
		mWhiteSnap.addTQImageStreamListener(this);

		findViewById(R.id.history_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScanActivity.this, HistoryActivity.class));
				overridePendingTransition(R.anim.open_next, R.anim.close_main);
			}
		});

		mTorchButton = findViewById(R.id.torch_button);
		mTorchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraManager.setTorch(!mCameraManager.getTorchState());
			}
		});

		findViewById(R.id.whitesnap_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isWhiteSnapOn = !isWhiteSnapOn;
				// The camera manager takes the WhiteSnap state when it is made: the camera
				// restarts with a new one, and the viewfinder's hint countdown with it.
				mViewfinderView.clearPopup();
				// stopCamera must come before startCamera, which overwrites mCameraManager.
				// Otherwise the old camera would stay open with nothing left to close it.
				stopCamera();
				startCamera();
				mViewfinderView.displayMessage(isWhiteSnapOn ? ViewfinderView.PopupMessage.WHITESNAP_ACTIVATION
						: ViewfinderView.PopupMessage.WHITESNAP_DEACTIVATION);
			}
		});
	}

	@Override
	protected void onStart() {
		mIsTracking = getSharedPreferences("ga_teltavik", MODE_PRIVATE).getBoolean("ga_on", true);
		if (mIsTracking) {
			EasyTracker.getInstance().activityStart(this);
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera opens after WhiteSnap resumes, and onPause undoes both in the opposite order.
		mWhiteSnap.onResume();
		startCamera();
	}

	@Override
	protected void onPause() {
		mViewfinderView.clearPopup();
		mWhiteSnap.onPause();
		stopCamera();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mIsTracking) {
			EasyTracker.getInstance().activityStop(this);
		}
		super.onStop();
	}

	private void startCamera() {
		mCameraManager = new CameraManager(getApplication(), mWhiteSnap, isWhiteSnapOn);
		mViewfinderView.setCameraManager(mCameraManager);
		// With a live surface the camera opens now; otherwise surfaceCreated opens it once the
		// holder reports the surface.
		if (hasSurface) {
			initCamera();
		} else {
			mSurfaceHolder.addCallback(this);
		}
	}

	private void stopCamera() {
		// Dropping queued frames keeps decode from running against a closed camera and asking it
		// for more frames.
		mDecodeHandler.removeMessages(DECODE);
		mCameraManager.stopPreview();
		mCameraManager.closeDriver();
	}

	private void initCamera() {
		try {
			mCameraManager.openDriver(mSurfaceHolder);
		} catch (IOException e) {
			Log.w(TAG, "No camera to open", e);
			// Without a camera no preview starts and no frame is requested, so nothing is decoded
			// until the camera restarts.
			return;
		}
		mCameraManager.startPreview();
		mViewfinderView.drawViewfinder();
		mTorchButton.setVisibility(DeviceUtils.hasFlash(this, mCameraManager.getCamera()) ? View.VISIBLE : View.GONE);
		// Each request yields one frame; decode asks for the next one only on a miss.
		mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
	}

	/**
	 * Decodes a preview frame turned to portrait, as the framing rect in preview is; without a
	 * code, asks for the next frame.
	 */
	private void decode(byte[] data, int width, int height) {
		long luminance = 0;
		// The loop turns the frame 90° clockwise into a height-wide, width-tall image. With width
		// 4 and height 3, pixel x=1, y=0 lands at 1*3+3-1-0 = 5, which is row 1, column 2. Only
		// the first width*height bytes, the luminance plane, are read.
		byte[] portrait = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				luminance += data[y * width + x] & 0xFF;
				portrait[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		// The mean runs from 0 to 255; a 2x2 frame of 10, 20, 30 and 40 gives 25.
		mLuminosity = (float) luminance / (width * height);

		// Width and height are swapped to match the rotated image.
		PlanarYUVLuminanceSource source = mCameraManager.buildLuminanceSource(portrait, height, width);
		Result result = null;
		if (source != null) {
			try {
				result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				// reset clears the state that decodeWithState keeps, so each frame starts fresh
				// whether or not a code was found.
				mReader.reset();
			}
		}
		if (result != null) {
			showResult(new ResultContainer(result));
		} else {
			mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
		}
	}

	private void showResult(ResultContainer container) {
		// The luminosity recorded is the latest decoded frame's, also for a WhiteSnap hit.
		AnalyticsManager.getInstance().addEvent(container, mLuminosity);
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("com.teltavik.scanner.result.ResultContainer", container);
		startActivity(intent);
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
	}

	@Override
	public void onStreamRecognition(TQContent content) {
		showResult(new ResultContainer(content));
	}

	@Override
	public void onStreamRecognitionError(TQError error) {
		Log.w(TAG, "WhiteSnap recognition error " + error);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a second surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next startCamera waits for a new surface instead of opening against a
		// gone one.
		hasSurface = false;
	}
}
