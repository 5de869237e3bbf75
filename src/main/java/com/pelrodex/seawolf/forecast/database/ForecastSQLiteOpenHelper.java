/*
 * Defines the table and column names used by the data source and creates the forecast database
 * schema. The Android helper calls onCreate the first time the database is opened, which runs the
 * three create statements. It calls onUpgrade when DATABASE_VERSION is higher than the stored
 * version, dropping all three tables and recreating them, so every stored row is lost.
 */
package com.pelrodex.seawolf.forecast.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ForecastSQLiteOpenHelper  extends SQLiteOpenHelper  {


	/**
	 * The constants are protected so the data source in the same package can build its queries
	 * with them.
	 */
	protected static final String TABLE_LOCATIONS = "locations";
	
	
	protected static final String TABLE_LOCATION_3H ="location_3h";
	protected static final String TABLE_LOCATION_DAILY = "location_daily";	

	/**
	 * _id is the autoincrement primary key in every table, while forecast rows link to a place
	 * through location_id.
	 */
	protected static final String COLUMN_ID = "_id";
	protected static final String COLUMN_LOCATION_ID = "location_id";
	protected static final String COLUMN_PLACE_NAME = "place_name";
	protected static final String COLUMN_TIMESTAMP = "timestamp";
	protected static final String COLUMN_DT = "dt";
	protected static final String COLUMN_TEMP_DAY = "temp_day";
	protected static final String COLUMN_TEMP_MIN = "temp_min";
	protected static final String COLUMN_TEMP_MAX = "temp_max";
	protected static final String COLUMN_TEMP_NIGHT = "temp_night";
	protected static final String COLUMN_TEMP_EVE = "temp_eve";
	protected static final String COLUMN_TEMP_MORN = "temp_morn";
	protected static final String COLUMN_PRESSURE = "pressure";
	protected static final String COLUMN_HUMIDITY = "humidity";
	protected static final String COLUMN_WEATHER_ID = "weather_id";
	protected static final String COLUMN_WEATHER_MAIN = "weather_main";
	protected static final String COLUMN_WEATHER_DESCRIPTION = "weather_description";
	protected static final String COLUMN_WEATHER_ICON = "weather_icon";
	protected static final String COLUMN_SPEED = "speed";
	protected static final String COLUMN_DEG = "deg";
	protected static final String COLUMN_CLOUD = "cloud";
	protected static final String COLUMN_SNOW = "snow";
	protected static final String COLUMN_RAIN = "rain";
	protected static final String COLUMN_DT_TXT = "dt_txt";


	protected static final String DATABASE_NAME = "forecast";
	/**
	 * Raising this value makes the helper call onUpgrade on the next open, which discards all
	 * data.
	 */
	protected static final int DATABASE_VERSION = 1;
	/**
	 * location_id here has no declared type, unlike in the forecast tables, so SQLite gives it no
	 * type affinity and stores values as supplied.
	 */
	private static final String CREATE_TABLE_LOCATIONS = "create table " + TABLE_LOCATIONS
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_PLACE_NAME + " text not null, " 
						+ COLUMN_LOCATION_ID
			+ ");";
	/**
	 * Rain is declared before snow here. Reads don't depend on this, because the data source names
	 * its columns explicitly in its projections.
	 */
	private static final String CREATE_TABLE_THREE_H = "create table " + TABLE_LOCATION_3H
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_PLACE_NAME + " text not null, " 
		    + COLUMN_LOCATION_ID + " integer not null, " 
		    + COLUMN_TIMESTAMP + " double not null, " 
		    + COLUMN_DT + " integer not null, " 
		    + COLUMN_DT_TXT + " text not null, "
			+ COLUMN_TEMP_DAY + " real not null, " 
		    + COLUMN_TEMP_MIN + " real not null, " 
		    + COLUMN_TEMP_MAX + " real not null, " 
		    + COLUMN_PRESSURE + " real not null, " 
		    + COLUMN_HUMIDITY + " integer not null, " 
		    + COLUMN_WEATHER_ID + " integer not null, " 
		    + COLUMN_WEATHER_MAIN + " text not null, " 
		    + COLUMN_WEATHER_DESCRIPTION + " text not null, " 
		    + COLUMN_WEATHER_ICON + " text not null, " 
		    + COLUMN_SPEED + " real not null, " 
		    + COLUMN_DEG + " integer not null, " 
		    + COLUMN_CLOUD + " real not null, "
		    + COLUMN_RAIN + " real not null, "
		    + COLUMN_SNOW + " real not null"
			+ ");";
	/**
	 * The daily table adds night, evening and morning temperatures and has no dt_txt. Every column
	 * except _id is not null, so an insert that leaves one of them out fails.
	 */
	private static final String CREATE_TABLE_DAILY = "create table " + TABLE_LOCATION_DAILY
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_PLACE_NAME + " text not null, " 
		    + COLUMN_LOCATION_ID + " integer not null, " 
		    + COLUMN_TIMESTAMP + " double not null, " 
		    + COLUMN_DT + " integer not null, " 
		    + COLUMN_TEMP_DAY + " real not null, " 
		    + COLUMN_TEMP_MIN + " real not null, " 
		    + COLUMN_TEMP_MAX + " real not null, " 
		    + COLUMN_TEMP_NIGHT + " real not null, " 
		    + COLUMN_TEMP_EVE + " real not null, " 
		    + COLUMN_TEMP_MORN + " real not null, " 
		    + COLUMN_PRESSURE + " real not null, " 
		    + COLUMN_HUMIDITY + " integer not null, " 
		    + COLUMN_WEATHER_ID + " integer not null, " 
		    + COLUMN_WEATHER_MAIN + " text not null, " 
		    + COLUMN_WEATHER_DESCRIPTION + " text not null, " 
		    + COLUMN_WEATHER_ICON + " text not null, " 
		    + COLUMN_SPEED + " real not null, " 
		    + COLUMN_DEG + " integer not null, " 
		    + COLUMN_CLOUD + " real not null, "
		    + COLUMN_RAIN + " real not null, "
		    + COLUMN_SNOW + " real not null"
			+ ");";

	/**
	 * Passes a null cursor factory, so the default cursors are used, and opens the file named by
	 * DATABASE_NAME.
	 */
	public ForecastSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database does not yet exist, and the three statements run in the order
	 * given.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_LOCATIONS);
		database.execSQL(CREATE_TABLE_THREE_H);
		database.execSQL(CREATE_TABLE_DAILY);
	}

	/**
	 * Ignores the version numbers and rebuilds from scratch. "drop table if exists" keeps this
	 * from failing when a table is missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion ) {
		database.execSQL("drop table if exists " + TABLE_LOCATIONS);
		database.execSQL("drop table if exists " + TABLE_LOCATION_3H);
		database.execSQL("drop table if exists " + TABLE_LOCATION_DAILY);
		onCreate(database);
	}

}
