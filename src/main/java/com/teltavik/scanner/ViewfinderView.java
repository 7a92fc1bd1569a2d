package com.teltavik.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.google.zxing.ResultPoint;
import com.teltavik.scanner.camera.CameraManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency outside
 * it, as well as the result points and popup messages.
 * 
 */
public final class ViewfinderView extends View {

	/** A popup message waiting to be displayed, with its dismiss callback */
	private class PendingMessage {
		private final PopupMessage message;
		private final PopupMessage.OnDimissListener onDimissListener;

		public PendingMessage(PopupMessage message, PopupMessage.OnDimissListener onDimissListener) {
			this.message = message;
			this.onDimissListener = onDimissListener;
		}
	}

	/** This enum contains possible popup messages to display to the user */
	public static enum PopupMessage {
		ADJUSTEMENT(5000), WHITESNAP_ACTIVATION(2000), WHITESNAP_DEACTIVATION(2000);

		private final long mDuration;
		private View mView;

		PopupMessage(long aDuration) {
			mDuration = aDuration;
		}

		/** This interface represents the callback executed when a popup message is dismissed */
		public interface OnDimissListener {
			public void onDimiss();
		}
	}

	/** Private const */
	// Delay before the result points area is redrawn
	private static final long ANIMATION_DELAY = 80L;
	// This constant describes the opacity of the possible result points
	private static final int CURRENT_POINT_OPACITY = 0xA0;
	// This constant corresponds to the radius of the result point displayed in
	// pixel
	private static final int POINT_SIZE = 10;
	/**
	 * This is the delay in milliseconds before the adjustment popup first appears and before each
	 * re-show.
	 */
	private static final int ADJUSTEMENT_MESSAGE_DELAY = 4000;
	// Maximum number of possible result points kept before trimming
	private static final int MAX_RESULT_POINTS = 20;

	/** Private properties */
	// This unique CameraManager instance... Because the view need info relative to the framing screen
	private CameraManager cameraManager;
	// Top-left corner offset to the outer framing rect (so the frame corresponds)
	private int CORNER_DISTANCE = 4;
	private int CORNER_LENGTH = 60;
	private int CORNER_SIZE = 6;
	// Paint object used to draw the frame corners, mask and result points
	private final Paint mFrameCornersPaint;
	private final Paint mMaskPaint;
	private final Paint mResultPointPaint;
	// Indicate if or not the result point should be display
	private boolean mDrawResultPoints = false;
	// To hold a group point on the scanned image (Possible result points)
	private List<ResultPoint> possibleResultPoints;
	// Intermediary list used to switch the group reference
	private List<ResultPoint> lastPossibleResultPoints;
	// Timers used to display and hide the popups
	private Timer mShowTimer;
	private Timer mHideTimer;

	private PopupWindow mMessagePopup;
	// Enum containing the current displayed popup
	private PopupMessage mCurrentMessage = null;
	// LinkedList containing the pending popups to display
	private final LinkedList<PendingMessage> mPendingMessages = new LinkedList<PendingMessage>();
	private int mAdjustmentDismissCount = 0;

