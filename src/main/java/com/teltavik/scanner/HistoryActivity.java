/*
 * Shows the saved scan history as a list, where a row can be opened, swiped away with undo, marked
 * for batch deletion, or the whole history cleared; the screen can also show an information page
 * in a WebView and has a switch that turns analytics on or off. onCreate builds the action bar,
 * the list, the swipe helper and the undo popup before any other callback uses them. A swiped row
 * leaves the adapter at once but leaves the database only when the swipe helper discards its undo,
 * so opening a row, batch delete, clear-all and onStop commit it first. The analytics choice is
 * the "ga_on" flag in the "ga_teltavik" preferences and defaults to true.
 */
package com.teltavik.scanner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.teltavik.scanner.analytics.AnalyticsManager;
import com.teltavik.scanner.history.HistoryItem;
import com.teltavik.scanner.history.HistoryListAdapter;
import com.teltavik.scanner.history.HistoryManager;
import com.teltavik.scanner.result.ResultHandler;
import com.teltavik.scanner.utils.StringUtils;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the list's click and long-click listener in initializeHistoryService.
 */
public class HistoryActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Set to true only in onPageFinished, once the information page is on screen; onBackPressed
	 * reads it to slide the page out instead of leaving.
	 */
	private boolean isInformationDisplayed = false;
	HistoryManager mHistoryManager;
	private HistoryItem mCurrentHistoryItem;
	/**
	 * Non-null while the multi-select delete mode is open, so that further long clicks toggle
	 * marks rather than open a second mode; onDestroyActionMode sets it back to null.
	 */
	private DeleteActionMode mDeleteActionMode = null;
	/**
	 * Items loaded from the history manager; the batch delete reads their marks and then replaces
	 * this list with a fresh database read.
	 */
	private List<HistoryItem> mHistoryItems;
	private HistoryListAdapter mAdapter;
	private ListView mHistoryLV;
	/**
	 * Assigned in onCreateOptionsMenu, so they are still null while onCreate runs;
	 * initializeHistoryService checks mEmptyMenuBtn for that reason.
	 */
	private MenuItem mInfoMenuBtn, mEmptyMenuBtn;
	private View mInformationView;
	private WebView mWebView;
	private View mFilter;
	private SwitchButton mGACheckbox;
	private PopupWindow mUndoPopup;
	private TextView mDeletionText;
	/**
	 * Holds the task that hides the undo popup; a cancelled java.util.Timer cannot schedule again,
	 * so displayDeletionPopup creates a new one each time.
	 */
	private Timer mDeletionPopupTimer;
	private boolean mIsTracking;
	ResultHandler mResultHandler;
	/**
	 * Screen density read by displayDeletionPopup to turn dp sizes into pixels, both there and in
	 * its show runnable.
	 */
	private float mDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);		
		// Initialize Bugsense
		BugSenseHandler.initAndStartSession(this, getResources().getString(R.string.bugsense_api_key));
		// Initialize Action Bar
		initializeActionBar();
		// Initialize history service & view
		initializeHistoryService();
		// Initialise Web info View
		mInformationView = findViewById(R.id.informations);
		mWebView = (WebView) findViewById(R.id.information_webview);
		mGACheckbox = (SwitchButton) findViewById(R.id.ga_authorization);
		mFilter = findViewById(R.id.filter);
		SharedPreferences settings = getSharedPreferences("ga_teltavik",
				MODE_PRIVATE);
		boolean gaActive = settings.getBoolean("ga_on", true);
		// The saved state is applied before the listener is attached, so restoring it neither
		// writes the preference back nor starts or stops analytics.
		mGACheckbox.setChecked(gaActive);
		mGACheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences settings = getSharedPreferences(
								"ga_teltavik", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("ga_on", isChecked);
						// commit writes synchronously, so a following onStart or onResume reads
						// the new value.
						editor.commit();
						// Only AnalyticsManager follows the switch at once; EasyTracker activity
						// tracking picks up the new value at the next onStart.
						if (isChecked) {
							// ga start
							AnalyticsManager.getInstance().start(
									getApplicationContext());
						} else {
							// ga stop
							AnalyticsManager.getInstance().stop();
							
						}
					}
				});
	}

	@Override
	protected void onStart() {
		// Track activity on google analytics
		SharedPreferences settings = getSharedPreferences("ga_teltavik",
				MODE_PRIVATE);
		// Tracking starts only while the preference is on. onStop stops it only if it started
		// here, even when the switch changed in between.
		mIsTracking = settings.getBoolean("ga_on", true);
		if (mIsTracking) {
			EasyTracker.getInstance().activityStart(this);
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("ga_teltavik",
				MODE_PRIVATE);
		boolean gaActive = settings.getBoolean("ga_on", true);
		// The listener is attached by now, so if the stored value differs from the switch,
		// setChecked fires it, which stores the same value and starts or stops analytics to match.
		mGACheckbox.setChecked(gaActive);
	}

	@Override
	protected void onStop() {
		if (mIsTracking) {
			EasyTracker.getInstance().activityStop(this);
		}
		// Commits a pending swipe so its row is deleted from the database before the screen goes
		// away, and cancels the popup's dismiss task.
		mSwipeList.discardUndo();
		mDeletionPopupTimer.cancel();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The popup's dismiss task may have been cancelled in onStop, so it is closed here.
		mUndoPopup.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_history, menu);
		this.mInfoMenuBtn = menu.findItem(R.id.menu_information);
		this.mEmptyMenuBtn = menu.findItem(R.id.menu_empty);
		// enabling empty button is conditioned on having items in history
		if (mHistoryItems != null && mHistoryItems.size() == 0) {
			mEmptyMenuBtn.setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_information:
			// on affiche la vue d'information via un webview
			displayInformationUI();
			break;
		case R.id.menu_empty:
			emptyHistory();
			break;
		default:
			break;
		}
		// handled never changes, so every item, including ids not listed, is reported as consumed.
		return handled;
	}

	@Override
	/** When result clicked open Result Activity */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// First retrieve the history item I clicked on
		mCurrentHistoryItem = (HistoryItem) mAdapter.getItem(position);
		// Discard pending undo of a swiped item
		onHistoryItemSelected(mCurrentHistoryItem);
		// Both branches open ResultActivity with the row's id under "history_id"; they differ only
		// in the exit animation, close_main above Honeycomb and none (0) otherwise.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			final Intent intent = new Intent(this, ResultActivity.class);
			intent.putExtra("history_id",
					mCurrentHistoryItem.getId());
			startActivity(intent);
			overridePendingTransition(R.anim.open_next, R.anim.close_main);
		} else {
			final Intent intent = new Intent(this, ResultActivity.class);
			intent.putExtra("history_id",
					mCurrentHistoryItem.getId());
			startActivity(intent);
			overridePendingTransition(R.anim.open_next, 0);
		}
	}

	@Override
	/** Display Delete context Menu on long item click */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Retrieve item
		HistoryItem item = (HistoryItem) mAdapter.getItem(position);
		// Start delete context menu
		if (mDeleteActionMode != null) {
			// While the mode is open, a long click flips the row's mark; the first long click
			// opens the mode and marks the row it landed on.
			item.setMarkedForDeletion(!item.isMarkedForDeletion());
		} else {
			mDeleteActionMode = new DeleteActionMode();
			startActionMode(mDeleteActionMode);
			item.setMarkedForDeletion(true);
		}
		// Redraws the rows so the changed marks show.
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onBackPressed() {
		// The flag is cleared before the slide-out starts, so a second back press during the
		// animation leaves the activity; menu buttons and title come back only when the animation
		// ends.
		if (isInformationDisplayed) {
			isInformationDisplayed = false;
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_ltr);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mInformationView.setVisibility(View.GONE);
					mFilter.setVisibility(View.GONE);
					mInfoMenuBtn.setVisible(true);
					mEmptyMenuBtn.setVisible(true);
					getSupportActionBar().setTitle(R.string.title_history);
				}
			});
			mInformationView.startAnimation(animation);

		} else {
			super.onBackPressed();
			// Mirrors the transitions chosen in onItemClick for the way back.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				overridePendingTransition(R.anim.open_main, R.anim.close_next);
			} else {
				overridePendingTransition(0, R.anim.close_next);
			}
		}
	}

	private void initializeActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void initializeHistoryService() {
		mHistoryManager = new HistoryManager(this);
		mHistoryLV = (ListView) this.findViewById(R.id.history_list);
		mHistoryLV.setOnItemClickListener(this);
		// With SINGLE_UNDO, a swipe takes the row out of the adapter at once; the Undoable
		// returned for it either puts the row back at the same position or, when discarded,
		// deletes it from the database.
		mSwipeList = new SwipeDismissList(mHistoryLV,
				new SwipeDismissList.OnDismissCallback() {
					@Override
					public SwipeDismissList.Undoable onDismiss(AbsListView listView,
							final int position) {
						// Retrieve the dismissed item
						final HistoryItem deletedItem = (HistoryItem) mAdapter
								.getItem(position);
						// Deleting actual item from the adapter
						mAdapter.remove(position);
						// The last row was swiped away: the placeholder is shown and Clear is
						// disabled until an undo brings a row back.
						if (mAdapter.getCount() == 0) {
							findViewById(R.id.no_items).setVisibility(
									View.VISIBLE);
							mEmptyMenuBtn.setEnabled(false);
						}
						// Return an Undoable implementation.
						return new SwipeDismissList.Undoable() {
							@Override
							public String getTitle() {
								String itemTitle = StringUtils.getTitle(
										HistoryActivity.this,
										deletedItem.getParsedResult());
								// Long titles are cut to 18 characters plus "...": a 25-character
								// title keeps its first 18 characters, followed by "..." and the
								// deleted message.
								if (itemTitle.length() > 18) {
									itemTitle = itemTitle.substring(0, 18) + "...";
								}
								return itemTitle + " "
										+ getString(R.string.history_item_deleted);
							}

							@Override
							public void undo() {
								// Insert item again on undo
								mAdapter.insert(deletedItem, position);
								if (mAdapter.getCount() > 0) {
									findViewById(R.id.no_items).setVisibility(
											View.GONE);
									mEmptyMenuBtn.setEnabled(true);
								}
							}

							@Override
							public void discard() {
								// Delete item from database on discard
								mHistoryManager.deleteHistoryItem(deletedItem);
							}
						};
					}
				}, SwipeDismissList.UndoMode.SINGLE_UNDO);
		mSwipeList.setAutoHideDelay(2000);
		mHistoryItems = mHistoryManager.getAllHistory();
		mAdapter = new HistoryListAdapter(this, mHistoryItems);
		mHistoryLV.setAdapter(mAdapter);
		mHistoryLV.setOnItemLongClickListener(this);
		// The null check covers the menu not existing yet; onCreateOptionsMenu then disables the
		// button itself from the size of mHistoryItems.
		if (mAdapter.getCount() == 0) {
			findViewById(R.id.no_items).setVisibility(View.VISIBLE);
			if(mEmptyMenuBtn != null){
				mEmptyMenuBtn.setEnabled(false);
			}
		}
		// Get deletion popup window
		View popUpView = getLayoutInflater().inflate(R.layout.deletion_popup, null);
		mDeletionText = (TextView) popUpView.findViewById(R.id.text);
		mUndoPopup = new PopupWindow(popUpView);
		mUndoPopup.setAnimationStyle(R.style.fade_animation);
		mDeletionPopupTimer = new Timer();
	}

	private void onHistoryItemSelected(HistoryItem item) {
		// The item argument is not used; opening any row just commits a pending swipe's deletion
		// to the database before the result screen opens.
		mSwipeList.discardUndo();
	}

	private void emptyHistory() {
		// The dialog uses its own layout with two buttons; their listeners are attached after
		// show, and a touch outside cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.empty_history_popup, null);
		Button positiveBtn = (Button) view.findViewById(R.id.positive_button);
		Button negativeBtn = (Button) view.findViewById(R.id.negative_button);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commit a pending swipe first, so its undo cannot bring a row back
				mSwipeList.discardUndo();
				// first empty database
				mHistoryManager.emptyHistory();
				// empty adapter
				mAdapter.empty();
				// make no items text visible
				findViewById(R.id.no_items).setVisibility(View.VISIBLE);
				mEmptyMenuBtn.setEnabled(false);
				dialog.dismiss();
			}
		});

		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/** Supprimer un HistoryItem de la liste d'historique */
	private void deleteHistoryItem(HistoryItem item) {
		// Deletes one item and reloads the whole history into the adapter; unlike the batch
		// delete, mHistoryItems is left unchanged here.
		mHistoryManager.deleteHistoryItem(item);
		// Update list view
		// Reload all scan results from db
		mAdapter.setHistoryList(mHistoryManager.getAllHistory());
	}

	private void displayInformationUI() {
		// The default locale's language code, such as "fr", goes into the query next to
		// origin=history and os=android.
		String strLangCode = Locale.getDefault().getLanguage();
		// ask a webview to show information
		String url = " http://app.scanner.example/reader/v1/webview?origin=" + "history&" + "lang="
				+ strLangCode + "&" + "os=android";
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Keeps the default handling for links followed inside the page.
				return super.shouldOverrideUrlLoading(webView, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The information view is revealed only after the page has finished loading, and
				// isInformationDisplayed is set only then.
				getSupportActionBar().setTitle(R.string.title_information);
				mInformationView.setVisibility(View.VISIBLE);
				mFilter.setVisibility(View.VISIBLE);
				isInformationDisplayed = true;
				mInfoMenuBtn.setVisible(false);
				mEmptyMenuBtn.setVisible(false);
				Animation animation = AnimationUtils.loadAnimation(
						HistoryActivity.this, R.anim.slide_in_rtl);
				mInformationView.startAnimation(animation);
				super.onPageFinished(view, url);
			}
		});
		mWebView.loadUrl(url);
	}

	/**
	 * A single Delete action whose item id is the string resource id, which onActionItemClicked
	 * matches on.
	 */
	private class DeleteActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(Menu.NONE, R.string.history_delete, Menu.NONE, R.string.history_delete)
			.setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu is left as created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.string.history_delete:
				// Commit a pending swipe first: the reload below would bring its row back
				mSwipeList.discardUndo();
				int deletedElts = 0;
				String lastDeletedElt = null;
				// Counts only deletions the history manager reports as successful and keeps the
				// last one's title: with three rows marked and two deleted, the popup says "2"
				// plus the plural message.
				for (int i = 0; i < mHistoryItems.size(); i++) {
					if (mHistoryItems.get(i).isMarkedForDeletion()) {
						// Find corresponding item in DB and delete it
						if (mHistoryManager.deleteHistoryItem(mHistoryItems
								.get(i).getId())) {
							deletedElts += 1;
							lastDeletedElt = StringUtils.getTitle(
									HistoryActivity.this, mHistoryItems
									.get(i).getParsedResult());
						}
					}
				}
				// Refresh list after deletion
				mHistoryItems = mHistoryManager.getAllHistory();
				// The adapter gets the fresh database read, so rows whose deletion failed stay
				// visible.
				mAdapter.setHistoryList(mHistoryItems);
				// If there are no items left, set the visibility of empty
				// popup and disable delete btn
				if (mHistoryItems.size() == 0) {
					HistoryActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mEmptyMenuBtn.setEnabled(false);
							HistoryActivity.this
									.findViewById(R.id.no_items)
									.setVisibility(View.VISIBLE);
						}
					});
				}
				// Display on screen deletion popup
				if (deletedElts > 0) {
					// One deletion shows its title, cut to 18 characters plus "..." as in the
					// swipe undo; more than one shows the count.
					if (deletedElts == 1 && lastDeletedElt != null) {
						if (lastDeletedElt.length() > 18) {
							lastDeletedElt = lastDeletedElt.substring(0,
									18) + "...";
						}
						displayDeletionPopup(lastDeletedElt
								+ " "
								+ getString(R.string.history_item_deleted));
					} else {
						displayDeletionPopup(deletedElts
								+ " "
								+ getString(R.string.history_items_deleted));
					}
				}
				// Finishing the mode calls onDestroyActionMode, which clears every mark.
				mode.finish();
				break;
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears every mark whether the mode ended through Delete or by cancelling, so the
			// next mode starts with nothing marked.
			for (int i = 0; i < mHistoryItems.size(); i++) {
				mHistoryItems.get(i).setMarkedForDeletion(false);
			}
			mAdapter.notifyDataSetChanged();
			mDeleteActionMode = null;
		}
	}

	private void displayDeletionPopup(String status) {
		// Width is chosen from the screen width in dp: 720 pixels at density 2.0 is 360 dp, under
		// 500, so the popup is 330 dp, or 660 pixels, wide; its height is 56 dp (112 pixels) and
		// it sits 15 dp above the bottom.
		mDensity = mHistoryLV.getResources().getDisplayMetrics().density;
		int screenWidthDp = (int) (mHistoryLV.getContext().getResources()
				.getDisplayMetrics().widthPixels / mDensity);
		if (screenWidthDp < 300) {
			mUndoPopup.setWidth((int) (280 * mDensity));
		} else if (screenWidthDp < 350) {
			mUndoPopup.setWidth((int) (300 * mDensity));
		} else if (screenWidthDp < 500) {
			mUndoPopup.setWidth((int) (330 * mDensity));
		} else {
			mUndoPopup.setWidth((int) (450 * mDensity));
		}
		mUndoPopup.setHeight((int) (56 * mDensity));
		mDeletionText.setText(status);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mUndoPopup.showAtLocation(mHistoryLV, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						(int) (15 * mDensity));
			}
		});
		// The previous popup's dismiss task is dropped, so it cannot close this popup early.
		mDeletionPopupTimer.cancel();
		mDeletionPopupTimer = new Timer();
		// Hides the popup 5000 ms after it appears, posting the dismiss to the UI thread because
		// Timer runs on its own thread.
		mDeletionPopupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mUndoPopup.dismiss();
					}
				});

			}
		}, 5000);
	}

	/**
	 * Reference to the {@link SwipeDismissList}.
	 */
	private SwipeDismissList mSwipeList;
}
