package com.galritro.apac.tracking.gpslib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galritro.apac.common.gps.OdometerData;
import com.galritro.apac.tracking.util.GpsLogger;

import java.util.HashMap;

public class GPSodometerProvider extends ContentProvider {

    // Odometer data table creation / update functions
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "odometer.db";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// DISTANCE, LAST_LOCATION and LAST_LOCATION_TIME are the only columns exposed through
			// projectionMap; _ID is not.
			db.execSQL("CREATE TABLE " + ODOMETER_TABLE_NAME + " ("
			+ "_ID INTEGER PRIMARY KEY,"
			+ "DISTANCE BIGINT, "
			+ "LAST_LOCATION TEXT, "
			+ "LAST_LOCATION_TIME INT"
			+ ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, losing the stored
			// distance.
			GpsLogger.warn(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + ODOMETER_TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Created in onCreate, so it is null until the system has created the provider.
	 */
	private DatabaseHelper dbHelper;

	private static final String TAG = "GPSOdometer";

	private static final String ODOMETER_TABLE_NAME = "odometer";
	/**
	 * Maps each exposed column to itself, so queries can only return these three columns; a null
	 * projection yields all three.
	 */
	private static HashMap<String, String> projectionMap;
	public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.tn.odometer";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tn.odometer";

	private static final int RECORD_TAG = 1;
	private static final int RECORD_ITEM_TAG = 2;

	/**
	 * The authority string must match the provider's declared authority for these patterns to
	 * match any URI.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {

		sUriMatcher.addURI("com.galritro.gpslib.odometerprovider", "odometer", RECORD_TAG);
		sUriMatcher.addURI("com.galritro.gpslib.odometerprovider", "odometer/*", RECORD_ITEM_TAG);

		projectionMap = new HashMap<>();
		projectionMap.put("DISTANCE", "DISTANCE");
		projectionMap.put("LAST_LOCATION", "LAST_LOCATION");
		projectionMap.put("LAST_LOCATION_TIME", "LAST_LOCATION_TIME");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case RECORD_ITEM_TAG:

				// The caller's where and whereArgs are replaced, so an item delete always removes
				// only the row whose _ID is 0.
				whereArgs = new String[] { "0" };// Always first entry
				where = "_ID = ?";
				// no break
			case RECORD_TAG:
				count = db.delete(ODOMETER_TABLE_NAME, where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the requested URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case RECORD_TAG:
				return CONTENT_TYPE;
			case RECORD_ITEM_TAG:
				return ITEM_TYPE;
		}

        throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Inserts are accepted only on the collection URI; item URIs are rejected.
		if (sUriMatcher.match(uri) != RECORD_TAG) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Copies the caller's values so the caller's object is not modified, and an empty set is
		// used when null is passed.
		ContentValues values = initialValues != null ? new ContentValues(
				initialValues) : new ContentValues();

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The "_ID" null-column hack lets an empty ContentValues still insert a row.
		long rowId = db.insertOrThrow(ODOMETER_TABLE_NAME, "_ID", values);
		if (rowId != -1) {
			// The returned URI is built on OdometerData.CONTENT_URI with the new row id appended,
			// not on the URI that was passed in.
			Uri insUri = ContentUris.withAppendedId(OdometerData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(insUri, null);
			return insUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode makes the builder check the caller's selection before running it.
		qb.setStrict(true);

		switch (sUriMatcher.match(uri)) {
			case RECORD_ITEM_TAG:
				// Added to the WHERE clause alongside any caller selection, so an item query can
				// never return rows other than _ID 0.
				qb.appendWhere("_ID = 0");//Always first record
				// no break
			case RECORD_TAG:
				qb.setTables(ODOMETER_TABLE_NAME);
				qb.setProjectionMap(projectionMap);
				break;
			default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,null, sortOrder);

		// Lets the cursor receive the notifyChange calls made by insert, update and delete on this
		// URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
        switch (sUriMatcher.match(uri)) {
            case RECORD_ITEM_TAG:
				where = "_ID = 0";// Always first record
				whereArgs = null;
				// no break
            case RECORD_TAG:
                count = db.update(ODOMETER_TABLE_NAME, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
