/*
 * Wraps one SQLite file holding two tables. Agencies are replaced as a whole in one transaction.
 * Saved stops are inserted one at a time, read back all together or by stop id, and deleted by
 * stop id. Readers build objects by column position, so they rely on the column order of the
 * CREATE TABLE statements.
 */
package com.galdatra.bus.tracker.live.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the chosen agencies (TAs) and the saved stops (My Stops). One helper per
 * process, from getDbHelper.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static DBHelper dbHelper;

	private DBHelper(Context context) {
		super(context, "bustracker.db", null, 1);
	}

	public static synchronized DBHelper getDbHelper(Context context) {
		if (dbHelper == null) {
			// The helper keeps the application context, so the shared instance holds no activity
			// alive.
			dbHelper = new DBHelper(context.getApplicationContext());
		}
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here is the index order the cursor readers use; loadSeperately holds 1 or
		// 0.
		db.execSQL("CREATE TABLE ta (tag TEXT, title TEXT, regionTitle TEXT, url TEXT, key TEXT, loadSeperately INTEGER)");
		db.execSQL("CREATE TABLE mystop (routeDesignator TEXT, routeName TEXT, stopId TEXT, stopName TEXT,"
				+ " direction TEXT, directionIndex INTEGER, ta TEXT, lat REAL, lon REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Ta> getTaFromDb() {
		List<Ta> taList = new ArrayList<Ta>();
		// A null column list returns every column in table order, so index 5 is loadSeperately;
		// any value but 1 reads as false.
		Cursor c = getReadableDatabase().query("ta", null, null, null, null, null, null);
		while (c.moveToNext()) {
			taList.add(new Ta(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getInt(5) == 1));
		}
		c.close();
		return taList;
	}

	/**
	 * Replaces the stored agencies with taList.
	 */
	public void saveTaToDb(List<Ta> taList) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share the transaction. If anything throws, endTransaction
			// runs without setTransactionSuccessful, rolls back, and the old agencies remain.
			db.delete("ta", null, null);
			for (Ta ta : taList) {
				ContentValues values = new ContentValues();
				values.put("tag", ta.getTag());
				values.put("title", ta.getTitle());
				values.put("regionTitle", ta.getRegionTitle());
				values.put("url", ta.getUrl());
				values.put("key", ta.getKey());
				values.put("loadSeperately", ta.isLoadSeperately() ? 1 : 0);
				db.insert("ta", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The saved stop with this stop id, or null when it is not saved.
	 */
	public MyStop getMyStopFromDb(String stopId) {
		List<MyStop> myStops = getMyStops("stopId = ?", new String[] { stopId });
		// When several rows share one stop id, the first one read is returned.
		return myStops.isEmpty() ? null : myStops.get(0);
	}

	public List<MyStop> getMyStopsFromDb() {
		return getMyStops(null, null);
	}

	private List<MyStop> getMyStops(String selection, String[] selectionArgs) {
		List<MyStop> myStops = new ArrayList<MyStop>();
		Cursor c = getReadableDatabase().query("mystop", null, selection, selectionArgs, null,
				null, null);
		while (c.moveToNext()) {
			MyStop stop = new MyStop();
			stop.setRouteDesignator(c.getString(0));
			stop.setRouteName(c.getString(1));
			stop.setStopId(c.getString(2));
			stop.setStopName(c.getString(3));
			stop.setDirection(c.getString(4));
			stop.setDirectionIndex(c.getInt(5));
			stop.setTa(c.getString(6));
			stop.setLat(c.getDouble(7));
			stop.setLon(c.getDouble(8));
			myStops.add(stop);
		}
		c.close();
		return myStops;
	}

	public void insertMyStop(MyStop stop) {
		ContentValues values = new ContentValues();
		values.put("routeDesignator", stop.getRouteDesignator());
		values.put("routeName", stop.getRouteName());
		values.put("stopId", stop.getStopId());
		values.put("stopName", stop.getStopName());
		values.put("direction", stop.getDirection());
		values.put("directionIndex", stop.getDirectionIndex());
		values.put("ta", stop.getTa());
		values.put("lat", stop.getLat());
		values.put("lon", stop.getLon());
		getWritableDatabase().insert("mystop", null, values);
	}

	public void deleteMyStop(MyStop stop) {
		// Every row with this stop id is removed, not only the row the given object came from.
		getWritableDatabase().delete("mystop", "stopId = ?", new String[] { stop.getStopId() });
	}
}
