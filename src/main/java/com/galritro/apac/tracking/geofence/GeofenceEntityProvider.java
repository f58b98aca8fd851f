/*
 * Stores geofence rows in one SQLite table and exposes them as a content provider with two URI
 * shapes: the whole table, and one row addressed by its _id path segment. onCreate builds the
 * DatabaseHelper, and every query, insert, update and delete opens the database through it. After
 * each write the provider notifies content observers of a URI and sends a geofence-updated
 * broadcast.
 */
package com.galritro.apac.tracking.geofence;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class GeofenceEntityProvider extends ContentProvider {
	
	/** Authority for the GeofenceProvider */
	public static final String AUTHORITY = "com.galritro.geofence.geofenceprovider";
	/** Private tag used for logging */
	private static final String TAG = "GeofenceEntityProvider";

	/** Contents of the database (fields) */
	private static final String DATABASE_NAME = "geofence.db";
	private static final String GEOFENCES_TABLE_NAME = "geofences";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database; only the
	 * step from 7 to 8 keeps old rows.
	 */
	private static final int DATABASE_VERSION = 8;
	
	/** UriMatcher codes */
	private static final int GEOFENCES_TAG = 1;
	private static final int GEOFENCE_ITEM_TAG = 2;

	/**
	 * Maps the table URI to GEOFENCES_TAG and table/<segment> to GEOFENCE_ITEM_TAG; every method
	 * rejects any other URI with IllegalArgumentException.
	 */
	private static UriMatcher sUriMatcher;
	/**
	 * Identity map of the table columns; the query builder replaces each requested column with its
	 * mapped name, and a null projection yields all of them.
	 */
	private static HashMap<String, String> projectionMap;
	
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, GEOFENCES_TABLE_NAME, GEOFENCES_TAG);
		// The * wildcard matches any single path segment, so the item id arrives as text and is
		// not checked to be a number.
		sUriMatcher.addURI(AUTHORITY, GEOFENCES_TABLE_NAME + "/*", GEOFENCE_ITEM_TAG);	
	
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("CATEGORY", "CATEGORY");
		projectionMap.put("CIRCLE_LAT", "CIRCLE_LAT");
		projectionMap.put("CIRCLE_LNG", "CIRCLE_LNG");
		projectionMap.put("CIRCLE_RAD", "CIRCLE_RAD");
		projectionMap.put("DEF", "DEF");
		projectionMap.put("ENTRY_ODO", "ENTRY_ODO");
		projectionMap.put("ENTRY_TIME", "ENTRY_TIME");
		projectionMap.put("NAME", "NAME");
		projectionMap.put("OT_THRS", "OT_THRS");
		projectionMap.put("SE_OFFSET_SPD", "SE_OFFSET_SPD");
		projectionMap.put("SE_SPD_DUR", "SE_SPD_DUR");
		projectionMap.put("SE_THRS_SPD", "SE_THRS_SPD");
		projectionMap.put("STATE", "STATE");
		projectionMap.put("UT_THRS", "UT_THRS");
		projectionMap.put("VERSION", "VERSION");
		projectionMap.put("FLAGS", "FLAGS");
		projectionMap.put("GROUP_ID", "GROUP_ID");
		projectionMap.put("NOTIFICATION", "NOTIFICATION");
		projectionMap.put("USE_IN_SPEED_ASSIST", "USE_IN_SPEED_ASSIST");
		
		
	}

	/** 
	 * Called by the system to delete content provider data.
	 *   
	 * @see android.database.sqlite.SQLiteDatabase#delete(String, String,
	 *      String[])
	 */
	@Override
	public int delete(Uri	 uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		
		switch (sUriMatcher.match(uri)) {
		case GEOFENCES_TAG:
			// With no id in the URI, the caller's selection alone decides which rows go; a null
			// selection deletes every row.
			count = db.delete(GEOFENCES_TABLE_NAME, selection, selectionArgs);
			break;
		case GEOFENCE_ITEM_TAG:
			// The path id is ANDed onto any caller selection as "_id = ?". Appending the id as the
			// last argument keeps it aligned with that trailing placeholder.
			count = db.delete(GEOFENCES_TABLE_NAME, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)}));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified and the broadcast is sent even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().sendBroadcast(new Intent("transtech.AF.Android.messaging.ACTION_GEOFENCE_UPDATED"));
		return count;
	}

	/** 
	 * Called by the system to get the data mime type of this content provider.
	 */
	@Override
	public String getType(Uri uri) {
		// Returns the cursor "dir" type for the whole table and the "item" type for a single row.
		switch (sUriMatcher.match(uri)) {
		case GEOFENCES_TAG:
			return "vnd.android.cursor.dir/vnd.transtech.geofences";
		case GEOFENCE_ITEM_TAG:
			return "vnd.android.cursor.item/vnd.transtech.geofences";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** 
	 * Called by the system to insert data into the content provider.
	 * 
	 * @see android.database.sqlite.SQLiteDatabase#insertOrThrow(String,
	 *      String, ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Validate the requested uri
		if (sUriMatcher.match(uri) != GEOFENCES_TAG) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// A null map becomes an empty set of values, which still inserts a row because of the
			// NAME null-column hack below.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// NAME is the null-column hack: with empty values SQLite is given an explicit NULL for
		// NAME, since an INSERT naming no columns is not valid SQL.
		long rowId = db.insertOrThrow(GEOFENCES_TABLE_NAME, "NAME", values);
		if (rowId != -1) {
			// The returned URI is built from GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE and the
			// SQLite row id, not from the URI the caller passed in.
			Uri geofenceUri = ContentUris.withAppendedId(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, rowId);
			getContext().getContentResolver().notifyChange(geofenceUri, null);
			getContext().sendBroadcast(new Intent("transtech.AF.Android.messaging.ACTION_GEOFENCE_UPDATED"));
			return geofenceUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/** 
	 * Called by the system to create the geofence provider helper class.
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened, and created or upgraded, on
		// the first getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** 
	 * Called by the system to query for geofences.
	 * 
	 * @see android.database.sqlite.SQLiteQueryBuilder#query(SQLiteDatabase,
	 *      String[], String, String[], String, String, String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();		
		
		switch (sUriMatcher.match(uri)) {
		case GEOFENCES_TAG:
			break;
		case GEOFENCE_ITEM_TAG:
			qb.appendWhere("_id = ");
			// The path id is quoted as an SQL string literal in the builder's own WHERE, which the
			// query then ANDs with any caller selection.
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		qb.setTables(GEOFENCES_TABLE_NAME);
		qb.setProjectionMap(projectionMap);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		
		// Ties the cursor to the requested URI, so notifyChange calls from the write methods can
		// signal it to refresh.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
		
	}

	/** 
	 * Called by the system to update geofences.
	 * 
	 * @see android.database.sqlite.SQLiteDatabase#update(String, ContentValues,
	 *      String, String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case GEOFENCES_TAG:
			// Without an id, the caller's selection alone drives the update; a null selection
			// updates every row.
			break;
		case GEOFENCE_ITEM_TAG:
			// As in delete, the path id is bound last to match the appended ? placeholder.
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		count = db.update(GEOFENCES_TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().sendBroadcast(new Intent("transtech.AF.Android.messaging.ACTION_GEOFENCE_UPDATED"));
		return count;
	}

	/**
	 * When opened, the onCreate() method creates a new SQLite database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Constructor.
		 * @param context application context
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column here also appears in projectionMap; a new column needs an entry there
			// too, or query will not map it.
			db.execSQL("CREATE TABLE " + GEOFENCES_TABLE_NAME + " ("
					+ "_id" + " INT PRIMARY KEY,"
					+ "ENTRY_ODO" + " FLOAT, "
					+ "ENTRY_TIME" + " LONG, "
					+ "STATE" + " TEXT, "
					+ "NAME" + " TEXT, "
					+ "VERSION" + " INT, "
					+ "CATEGORY" + " TEXT, "
					+ "CIRCLE_LAT" + " TEXT, "
					+ "CIRCLE_LNG" + " TEXT, "
					+ "CIRCLE_RAD" + " INT, "
					+ "OT_THRS" + " INT, "
					+ "UT_THRS" + " INT, "
					+ "SE_THRS_SPD" + " INT, "
					+ "SE_OFFSET_SPD" + " INT, "
					+ "SE_SPD_DUR" + " INT, "
					+ "FLAGS" + " INT, "
					+ "DEF" + " TEXT, "
					+ "GROUP_ID" + " TEXT, "
					+ "NOTIFICATION" + " TEXT, "
					+ "USE_IN_SPEED_ASSIST" + " INT "
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the exact 7-to-8 step migrates in place, adding NOTIFICATION and
			// USE_IN_SPEED_ASSIST with defaults for rows already stored.
			if (oldVersion == 7 && newVersion == 8) {
				db.execSQL("ALTER TABLE " + GEOFENCES_TABLE_NAME + " ADD COLUMN " + "NOTIFICATION" + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + GEOFENCES_TABLE_NAME + " ADD COLUMN " + "USE_IN_SPEED_ASSIST" + " INT DEFAULT 0");
			} else {
				// Any other pair, for example 6 to 8, drops the table and recreates it empty,
				// losing every stored geofence.
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS geofences");
				onCreate(db);
			}
		}
	}

	/**
	 * Set in onCreate and read by each data method, so none of them may run before onCreate.
	 */
	private DatabaseHelper dbHelper;

}
