/*
 * Shows one scan result: either a fresh ResultContainer passed in the starting Intent, which is
 * first stored through HistoryManager, or an earlier HistoryItem looked up by a "history_id" long
 * extra. onCreate picks that source, builds the result view from a ResultHandler made by
 * ResultHandlerFactory, and wires the analytics switch to the "ga_on" preference. The action bar
 * opens either an information panel loaded in a WebView or a share dialog listing plain-text
 * ACTION_SEND targets. Sharing starts the chosen activity with the handler's display contents, or,
 * for targets whose activity name contains "facebook", logs in through SimpleFacebook and
 * publishes a feed. The isInformationDisplayed flag ties the panel to the back button: back first
 * slides the panel out, and only when it is closed does it leave the activity.
 */
package com.teltavik.scanner;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.sromku.simple.fb.Feed;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.history.HistoryItem;
import com.teltavik.scanner.history.HistoryManager;
import com.teltavik.scanner.result.ResultContainer;
import com.teltavik.scanner.result.ResultHandler;
import com.teltavik.scanner.result.ResultHandlerFactory;
import com.teltavik.scanner.share.ShareIntentListAdapter;
import com.teltavik.scanner.utils.StringUtils;

import java.util.List;
import java.util.Locale;

public class ResultActivity extends SherlockActivity {

	public static final String	TAG	= ResultActivity.class.getSimpleName();

	/**
	 * Set true when the information page finishes loading and false as soon as back starts closing
	 * it; onBackPressed uses it to choose between closing the panel and leaving.
	 */
	private boolean				isInformationDisplayed	= false;
	// container for the result view
	private ViewGroup				mResultView;
	private View						mInformationView;
	private WebView					mWebView;

	private boolean					isSharing							= false;
	// whether onStart started tracking, so that onStop stops it
	private boolean					mIsTracking;

	// the currently displayed item
	private HistoryItem				mCurrentHistoryItem;
	/**
	 * Made in displayResultUI; the share dialog and publish() read its display contents, so both
	 * rely on displayResultUI having run in onCreate.
	 */
	ResultHandler						mResultHandler;

	// history component
	HistoryManager						mHistoryManager;

	/**
	 * Found inside the inflated layout before setContentView; it shows the login message while
	 * Facebook authentication runs.
	 */
	private SharingToastView					mToastView;

	private ViewGroup					mContentView;

	/**
	 * Set in onCreateOptionsMenu and null until then; both buttons are hidden while the
	 * information panel shows and restored when back closes it.
	 */
	private MenuItem					mInfoMenuBtn;
	private MenuItem					mShareMenuBtn;

	/**
	 * Shown and hidden together with the information view.
	 */
	private View						mFilter;

	/**
	 * Created lazily by shareOnFacebook the first time a Facebook target is picked;
	 * onActivityResult forwards results to it only once it exists.
	 */
	private SimpleFacebook				mSimpleFacebook;
	/**
	 * Request code for plain share intents; onActivityResult uses it to tell them apart from
	 * Facebook login results.
	 */
	public static final int			SHARING_REQUEST_CODE	= 1234;

	private SwitchButton				mGACheckbox;