	/**
	 * Create a new {@link ViewfinderView} instance.
	 * 
	 * @param context A reference to the application or activity context.
	 * @param attrs attribute set to build the view
	 */
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMaskPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
		mFrameCornersPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFrameCornersPaint.setColor(getResources().getColor(R.color.viewfinder_corners));
		mResultPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mResultPointPaint.setColor(getResources().getColor(R.color.viewfinder_result_point));
		// The dimension resources replace the field defaults, so the initializers only matter
		// before this point.
		CORNER_DISTANCE = getResources().getDimensionPixelSize(R.dimen.viewfinder_corner_distance);
		CORNER_LENGTH = getResources().getDimensionPixelSize(R.dimen.viewfinder_corner_length);
		CORNER_SIZE = getResources().getDimensionPixelSize(R.dimen.viewfinder_corner_size);
		possibleResultPoints = new ArrayList<ResultPoint>(5);
		lastPossibleResultPoints = null;
		// These enum constants are shared statics. Each new ViewfinderView replaces their views
		// with ones inflated from its own context.
		PopupMessage.ADJUSTEMENT.mView = View.inflate(
			getContext(),
			R.layout.adjust_pop_layout,
			null
		);
		PopupMessage.WHITESNAP_ACTIVATION.mView = View.inflate(getContext(),
			R.layout.whitesnap_activate_pop_layout, null);
		PopupMessage.WHITESNAP_DEACTIVATION.mView = View.inflate(getContext(),
			R.layout.whitesnap_deactivate_pop_layout, null);
		// These timers exist from construction, so clearPopup can cancel mShowTimer before
		// drawViewfinder has run.
		mShowTimer = new Timer();
		mHideTimer = new Timer();
		mMessagePopup = new PopupWindow();
		mMessagePopup.setAnimationStyle(R.style.teltavik_fade_animation);
	}

	/**
	 * Set the unique CameraManager instance used to set this view
	 * 
	 * @param cameraManager singleton instance for this application
	 */
	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Don't do anything until the framing rect is calculated
		if (cameraManager == null || cameraManager.getFramingRect() == null) {
			return;
		}

		// First draw the mask, then the frame corners and eventually the result points
		drawMask(canvas, cameraManager.getFramingRect());
		// Corners extend CORNER_DISTANCE outward into the masked area, so they must be drawn after
		// the mask to stay visible.
		drawFrameCorners(canvas, cameraManager.getFramingRect());
		// Draw result points if the draw result points flag is true
		if (mDrawResultPoints) drawResultPoints(canvas, cameraManager.getFramingRect());
	}

	/**
	 * Draw result points on the camera frame
	 * 
	 * @param canvas Canvas to display the points on it
	 * @param aFrame Frame to display the points in it
	 */
	private void drawResultPoints(Canvas canvas, Rect aFrame) {
		// Ratios of 1 place points at the frame origin plus their own coordinates, without
		// scaling.
		final int xRatio = 1;
		final int yRatio = 1;
		List<ResultPoint> currentPossible = possibleResultPoints;
		List<ResultPoint> currentLast = lastPossibleResultPoints;
		final int frameLeft = aFrame.left;
		final int frameTop = aFrame.top;
		if (!currentPossible.isEmpty()) {
			// Swapping in a fresh list means points added from now on go to the next frame, while
			// the ones drawn here become the faded set. Each point is shown twice: once at full
			// opacity and radius, then once at half of each.
			possibleResultPoints = new ArrayList<>(5);
			lastPossibleResultPoints = currentPossible;
			mResultPointPaint.setAlpha(CURRENT_POINT_OPACITY);
			// This locks the same list object that addPossibleResultPoint locks. A caller that
			// read the old reference before the swap may still be adding to it while it is drawn.
			synchronized (currentPossible) {
				for (ResultPoint point : currentPossible)
					canvas.
							drawCircle(frameLeft + (int) (point.getX() * xRatio), frameTop + (int) (point.getY() * yRatio),
									POINT_SIZE,
									mResultPointPaint);
			}
		} else {
			// With no new points this frame, the faded set is dropped, so old points vanish after
			// one empty frame.
			lastPossibleResultPoints = null;
		}
		if (currentLast != null) {
			mResultPointPaint.setAlpha(CURRENT_POINT_OPACITY / 2);
			synchronized (currentLast) {
				float radius = POINT_SIZE / 2.0f;
				for (ResultPoint point : currentLast)
					canvas
							.drawCircle(frameLeft + (int) (point.getX() * xRatio), frameTop + (int) (point.getY() * yRatio), radius,
								mResultPointPaint);
			}
		}
		// Request another update at the animation interval, but don't repaint
		// the entire viewfinder mask.
		postInvalidateDelayed(ANIMATION_DELAY, aFrame.left - POINT_SIZE, aFrame.top - POINT_SIZE, aFrame.right + POINT_SIZE,
			aFrame.bottom + POINT_SIZE);
	}

	/**
	 * Draw the mask around the scan frame in parameter
	 * 
	 * @param aCanvas the canvas to draw
	 * @param aFrame the frame of the scan
	 */
	private void drawMask(Canvas aCanvas, Rect aFrame) {
		int width = aCanvas.getWidth();
		int height = aCanvas.getHeight();

		aCanvas.drawRect(0, 0, width, aFrame.top, mMaskPaint);
		// The +1 on the bottom and right edges keeps the frame's last row and column uncovered by
		// the mask.
		aCanvas.drawRect(0, aFrame.top, aFrame.left, aFrame.bottom + 1, mMaskPaint);
		aCanvas.drawRect(aFrame.right + 1, aFrame.top, width, aFrame.bottom + 1, mMaskPaint);
		aCanvas.drawRect(0, aFrame.bottom + 1, width, height, mMaskPaint);
	}

	/**
	 * Draw the anchor on the scan frame in parameter
	 * 
	 * @param aCanvas the canvas to draw
	 * @param aFrame the frame of the scan
	 */
	private void drawFrameCorners(Canvas aCanvas, Rect aFrame) {
		// TOP LEFT CORNER
		aCanvas.drawRect(aFrame.left - CORNER_DISTANCE, aFrame.top - CORNER_DISTANCE, aFrame.left + CORNER_LENGTH, aFrame.top
				- CORNER_DISTANCE + CORNER_SIZE, mFrameCornersPaint);
		// The vertical bar starts CORNER_SIZE below the horizontal bar's top, so the two bars do
		// not overlap. With distance 4, length 60 and size 6, the top-left horizontal bar spans x
		// from left-4 to left+60 and y from top-4 to top+2.
		aCanvas.drawRect(aFrame.left - CORNER_DISTANCE, aFrame.top - CORNER_DISTANCE + CORNER_SIZE, aFrame.left - CORNER_DISTANCE
				+ CORNER_SIZE, aFrame.top + CORNER_LENGTH, mFrameCornersPaint);
		// TOP RIGHT CORNER
		aCanvas.drawRect(aFrame.right - CORNER_LENGTH, aFrame.top - CORNER_DISTANCE, aFrame.right + CORNER_DISTANCE, aFrame.top
				- CORNER_DISTANCE + CORNER_SIZE, mFrameCornersPaint);
		aCanvas.drawRect(aFrame.right + CORNER_DISTANCE - CORNER_SIZE, aFrame.top - CORNER_DISTANCE + CORNER_SIZE, aFrame.right
				+ CORNER_DISTANCE, aFrame.top + CORNER_LENGTH, mFrameCornersPaint);
		// BOTTOM LEFT CORNER
		aCanvas.drawRect(aFrame.left - CORNER_DISTANCE, aFrame.bottom + CORNER_DISTANCE - CORNER_SIZE, aFrame.left + CORNER_LENGTH,
			aFrame.bottom + CORNER_DISTANCE, mFrameCornersPaint);
		aCanvas.drawRect(aFrame.left - CORNER_DISTANCE, aFrame.bottom - CORNER_LENGTH, aFrame.left - CORNER_DISTANCE
				+ CORNER_SIZE, aFrame.bottom + CORNER_DISTANCE - CORNER_SIZE, mFrameCornersPaint);
		// BOTTOM RIGHT CORNER
		aCanvas.drawRect(aFrame.right - CORNER_LENGTH, aFrame.bottom + CORNER_DISTANCE - CORNER_SIZE, aFrame.right
				+ CORNER_DISTANCE, aFrame.bottom + CORNER_DISTANCE, mFrameCornersPaint);
		aCanvas.drawRect(aFrame.right + CORNER_DISTANCE - CORNER_SIZE, aFrame.bottom - CORNER_LENGTH, aFrame.right
				+ CORNER_DISTANCE, aFrame.bottom + CORNER_DISTANCE - CORNER_SIZE, mFrameCornersPaint);
	}

	/**
	 * Schedule the adjustment notification to be displayed after 4 seconds, then request a redraw of the
	 * viewfinder.
	 */
	public void drawViewfinder() {
		// An earlier countdown is dropped, so only this one shows the adjustment popup.
		mShowTimer.cancel();
		mShowTimer = new Timer();
		TimerTask displayAdjustement = new TimerTask() {
			@Override
			public void run() {
				displayAdjustementMessage();
			}
		};
		mShowTimer.schedule(displayAdjustement, ADJUSTEMENT_MESSAGE_DELAY);
		invalidate();
	}

	/**
	 * Display a {@link PopupMessage} on the screen with no callback listener specified
	 * 
	 * @param aMessage to display
	 */
	public void displayMessage(PopupMessage aMessage) {
		displayMessage(aMessage, null);
	}

	/**
	 * Display a {@link PopupMessage} on the screen and execute a callback {@link PopupMessage.OnDimissListener} when
	 * the message is dimissed
	 * 
	 * @param aMessage PopupMessage to display
	 * @param aCallback OnDimissListener to execute when the PopupMessage is dismissed
	 */
	public void displayMessage(PopupMessage aMessage, PopupMessage.OnDimissListener aCallback) {
		boolean display = false;
		synchronized (mPendingMessages) {
			// mCurrentMessage acts as the busy flag, guarded by the mPendingMessages lock. Only
			// the first caller shows its popup; later ones wait in arrival order. The popup itself
			// is shown outside the lock.
			if (mCurrentMessage == null) {
				mCurrentMessage = aMessage;
				display = true;
			} else {
				mPendingMessages.addLast(new PendingMessage(aMessage, aCallback));
			}
		}
		if(display) displayPopup(aMessage, aCallback);
	}

	/** Dismiss any popup displayed on the screen */
	public void clearPopup() {
		// Only mShowTimer is cancelled, so a running dismiss task still calls its callback and
		// advances the queue. A cancelled Timer cannot schedule again, which is why each
		// scheduling site creates a new Timer.
		mShowTimer.cancel();
		mMessagePopup.dismiss();
	}

	/**
	 * Add a result point to the point cloud used to display the result points to the user
	 * 
	 * @param point result point to add to the point cloud
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		List<ResultPoint> points = possibleResultPoints;
		synchronized (points) {
			points.add(point);
			int size = points.size();
			if (size > MAX_RESULT_POINTS) {
				// trim it
				points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
			}
		}
	}

	/** Display the adjustment popup in the {@link ViewfinderView} */
	private void displayAdjustementMessage() {
		// This check and the displayMessage call are separate lock sections. A message arriving in
		// between makes the adjustment popup queue instead.
		synchronized(mPendingMessages) {
			if(mCurrentMessage != null) return;
		}
		displayMessage(PopupMessage.ADJUSTEMENT, new PopupMessage.OnDimissListener() {
			@Override
			public void onDimiss() {
				// This counts dismissals of the popup over the view's lifetime. Once it reaches 2,
				// no dismissal re-arms the timer.
				mAdjustmentDismissCount++;
				if (mAdjustmentDismissCount < 2) {
					mShowTimer.cancel();
					mShowTimer = new Timer();
					TimerTask displayAdjustement = new TimerTask() {
						@Override
						public void run() {
							displayAdjustementMessage();
						}
					};
					mShowTimer.schedule(displayAdjustement, ADJUSTEMENT_MESSAGE_DELAY);
				}
			}
		});
	}

	/**
	 * Display a {@link PopupMessage} on the screen and execute a callback {@link PopupMessage.OnDimissListener} when
	 * the message is dimissed
	 * 
	 * @param aMessage PopupMessage to display
	 * @param aCallback OnDimissListener to execute when the PopupMessage is dismissed
	 */
	public void displayPopup(final PopupMessage aMessage, final PopupMessage.OnDimissListener aCallback) {
		mMessagePopup.setContentView(aMessage.mView);
		final float density = getResources().getDisplayMetrics().density;
		// The screen width is measured in dp to pick the popup width. For example, 1080 px at
		// density 3 is 360 dp, which falls in the 330 dp bracket and gives 990 px.
		final int screenWidthDp = (int) (getContext().getResources().getDisplayMetrics().widthPixels / density);
		if (screenWidthDp < 300) {
			mMessagePopup.setWidth((int) (280 * density));
		} else if (screenWidthDp < 350) {
			mMessagePopup.setWidth((int) (300 * density));
		} else if (screenWidthDp < 500) {
			mMessagePopup.setWidth((int) (330 * density));
		} else {
			mMessagePopup.setWidth((int) (450 * density));
		}
		mMessagePopup.setHeight((int) (56 * density));

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mMessagePopup.showAtLocation(ViewfinderView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							getResources().getDimensionPixelSize(R.dimen.teltavik_adjustment_toast_y_offset));
				} catch (Exception e) {
				}
			}
		});
		// The previous popup's timer has no task left; cancelling ends its thread.
		mHideTimer.cancel();
		mHideTimer = new Timer();
		TimerTask dismissTask = new TimerTask() {
			@Override
			public void run() {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMessagePopup != null) {
							try {
								if (mMessagePopup.isShowing()) mMessagePopup.dismiss();
							} catch (IllegalStateException e) {
							} catch (IllegalArgumentException e) {
							}
						}
						// The callback runs on the UI thread before the next queued message is
						// taken, one second later.
						if (aCallback != null) {
							aCallback.onDimiss();
						}
						mHideTimer.cancel();
						mHideTimer = new Timer();
						TimerTask showNextMessage = new TimerTask() {
							@Override
							public void run() {
								PendingMessage pendingMessage = null;
								// mCurrentMessage is released only here, one second after a
								// dismissal, and only when the queue is empty. Until then,
								// displayMessage calls are queued even if the popup never
								// appeared.
								synchronized(mPendingMessages) {
									if(mPendingMessages.isEmpty()) {
										mCurrentMessage = null;
									} else {
										pendingMessage = mPendingMessages.removeFirst();
										mCurrentMessage = pendingMessage.message;
									}
								}
								if(pendingMessage != null) displayPopup(pendingMessage.message, pendingMessage.onDimissListener);
							}
						};
						mHideTimer.schedule(showNextMessage, 1000);
					}
				});
			}
		};
		// The display time comes from the enum: 5000 ms for ADJUSTEMENT and 2000 ms for the
		// others.
		mHideTimer.schedule(dismissTask, aMessage.mDuration);
	}
}
