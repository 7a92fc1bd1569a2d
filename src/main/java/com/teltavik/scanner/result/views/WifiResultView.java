/*
 * Builds the on-screen card for a scanned Wi-Fi code: a type icon on the left and a vertical
 * column of labelled fields ending in a connect button. The constructor lays out the empty frame.
 * setResult then takes the WifiParsedResult from the handler, adds the icon and fills the column
 * in a fixed order: network name, password, encryption type, then the button. The handler is kept
 * so that a later click can reach its activity and task executor, which runs a WifiConfigManager
 * on the same parsed result.
 */
package com.teltavik.scanner.result.views;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.WifiParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.WifiResultHandler;
import com.teltavik.scanner.result.wifi.WifiConfigManager;
import com.teltavik.scanner.utils.IconUtils;

public class WifiResultView extends RelativeLayout {

	/**
	 * Outer frame that holds the content column and, once setResult runs, the icon pinned to its
	 * top-left corner.
	 */
	private RelativeLayout mParentView;
	private LinearLayout mContentView;
	private Context mContext;
	/**
	 * Despite the name, the height is wrap-content and only the width matches the parent; this one
	 * instance is passed for every title, value, row and button added to the column.
	 */
	private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private WifiParsedResult mResult;
    private WifiResultHandler mHandler;
    private LayoutInflater mInflater;

	public WifiResultView(Context context) {
		super(context);
		mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mParentView = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The left margin on the column leaves room for the icon that setResult places at the
		// parent's left edge, so the text does not run under it.
		contentParams.setMargins(getResources().getDimensionPixelSize(R.dimen.teltavik_result_content_view_margin_left), 0, 0, 0);
		mContentView = new LinearLayout(getContext());
		mContentView.setOrientation(LinearLayout.VERTICAL);

		mParentView.addView(mContentView, contentParams);
		addView(mParentView, parentParams);
	}

	/**
	 * Expects the handler's result to be a WifiParsedResult, since it is cast without a check.
	 * Nothing is removed first, so each call adds another icon and another full set of fields.
	 */
	public void setResult(WifiResultHandler aHandler) {
        mHandler = aHandler;
		mResult = (WifiParsedResult) aHandler.getResult();

		ImageView img = new ImageView(getContext());
		img.setImageResource(IconUtils.getIconRes(mResult.getType()));

		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size), getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mParentView.addView(img, imgParams);

		setSSID();
		setPass();
		setType();
		setActions();
	}

	/**
	 * A field is shown only when its value is non-null and non-empty, so an open network with an
	 * empty password gets no password row at all.
	 */
	private boolean hasSSID() {
		return mResult.getSsid() != null && !mResult.getSsid().isEmpty();
	}

	private boolean hasPass() {
		return mResult.getPassword() != null && !mResult.getPassword().isEmpty();
	}

	private boolean hasType() {
		return mResult.getNetworkEncryption() != null && !mResult.getNetworkEncryption().isEmpty();
	}

	private void setSSID() {
		if (hasSSID()) {
			// Each row inflates the shared field layout and forces it vertical so the title sits
			// above the value.
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(getContext());
			title.setText(R.string.wifi_ssid);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title, MATCH_PARENT_LAYOUT);

			TextView name = new TextView(getContext());
			name.setText(mResult.getSsid());
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
			mContentView.addView(parent, MATCH_PARENT_LAYOUT);
		}
	}

	private void setPass() {
		if (hasPass()) {
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(getContext());
			title.setText(R.string.wifi_pass);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title, MATCH_PARENT_LAYOUT);

			TextView name = new TextView(getContext());
			name.setText(mResult.getPassword());
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
			mContentView.addView(parent, MATCH_PARENT_LAYOUT);
		}
	}

	private void setType() {
		if (hasType()) {
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(getContext());
			title.setText(R.string.wifi_type);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title, MATCH_PARENT_LAYOUT);

			TextView name = new TextView(getContext());
			name.setText(mResult.getNetworkEncryption());
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
			mContentView.addView(parent, MATCH_PARENT_LAYOUT);
		}
	}

	private void setActions() {
		Button connectBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
		connectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The Wi-Fi service is looked up from the handler's activity at click time; if it
                // comes back null the click does nothing, with no toast and no task.
                WifiManager wifiManager = (WifiManager) mHandler.getActivity().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    final Activity activity = mHandler.getActivity();
                    // The toast is posted to the UI thread, while the connection work goes to the
                    // handler's executor with the parsed result as its argument.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), R.string.wifi_changing_network, Toast.LENGTH_SHORT).show();
                        }
                    });
                    mHandler.getTaskExecutor().execute(new WifiConfigManager(wifiManager, getContext()), mResult);
                }
			}
		});

		connectBtn.setText(R.string.wifi_action_connect);
		mContentView.addView(connectBtn, MATCH_PARENT_LAYOUT);
	}
}
