/*
 * Keeps analytics events in one SQLite table so they can be read back oldest first and deleted by
 * id once sent. addResult, getEvents and deleteEvents each follow the same steps: take a
 * one-permit semaphore, open the writable database, do their work, close the database and release
 * the permit. Calls from different threads therefore run one at a time. addResult stores the row
 * id on the event, and getEvents rebuilds events carrying those ids. deleteEvents matches rows
 * only by that id, so the events it gets must come from one of these two methods.
 */
package com.teltavik.scanner.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltavik.scanner.analytics.entities.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 
 * Database helper storing results to be sent later as {@link AnalyticsEvent}s
 * 
 */
public class AnalyticsDBHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	/**
	 * The database file and its only table share the name "analytics".
	 */
	private static final String DATABASE_NAME = "analytics";
	static final String TABLE_NAME = "analytics";

	static final String ID_COL = "id";
	static final String APP_VERSION_COL = "version";
	static final String OS_VERSION_COL = "os_version";
	static final String PLATFORM_COL = "platform";
	static final String RESOLUTION_COL = "resolution";
	static final String DEVICE_COL = "device";
	static final String LANGUAGE_COL = "language";
	static final String MODEL_COL = "model";
	static final String IP_COL = "ip_address";
	static final String CARRIER_COL = "carrier";
	static final String NETWORK_COL = "network";

	static final String RAW_COL = "data";
	static final String TIMESTAMP_COL = "timestamp";
	static final String TIMEZONE_COL = "timezone";
	static final String LUMINOSITY_COL = "luminosity";

	public AnalyticsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Has a single permit, so at most one database operation holds it at a time.
	 */
	protected Semaphore mDBMutex = new Semaphore(1);

	private void lock() {
		try {
			mDBMutex.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void unlock() {
		mDBMutex.release();
	}

	// Creation de la table
	@Override
	public void onCreate(SQLiteDatabase db) {

		// "id INTEGER PRIMARY KEY" makes id the SQLite rowid, so inserts that leave it out get a
		// fresh positive id. Luminosity is stored as REAL and the timestamp as INTEGER.
		String CREATE_ANALYTICS_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID_COL + " INTEGER PRIMARY KEY, " + APP_VERSION_COL + " TEXT, " + DEVICE_COL + " TEXT, "
				+ RESOLUTION_COL + " TEXT, " + PLATFORM_COL + " TEXT, " + LANGUAGE_COL + " TEXT, " + OS_VERSION_COL + " TEXT, " + MODEL_COL + " TEXT, " + IP_COL
				+ " TEXT, " + CARRIER_COL + " TEXT, " + NETWORK_COL + " TEXT, " + RAW_COL + " TEXT, " + LUMINOSITY_COL + " REAL, " + TIMESTAMP_COL + " INTEGER, "
				+ TIMEZONE_COL + " TEXT);";
		db.execSQL(CREATE_ANALYTICS_TABLE);
	}

	// Dropping si l'on doit mettre a jour (upgrade)
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop then create table
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// This runs only when DATABASE_VERSION is raised above the stored version. It drops the
		// table, so every event not yet sent is lost.
		onCreate(db);
	}

	/**
	 * 
	 * Add a result in to be sent
	 * 
	 * @param aEvent the event to store
	 * @return true if the event was inserted
	 */
	public boolean addResult(AnalyticsEvent aEvent) {

		boolean result = false;

		lock();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(APP_VERSION_COL, aEvent.getAppVersion());
		values.put(DEVICE_COL, aEvent.getDevice());
		values.put(RESOLUTION_COL, aEvent.getResolution());
		values.put(PLATFORM_COL, aEvent.getPlatform());
		values.put(LANGUAGE_COL, aEvent.getLanguage());
		values.put(OS_VERSION_COL, aEvent.getOsVersion());
		values.put(MODEL_COL, aEvent.getModel());
		values.put(IP_COL, aEvent.getIP());
		values.put(CARRIER_COL, aEvent.getCarrier());
		values.put(NETWORK_COL, aEvent.getNetwork());
		values.put(RAW_COL, aEvent.getRaw());
		values.put(LUMINOSITY_COL, aEvent.getLuminosity());
		values.put(TIMESTAMP_COL, aEvent.getTimestamp());
		values.put(TIMEZONE_COL, aEvent.getTimezone());

		// insert returns -1 on failure. Ids from the rowid start at 1, so id > 0 means the row was
		// written. The id is then kept on the event so deleteEvents can later remove that exact
		// row.
		long id = db.insert(TABLE_NAME, null, values);
		if (id > 0) {
			aEvent.setId(id);
			result = true;
		}

		// The database is closed after every operation, and the next call reopens it through
		// getWritableDatabase.
		db.close();

		unlock();

		return result;
	}

	/**
	 * 
	 * Get the aLimit oldest events stored here.
	 * 
	 * @param aLimit maximum number of events to return
	 * @return the events, ordered by timestamp
	 */
	public List<AnalyticsEvent> getEvents(int aLimit) {

		lock();

		List<AnalyticsEvent> resultList = new ArrayList<AnalyticsEvent>();

		// ASC with LIMIT picks the oldest rows first. For example, with 45 stored rows and a limit
		// of 20, the 20 earliest timestamps are returned. The order of rows that share a timestamp
		// is not fixed.
		String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + TIMESTAMP_COL + " ASC LIMIT " + aLimit;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// On an empty table, moveToFirst is false, so an empty list is returned rather than null.
		if (cursor.moveToFirst()) {
			do {

				// Columns are found by name, so the column order in onCreate does not affect
				// reading.
				int idIndex = cursor.getColumnIndex(ID_COL);
				long id = cursor.getLong(idIndex);

				int versionIndex = cursor.getColumnIndex(APP_VERSION_COL);
				String version = cursor.getString(versionIndex);

				int deviceIndex = cursor.getColumnIndex(DEVICE_COL);
				String device = cursor.getString(deviceIndex);

				int resolutionIndex = cursor.getColumnIndex(RESOLUTION_COL);
				String resolution = cursor.getString(resolutionIndex);

				int platformIndex = cursor.getColumnIndex(PLATFORM_COL);
				String platform = cursor.getString(platformIndex);

				int languageIndex = cursor.getColumnIndex(LANGUAGE_COL);
				String language = cursor.getString(languageIndex);

				int osVersionIndex = cursor.getColumnIndex(OS_VERSION_COL);
				String osVersion = cursor.getString(osVersionIndex);

				int modelIndex = cursor.getColumnIndex(MODEL_COL);
				String model = cursor.getString(modelIndex);

				int ipIndex = cursor.getColumnIndex(IP_COL);
				String ip = cursor.getString(ipIndex);

				int carrierIndex = cursor.getColumnIndex(CARRIER_COL);
				String carrier = cursor.getString(carrierIndex);

				int networkIndex = cursor.getColumnIndex(NETWORK_COL);
				String network = cursor.getString(networkIndex);

				int rawIndex = cursor.getColumnIndex(RAW_COL);
				String raw = cursor.getString(rawIndex);

				int luminosityIndex = cursor.getColumnIndex(LUMINOSITY_COL);
				float luminosity = cursor.getFloat(luminosityIndex);
				
				int timestampIndex = cursor.getColumnIndex(TIMESTAMP_COL);
				long timestamp = cursor.getLong(timestampIndex);

				int timezoneIndex = cursor.getColumnIndex(TIMEZONE_COL);
				String timezone = cursor.getString(timezoneIndex);

				// The arguments are positional and in a different order from the table columns.
				// When adding a column, keep this call in step with the AnalyticsEvent
				// constructor.
				AnalyticsEvent event = new AnalyticsEvent(id, timestamp, version, platform, osVersion, resolution, ip, carrier, network, device, model, raw, luminosity, timezone, language);
				
				resultList.add(event);

			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		db.close();

		unlock();

		return resultList;
	}

	/**
	 * 
	 * Delete a list of previously sent events.
	 * 
	 * @param events the events to delete
	 * @return true if every event was deleted
	 */
	public boolean deleteEvents(List<AnalyticsEvent> events) {

		lock();

		boolean result = false;

		// This builds one placeholder per event. For 3 events: i=0 adds "? ", then i=1 and i=2
		// each add ", ?", giving "id IN (? , ?, ?)".
		String whereClause = ID_COL + " IN (";
		String[] whereArgs = new String[events.size()];

		for (int i = 0; i < events.size(); i++) {
			whereClause += (i == 0 ? "? " : ", ?");
			// Ids are passed as bound string arguments rather than being written into the SQL
			// text.
			whereArgs[i] = events.get(i).getId() + "";
		}
		whereClause += ")";

		SQLiteDatabase db = this.getWritableDatabase();
		int rows = db.delete(TABLE_NAME, whereClause, whereArgs);
		// The result is true only when every id matched a row. For example, if 20 events are
		// passed and only 19 rows still exist, 19 rows are deleted and false is returned.
		if (rows == events.size()) {
			result = true;
		}

		db.close();

		unlock();

		return result;

	}

}
