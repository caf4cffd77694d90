/*
 * Keeps the app's local SQLite schema. The framework runs onCreate when the database file is first
 * opened, and that method executes the four CREATE strings. It runs onUpgrade whenever the stored
 * version is below DATABASE_VERSION, and onUpgrade drops those tables and reruns onCreate, so
 * every upgrade discards all rows.
 */
package com.melvolin.halfordsbikemiles.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MelvolinBikeMiles.db";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which wipes every
	 * table.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String JOURNEY_CREATE = "CREATE TABLE Journey (Id INTEGER PRIMARY KEY AUTOINCREMENT,Date TEXT,Distance TEXT,BikeMiles TEXT);";
	private static final String BADGE_CREATE = "CREATE TABLE Badge (Id INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Description TEXT,ImageUrl TEXT,Progress Integer,Earned Integer,EarnedDate TEXT);";
	private static final String GOAL_CREATE = "CREATE TABLE Goal (Id INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Description TEXT,Target TEXT,Progress Integer);";
	private static final String FAILED_JOURNEY_CREATE = "CREATE TABLE FailedJourney (Id INTEGER PRIMARY KEY AUTOINCREMENT,Distance TEXT,StartPoint TEXT,EndPoint TEXT,Type TEXT);";
	
	private Context context;
	
	
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(JOURNEY_CREATE);
		database.execSQL(BADGE_CREATE);
		database.execSQL(GOAL_CREATE);
		database.execSQL(FAILED_JOURNEY_CREATE);
		// Runs on each fresh creation, including the one onUpgrade triggers; deleteFile simply
		// returns false when the file is absent.
		context.deleteFile("journeys.data");
		context.deleteFile("gpsdata.data");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS Journey");
		db.execSQL("DROP TABLE IF EXISTS Badge");
		db.execSQL("DROP TABLE IF EXISTS Goal");
		db.execSQL("DROP TABLE IF EXISTS FailedJourney");
		// DROP TABLE IF EXISTS tolerates tables missing from older schemas, so the plain CREATE
		// TABLE statements in onCreate cannot collide with leftovers.
		onCreate(db);
	}

}
