package com.teltavik.scanner.analytics;

import android.content.Context;

import com.teltavik.scanner.analytics.db.AnalyticsDBHelper;
import com.teltavik.scanner.analytics.entities.AnalyticsEvent;
import com.teltavik.scanner.analytics.entities.AnalyticsMessage;
import com.teltavik.scanner.result.ResultContainer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * 
 * Run analytics in background.
 * 
 * Send up to {@value AnalyticsConfig#ANALYTICS_EVENT_NBR_BY_REQUEST} results
 * every {@value AnalyticsConfig#ANALYTICS_REQUEST_DELAY} ms.
 * 
 */
public class AnalyticsManager {

	private static AnalyticsManager sInstance = null;

	private Context mApplicationContext;
	private AnalyticsDBHelper mAnalyticsDB;
	private boolean mIsStarted = false;

	private AnalyticsManager() {
	}

	/**
	 * Created on the first call. Later calls return the same instance.
	 */
	public static AnalyticsManager getInstance() {

		if (sInstance == null) {
			sInstance = new AnalyticsManager();
		}

		return sInstance;

	}

	public void start(Context aApplicationContext) {

		if (aApplicationContext != null) {
			// Only the application context is kept, so the manager never holds on to an Activity.
			mApplicationContext = aApplicationContext.getApplicationContext();

			mAnalyticsDB = new AnalyticsDBHelper(aApplicationContext);

			// Start thread in the background.
			try {
				// The thread object is kept until stop(). Any exception from starting it is
				// ignored, and mIsStarted is still set below.
				if (mRequestsThread == null) {
					mRequestsThread = new AnalyticsRequestThread();
				}
				mRequestsThread.start();
			} catch (Exception e) {

			}

			// This is set even if the thread failed to start. addEvent then keeps storing rows
			// that nothing uploads.
			mIsStarted = true;
		}
	}

	public void stop() {

		if (isStarted()) {
			try {
				// interrupt() cancels the upload Timer; start() then makes a new thread.
				mRequestsThread.interrupt();
				mRequestsThread = null;
			} catch (Exception e) {

			}
		}

		// Cleared in every case, so addEvent stops recording from here on.
		mIsStarted = false;
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * 
	 * Add an event in DB (will be sent in background thread later)
	 * 
	 * @param rawResult the scan result to record
	 * @param aLuminosity the luminosity measured during the scan
	 */
	public void addEvent(ResultContainer rawResult, float aLuminosity) {

		// Events passed before start() or after stop() are dropped without notice.
		if (mIsStarted && mApplicationContext != null) {

			AnalyticsEvent event = new AnalyticsEvent(mApplicationContext, rawResult, aLuminosity);
			mAnalyticsDB.addResult(event);

		}

	}

	private AnalyticsRequestThread mRequestsThread = null;

	/**
	 * run() only schedules the Timer and then returns. The uploads run on the Timer's own thread.
	 */
	private class AnalyticsRequestThread extends Thread {

		private Timer mRequestTimer = null;
		private AnalyticsMessage mAnalyticsMessage = null;

		@Override
		public void run() {
			super.run();

			if (mRequestTimer == null) {
				mRequestTimer = new Timer();
			}

			mRequestTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					// Acts as a busy flag. It is reset to null at the end of every tick, including
					// after an exception.
					if (mAnalyticsMessage == null) {

						mAnalyticsMessage = new AnalyticsMessage();

						try {
							List<AnalyticsEvent> evList = mAnalyticsDB.getEvents(AnalyticsConfig.ANALYTICS_EVENT_NBR_BY_REQUEST);
							if (evList != null && evList.size() > 0) {

								mAnalyticsMessage.setEvents(evList);

								HttpClient client = new DefaultHttpClient();
								// The connection and the wait for the answer each time out after 10000 ms.
								HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
								HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

								HttpPut put = new HttpPut(AnalyticsConfig.ANALYTICS_REQUEST_URL);

								JSONObject json = new JSONObject();
								// The request body is {"events": <message JSON>}.
								json.put("events", mAnalyticsMessage.getJSON());

								StringEntity se = new StringEntity(json.toString(), "UTF-8");
								se.setContentType(new BasicHeader("Content-Type", "application/json"));
								put.setEntity(se);

								HttpResponse response = client.execute(put);

								// Rows are deleted only on status 200. Any other status, or an
								// exception, leaves them stored, so they are read and sent again
								// on the next tick.
								if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

									response.getEntity().getContent();

									// TODO : retcupérer le status de la réponse ?
									mAnalyticsDB.deleteEvents(evList);
								}
								client.getConnectionManager().shutdown();

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						mAnalyticsMessage = null;
					}

				}
			}, 0, AnalyticsConfig.ANALYTICS_REQUEST_DELAY);

		}

		@Override
		public void interrupt() {

			// Cancelling the Timer stops all later uploads.
			mRequestTimer.cancel();

			super.interrupt();
		}

	}
}
