/*
 * Adapts a list of HistoryItem to list rows, using the database row ids as item ids. remove,
 * insert, empty and setHistoryList each notify the view after changing or swapping the list.
 */
package com.teltavik.scanner.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.utils.IconUtils;
import com.teltavik.scanner.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * Rows of the history list: the scan's type icon, its title and its date; a row marked for
 * deletion is highlighted. The adapter works on the list it is given, not on a copy.
 */
public class HistoryListAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private List<HistoryItem> mHistoryList;

	public HistoryListAdapter(Context context, List<HistoryItem> historyList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mHistoryList = historyList;
	}

	@Override
	public int getCount() {
		return mHistoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mHistoryList.get(position).getId();
	}

	/**
	 * These edit the list the caller passed in, so the caller's list changes along with the rows.
	 * Positions follow the rules of List.remove and List.add.
	 */
	public void remove(int position) {
		mHistoryList.remove(position);
		notifyDataSetChanged();
	}

	public void insert(HistoryItem item, int position) {
		mHistoryList.add(position, item);
		notifyDataSetChanged();
	}

	public void empty() {
		mHistoryList.clear();
		notifyDataSetChanged();
	}

	/**
	 * The new list is held by reference; later changes made to it directly show only after a
	 * notify.
	 */
	public void setHistoryList(List<HistoryItem> historyList) {
		mHistoryList = historyList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(R.layout.history_list_item, parent, false);
		HistoryItem item = mHistoryList.get(position);
		// Parsed on every render, since HistoryItem keeps no parsed copy.
		ParsedResult parsedResult = item.getParsedResult();

		((ImageView) row.findViewById(R.id.icon)).setImageResource(IconUtils.getIconRes(parsedResult.getType()));
		((TextView) row.findViewById(R.id.title)).setText(StringUtils.getTitle(mContext, parsedResult));
		((TextView) row.findViewById(R.id.date)).setText(StringUtils.getReadableDate(mContext, new Date(item.getResult().getTimestamp())));
		// Both cases set a background, because a recycled row would otherwise keep the highlight
		// of the item it last showed.
		row.setBackgroundResource(item.isMarkedForDeletion() ? R.color.marked_for_deletion : android.R.color.transparent);
		return row;
	}
}
