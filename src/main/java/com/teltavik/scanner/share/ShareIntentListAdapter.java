/*
 * Backs a list or grid of share targets with one cell per resolved activity. Each cell's position
 * serves as both its index and its item id.
 */
package com.teltavik.scanner.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Cells of the share panel: each share target's icon above its label.
 */
public class ShareIntentListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<ResolveInfo> mActivities;

	public ShareIntentListAdapter(Context context, List<ResolveInfo> activities) {
		mContext = context;
		mActivities = activities;
	}

	@Override
	public int getCount() {
		return mActivities.size();
	}

	@Override
	public Object getItem(int position) {
		return mActivities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so any convertView handed back must be a TextView
		// created here. The label and icon are loaded from the package manager on each bind.
		TextView cell = convertView != null ? (TextView) convertView : new TextView(mContext);
		PackageManager pm = mContext.getPackageManager();
		ResolveInfo info = mActivities.get(position);
		cell.setGravity(Gravity.CENTER);
		cell.setText(info.loadLabel(pm));
		// The icon goes in the top compound slot, above the centred label.
		cell.setCompoundDrawablesWithIntrinsicBounds(null, info.loadIcon(pm), null, null);
		return cell;
	}
}
