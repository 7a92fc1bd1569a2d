package com.teltavik.scanner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A small banner with a message and an optional progress indicator. Visibility changes are posted
 * to the UI thread, so the methods may also be called from the timer thread. The context must be
 * an Activity for those casts to succeed.
 */
public class SharingToastView extends LinearLayout {

	private static final int VISIBILITY_DELAY = 3000;
	private static final int ANIMATION_DURATION = 3000;

	TextView mMessageTV;
	ProgressBar mLoader;

	Timer mTimer;

	public SharingToastView(Context context) {
		super(context);

		mTimer = new Timer();
	}

	public SharingToastView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Each constructor creates the timer; this one is used when the view is inflated from a
		// layout.
		mTimer = new Timer();
	}

	/**
	 * Set a message to display in the toast message view. The message will be
	 * permanent
	 * 
	 * @param messageId
	 *            the resource id of the message to display
	 */
	public void setPermanentMessage(int messageId, final boolean showLoader) {

		// show() looks up the child views first, so mLoader and mMessageTV are set before the code
		// below uses them. Cancelling drops the pending hide of an earlier temporary message.
		show();
		mTimer.cancel();

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mLoader.setVisibility(showLoader ? VISIBLE : INVISIBLE);
			}
		});

		if (mMessageTV != null) {

			mMessageTV.setText(messageId);

		}

	}

	/**
	 * Set a message to display in the toast message view. The message will be
	 * permanent
	 * 
	 * @param message
	 *            the message to display
	 */
	public void setPermanentMessage(String message, final boolean showLoader) {

		show();
		mTimer.cancel();

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mLoader.setVisibility(showLoader ? VISIBLE : INVISIBLE);
			}
		});

		if (mMessageTV != null) {

			mMessageTV.setText(message);

		}

	}

	/**
	 * Set a message to display in the toast message view. The message will
	 * only
	 * be displayed for a few seconds. When it's over, the toast message view
	 * will
	 * be hidden
	 * 
	 * @param messageId
	 *            the resource id of the message to display
	 */
	public void setTemporaryMessage(int messageId, final boolean showLoader) {

		show();

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mLoader.setVisibility(showLoader ? VISIBLE : INVISIBLE);
			}
		});

		if (mMessageTV != null) {

			mMessageTV.setText(messageId);
		}

		// A cancelled Timer cannot be scheduled again, so a new one is made. Cancelling also drops
		// a pending hide from an earlier temporary message, so the new message stays for the full
		// 3000 ms.
		mTimer.cancel();
		mTimer = new Timer();

		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Runs on the timer thread; hide() posts its work to the UI thread.
				hide();
			}
		}, VISIBILITY_DELAY);

	}

	/**
	 * Set a message to display in the toast message view. The message will
	 * only
	 * be displayed for a few seconds. When it's over, the toast message view
	 * will
	 * be hidden
	 * 
	 * @param message
	 *            the message to display
	 */
	public void setTemporaryMessage(String message, final boolean showLoader) {

		show();

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mLoader.setVisibility(showLoader ? VISIBLE : INVISIBLE);
			}
		});

		if (mMessageTV != null) {

			mMessageTV.setText(message);
		}

		mTimer.cancel();
		mTimer = new Timer();

		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				hide();
			}
		}, VISIBILITY_DELAY);

	}

	/**
	 * Method called in order to hide the toast message view
	 */
	public void hide() {

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Fades from opaque to transparent over 3000 ms, then GONE removes the view from
				// the layout.
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				anim.setDuration(ANIMATION_DURATION);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

						setVisibility(VISIBLE);

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

						// Do Nothing

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						setVisibility(GONE);

					}
				});

				startAnimation(anim);
			}
		});

	}

	/**
	 * Method called in order to show the toast view
	 */
	public void show() {

		// Child views are looked up on the first show, because they are added only after the
		// constructor runs during inflation.
		if (mMessageTV == null) {

			mMessageTV = (TextView) findViewById(R.id.message);
		}

		if (mLoader == null) {

			mLoader = (ProgressBar) findViewById(R.id.progress);
		}

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Ends a running fade-out first, without its listener, so its end does not hide
				// the new message.
				if (getAnimation() != null) {
					getAnimation().setAnimationListener(null);
				}
				clearAnimation();
				setVisibility(VISIBLE);
			}
		});

	}
}