	/**
	 * Only publish permission is requested; the configuration below is built from it for each
	 * activity instance and applied when SimpleFacebook is first created.
	 */
	Permissions[]				permissions				= new Permissions[] {
			Permissions.PUBLISH_ACTION															};
	SimpleFacebookConfiguration	configuration			= new SimpleFacebookConfiguration.Builder()
																						.setAppId("YOUR_FACEBOOK_APP_ID")
																						.setNamespace("YOUR_FACEBOOK_NAMESPACE")
																						.setPermissions(permissions)
																						.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated with a null parent so the root is held here and the toast can be found in it
		// before setContentView.
		mContentView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.activity_result, null);
		mToastView = (SharingToastView) mContentView.findViewById(R.id.sharing_toast);

		setContentView(mContentView);

		// The crash-report session starts before the rest of onCreate, so failures in the later
		// setup steps fall inside it.
		BugSenseHandler.initAndStartSession(ResultActivity.this, getResources().getString(R.string.bugsense_api_key));

		// construct the action bar on the go
		initializeActionBar();

		// init history component
		initializeHistoryService();

		// A fresh scan arrives as a parcelable under this key; its absence means the activity was
		// opened from history.
		ResultContainer result = getIntent().getParcelableExtra("com.teltavik.scanner.result.ResultContainer");

		if (result != null) {

			// A new scan is saved at once, so reopening it later goes through the history branch
			// instead.
			mCurrentHistoryItem = addHistoryItem(result);
		}
		else {

			// -1 is the default when no "history_id" extra was given, and it is passed to
			// getHistoryItem as is; the end of onCreate calls getResult() on the returned item
			// without a null check.
			long id = getIntent().getLongExtra("history_id", -1);
			mCurrentHistoryItem = mHistoryManager.getHistoryItem(id);
		}

		// init sharing component
		initializeSharingService();

		// These lookups come after setContentView and before displayResultUI, which adds the
		// handler's view into mResultView.
		mResultView = (ViewGroup) findViewById(R.id.result_view);
		mInformationView = findViewById(R.id.informations);

		mWebView = (WebView) findViewById(R.id.information_webview);
		mGACheckbox = (SwitchButton) findViewById(R.id.ga_authorization);
		mFilter = findViewById(R.id.filter);

		// The "ga_on" flag in the "ga_teltavik" preferences defaults to true, so analytics stays on
		// until the switch is turned off. onStart reads the same key and default, so both places
		// must keep them in step; onStop stops tracking only if onStart started it.
		final SharedPreferences gaPrefs = this.getSharedPreferences("ga_teltavik", MODE_PRIVATE);
		boolean gaPreference = gaPrefs.getBoolean("ga_on", true);

		mGACheckbox.setChecked(gaPreference);
		// Each toggle saves the value with commit() and starts or stops AnalyticsManager at once;
		// EasyTracker tracking for this activity follows the stored value only from the next
		// onStart.
		mGACheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				SharedPreferences prefs = ResultActivity.this.getSharedPreferences("ga_teltavik", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ga_on", isChecked);
				editor.commit();

				if (isChecked) {

					AnalyticsManager.getInstance().start(getApplicationContext());
				}
				else {

					AnalyticsManager.getInstance().stop();
				}
			}
		});

		// The branch follows result rather than the history item, so a fresh scan is shown from
		// the container as passed, not from the stored copy.
		if (result != null) {
			displayResultUI(result, false);
			Log.d("SCANNER", "on create " + result.getText());

		}
		else {
			displayResultUI(mCurrentHistoryItem.getResult(), false);
			Log.d("SCANNER", "on create " + mCurrentHistoryItem.getResult().getText());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {

		final SharedPreferences gaPrefs = this.getSharedPreferences("ga_teltavik", MODE_PRIVATE);
		// Remembered so onStop stops exactly what this onStart started, even if the switch changes
		// in between.
		mIsTracking = gaPrefs.getBoolean("ga_on", true);
		if (mIsTracking) {
			EasyTracker.getInstance().activityStart(this);
		}

		super.onStart();
	}

	@Override
	protected void onStop() {

		if (mIsTracking) {
			EasyTracker.getInstance().activityStop(this);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_result, menu);

		mInfoMenuBtn = menu.findItem(R.id.menu_information);
		mShareMenuBtn = menu.findItem(R.id.menu_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, known or not, is reported as handled, because result stays true.
		boolean result = true;

		switch (item.getItemId()) {

			// up navigation item
			case android.R.id.home:

				// Up navigation reuses back handling, so it also closes the information panel
				// first when it is open.
				onBackPressed();

				break;

			case R.id.menu_information:

				displayInformationUI();

				break;

			case R.id.menu_share:

				openSharingPanel();
				break;

			default:

				break;
		}

		return result;
	}

	private void displayResultUI(ResultContainer result, boolean animate) {

		this.getSupportActionBar().setTitle(R.string.title_result);

		// The factory picks the handler for this result; its view and its type drive the rest of
		// this method.
		mResultHandler = ResultHandlerFactory.makeResultHandler(this, result);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mResultView.addView(mResultHandler.getResultView(), params);

		// Looked up only after the handler's view has been added to mResultView.
		TextView type = (TextView) mResultView.findViewById(R.id.result_type);
		type.setText(StringUtils.getTypeForResult(this, mResultHandler.getType()));

	}

	@Override
	public void onBackPressed() {

		// When the panel is open, back only closes it; the flag is cleared at once, so a second
		// press during the slide-out leaves the activity.
		if (isInformationDisplayed) {

			isInformationDisplayed = false;

			Animation animation = AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_out_ltr);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Views, menu buttons and title are reset only when the slide-out ends, so the
					// panel stays visible while it animates.
					mInformationView.setVisibility(View.GONE);
					mFilter.setVisibility(View.GONE);

					mInfoMenuBtn.setVisible(true);
					mShareMenuBtn.setVisible(true);
					getSupportActionBar().setTitle(R.string.title_result);
				}
			});
			mInformationView.startAnimation(animation);
		}
		else {

			super.onBackPressed();

			// the closing transition depends on the Android version
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				// Above Honeycomb both the entering and exiting animations are set; on older
				// levels only the exit animation is.
				overridePendingTransition(R.anim.open_main, R.anim.close_next);
			}
			else {
				overridePendingTransition(0, R.anim.close_next);
			}
		}
	}

	/**
	 * Method called in order to initialize the action bar
	 */
	private void initializeActionBar() {

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Method called in order to initialize the sharing component
	 */
	private void initializeSharingService() {

	}

	/**
	 * Method called in order to open sharing panel
	 */
	private void openSharingPanel() {

		// Targets are every activity that accepts a plain-text ACTION_SEND, shown in a grid inside
		// a dialog.
		final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sendIntent, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
		builder.setInverseBackgroundForced(true);

		View infoView = getLayoutInflater().inflate(R.layout.share_intent_list_layout, null);

		GridView shareGrid = (GridView) infoView.findViewById(R.id.share_intent_list);
		final ShareIntentListAdapter shareAdapter = new ShareIntentListAdapter(ResultActivity.this, activities);
		shareGrid.setAdapter(shareAdapter);
		final AlertDialog dialog = builder.create();

		// Zero spacing lets the grid fill the dialog.
		dialog.setView(infoView, 0, 0, 0, 0);

		dialog.show();

		// The listener is attached after show(); clicks can only come once the dialog is visible.
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ResolveInfo info = (ResolveInfo) shareAdapter.getItem(position);
				PackageManager pm = getPackageManager();
				// If the package lookup fails, appInfo stays null and the label falls back to the
				// resolved activity's own label.
				ApplicationInfo appInfo = null;
				try {
					appInfo = pm.getApplicationInfo(info.activityInfo.packageName, 0);
				}
				catch (final PackageManager.NameNotFoundException e) {

				}
				// The application label is preferred, so an app with several share activities
				// shows its app name; the activity's own label is the fallback when the package
				// lookup fails.
				String applicationName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : info.loadLabel(getPackageManager()));

				// send a Google Analytics social sharing hit
				EasyTracker.getTracker().sendSocial(applicationName, "Share", "");

				// close the dialog
				dialog.dismiss();

				try {

					isSharing = true;

					// Targets are matched by activity class name, so any activity whose name
					// contains "facebook" goes through SimpleFacebook instead of an intent.
					if (info.activityInfo.name.contains("facebook")) {

						shareOnFacebook();

					}// otherwise, perform a usual intent startup
					else {

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "");
						intent.putExtra(Intent.EXTRA_TEXT, mResultHandler.getDisplayContents());
						// Started for a result with SHARING_REQUEST_CODE so onActivityResult does
						// not forward it to SimpleFacebook.
						ResultActivity.this.startActivityForResult(intent, SHARING_REQUEST_CODE);

					}

				}
				catch (android.content.ActivityNotFoundException ex) {

					// If the chosen target cannot be started, the error is only printed; the
					// dialog is already dismissed.
					ex.printStackTrace();

				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for any other request code go to SimpleFacebook so its login flow can finish,
		// but only after it has been created.
		if (requestCode != SHARING_REQUEST_CODE && mSimpleFacebook != null) {
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);

		}

		// Cleared for every result, whatever the request code.
		isSharing = false;

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Method called in order to share the content on Facebook
	 */
	private void shareOnFacebook() {

		// Created and configured once; later Facebook shares reuse the same instance and
		// configuration.
		if (mSimpleFacebook == null) {

			// Initialize the SimpleFacebook instance
			mSimpleFacebook = SimpleFacebook.getInstance(getApplicationContext());
			mSimpleFacebook.setConfiguration(configuration);

		}

		// check if we are already logged in
		if (mSimpleFacebook.isLogin()) {

			// An existing session publishes at once, without the authentication toast.
			publish();
		}
		else {

			// Without a session, login runs first and publishes from its onLogin callback.
			loginAndPublish();
		}
	}

	/**
	 * Method called in order to login the user on Facebook and then to call
	 * for
	 * the content to be shared
	 */
	private void loginAndPublish() {

		// Display the authentication message
		mToastView.setPermanentMessage(R.string.facebook_authentication, true);

		// Login listener
		final SimpleFacebook.OnLoginOutListener onLoginListener = new SimpleFacebook.OnLoginOutListener() {

			// Every failure path only hides the authentication toast; no error is shown and
			// nothing is published.
			@Override
			public void onFail(String reason) {

				if (mToastView != null) {

					mToastView.hide();
				}
			}

			@Override
			public void onException(Throwable throwable) {
				if (mToastView != null) {

					mToastView.hide();
				}
			}

			@Override
			public void onThinking() {
			}

			@Override
			public void onLogin() {

				if (mToastView != null) {

					mToastView.hide();
				}

				// Publishing follows login directly, so one tap on the Facebook target both logs
				// in and posts.
				publish();

			}

			@Override
			public void onNotAcceptingPermissions() {

				if (mToastView != null) {

					mToastView.hide();
				}
			}

			@Override
			public void onLogout() {
			}
		};

		// The listener is set before login so the login callbacks reach it.
		mSimpleFacebook.setLogInOutListener(onLoginListener);
		mSimpleFacebook.login(ResultActivity.this);
	}

	/**
	 * Method called in order to share the displayed result contents on
	 * Facebook
	 */
	private void publish() {

		// The message is the same display contents the plain-text share puts in EXTRA_TEXT.
		Feed feed = new Feed.Builder().setMessage(mResultHandler.getDisplayContents().toString()).build();

		// Every publish callback is empty, so the post's success or failure gives no feedback in
		// the UI.
		mSimpleFacebook.publish(feed, new SimpleFacebook.OnPublishListener() {

			@Override
			public void onException(Throwable throwable) {

			}

			@Override
			public void onFail(String reason) {

			}

			@Override
			public void onThinking() {

			}

			@Override
			public void onComplete(String postId) {

			}
		});
	}

	/**
	 * Method called in order to initialize the history component
	 */
	private void initializeHistoryService() {

		mHistoryManager = new HistoryManager(this);
	}

	/**
	 * Method called in order to add a result item to the history panel
	 */
	private HistoryItem addHistoryItem(ResultContainer result) {

		// Returns the stored item, which onCreate keeps as the current item.
		return mHistoryManager.addHistoryItem(result);
	}

	/**
	 * Method called in order to display information UI
	 */
	private void displayInformationUI() {

		// URL definition
		String url = " http://reader.example/reader/v1/webview?origin=result&lang=" + Locale.getDefault().getLanguage()
				+ "&os=android";

		// The panel opens only in onPageFinished, so nothing shows if the page never finishes
		// loading.
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Mirrors the reset in onBackPressed: title, panel, filter, flag and both menu
				// buttons change together so back can undo them.
				getSupportActionBar().setTitle(R.string.title_information);
				mInformationView.setVisibility(View.VISIBLE);
				mFilter.setVisibility(View.VISIBLE);
				isInformationDisplayed = true;

				mInfoMenuBtn.setVisible(false);
				mShareMenuBtn.setVisible(false);

				Animation animation = AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_in_rtl);
				mInformationView.startAnimation(animation);

				super.onPageFinished(view, url);
			}

		};

		// A new client is set on each menu tap, and each finished load runs the show steps again.
		mWebView.setWebViewClient(client);

		// launch URL load
		mWebView.loadUrl(url);

	}

}
