package com.teltavik.scanner.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltavik.scanner.result.ResultContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scan history in SQLite: each scan's text and time.
 */
public final class HistoryManager extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "history";
	private static final String TABLE_NAME = "history";

	private static final String ID_COL = "id";
	private static final String TEXT_COL = "text";
	private static final String TIMESTAMP_COL = "timestamp";

	private static final String[] COLUMNS = { ID_COL, TEXT_COL, TIMESTAMP_COL };
	// Newest scan first; the row id orders scans made in the same millisecond
	private static final String NEWEST_FIRST = TIMESTAMP_COL + " DESC, " + ID_COL + " DESC";

	public HistoryManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TEXT_COL
				+ " TEXT, " + TIMESTAMP_COL + " INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * @return the saved item, read back as the history reads it
	 */
	public HistoryItem addHistoryItem(ResultContainer result) {
		ContentValues values = new ContentValues();
		values.put(TEXT_COL, result.getText());
		values.put(TIMESTAMP_COL, result.getTimestamp());
		long id = getWritableDatabase().insert(TABLE_NAME, null, values);
		return new HistoryItem(id, new ResultContainer(result.getText(), result.getTimestamp()));
	}

	/**
	 * @return the item with this id, or null where there is none
	 */
	public HistoryItem getHistoryItem(long id) {
		List<HistoryItem> items = query(ID_COL + " = ?", new String[] { String.valueOf(id) });
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * @return every saved item, newest first
	 */
	public List<HistoryItem> getAllHistory() {
		return query(null, null);
	}

	public void deleteHistoryItem(HistoryItem item) {
		deleteHistoryItem(item.getId());
	}

	/**
	 * @return true when a row was deleted
	 */
	public boolean deleteHistoryItem(long id) {
		return getWritableDatabase().delete(TABLE_NAME, ID_COL + " = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public void emptyHistory() {
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}

	private List<HistoryItem> query(String selection, String[] selectionArgs) {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, NEWEST_FIRST);
		try {
			while (cursor.moveToNext()) {
				items.add(new HistoryItem(cursor.getLong(0), new ResultContainer(cursor.getString(1), cursor.getLong(2))));
			}
		} finally {
			cursor.close();
		}
		return items;
	}
}
