/*
 * Stores and reads back weather data in a local SQLite store with three tables: saved places,
 * daily forecasts and three-hour forecasts. A caller constructs the object, calls open() to get a
 * writable database, then uses the create, query and delete methods, and finally calls close().
 * Each create method inserts a row and immediately queries it back by its new _id, so the returned
 * object carries the generated key. Reads map cursor columns to objects by position, so each
 * projection array and its matching cursorTo method must list columns in the same order.
 */
package com.pelrodex.seawolf.forecast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelrodex.seawolf.forecast.location.DailyForecastLocation;
import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.Vector;

public class ForecastDataSource {

    /**
     * Null until open() runs, and every other method dereferences it, so open() must come before
     * any of them.
     */
    private SQLiteDatabase database;
    /**
     * Created in the constructor; it owns the underlying connection, which close() releases.
     */
    private ForecastSQLiteOpenHelper dbHelper;
    /**
     * Projection for daily rows, read by index 0 to 21 in cursorToDailyForecastLocation. The order
     * here, not the table's declared order, decides which index holds which value: snow is index
     * 20 and rain is 21 here, even though the table declares rain first.
     */
    private String[] allDailyColumns = {
            ForecastSQLiteOpenHelper.COLUMN_ID,
            ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME,
            ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID,
            ForecastSQLiteOpenHelper.COLUMN_TIMESTAMP,
            ForecastSQLiteOpenHelper.COLUMN_DT,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_DAY,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_MIN,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_MAX,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_NIGHT,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_EVE,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_MORN,
            ForecastSQLiteOpenHelper.COLUMN_PRESSURE,
            ForecastSQLiteOpenHelper.COLUMN_HUMIDITY,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_ID,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_MAIN,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_DESCRIPTION,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_ICON,
            ForecastSQLiteOpenHelper.COLUMN_SPEED,
            ForecastSQLiteOpenHelper.COLUMN_DEG,
            ForecastSQLiteOpenHelper.COLUMN_CLOUD,
            ForecastSQLiteOpenHelper.COLUMN_SNOW,
            ForecastSQLiteOpenHelper.COLUMN_RAIN,
    };
    /**
     * Projection for three-hour rows, read by index 0 to 19 in cursorToThreeHForecastLocation.
     * dt_txt sits at index 5 and there are no night, evening or morning temperatures, so indexes
     * after 4 differ from the daily layout.
     */
    private String[] allThreeHColumns = {
            ForecastSQLiteOpenHelper.COLUMN_ID,
            ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME,
            ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID,
            ForecastSQLiteOpenHelper.COLUMN_TIMESTAMP,
            ForecastSQLiteOpenHelper.COLUMN_DT,
            ForecastSQLiteOpenHelper.COLUMN_DT_TXT,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_DAY,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_MIN,
            ForecastSQLiteOpenHelper.COLUMN_TEMP_MAX,
            ForecastSQLiteOpenHelper.COLUMN_PRESSURE,
            ForecastSQLiteOpenHelper.COLUMN_HUMIDITY,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_ID,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_MAIN,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_DESCRIPTION,
            ForecastSQLiteOpenHelper.COLUMN_WEATHER_ICON,
            ForecastSQLiteOpenHelper.COLUMN_SPEED,
            ForecastSQLiteOpenHelper.COLUMN_DEG,
            ForecastSQLiteOpenHelper.COLUMN_CLOUD,
            ForecastSQLiteOpenHelper.COLUMN_SNOW,
            ForecastSQLiteOpenHelper.COLUMN_RAIN
    };
    /**
     * Projection for saved places, read by index 0 to 2 in cursorToFavouriteLocation.
     */
    private String[] allLocationComuns = {
            ForecastSQLiteOpenHelper.COLUMN_ID,
            ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME,
            ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID,
    };

    /**
     * 26 × 3,600,000 = 93,600,000 ms. The product is computed in int and stays within int range
     * before it is widened to long.
     */
    private static final long TWENTYSIX_HOURS_IN_MILLISECONDS = 3600000 * 26;

    public ForecastDataSource(Context context) {
        dbHelper = new ForecastSQLiteOpenHelper(context);
    }

    /**
     * Must be called before any other method, since they all use the database field it sets.
     * getWritableDatabase may create or upgrade the schema through the helper's onCreate or
     * onUpgrade.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's database, so open() is needed again before any further query or write.
     */
    public void close() {
        dbHelper.close();
    }


    /**
     * Inserts a place and returns it as stored, including its generated _id, by querying the row
     * back by that key.
     */
    public FavouriteLocation createFavouriteLocation(String placeName, long locationId) {
        ContentValues values = new ContentValues();

        values.put(ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME, placeName);
        values.put(ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID, locationId);

        // insert returns the new row id, which the query below uses to fetch exactly this row.
        long insertID = database.insert(ForecastSQLiteOpenHelper.TABLE_LOCATIONS, null, values);

        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATIONS, allLocationComuns,
                ForecastSQLiteOpenHelper.COLUMN_ID + " = " + insertID, null, null, null, null);

        cursor.moveToFirst();

        FavouriteLocation newFavouriteLocation = cursorToFavouriteLocation(cursor);
        cursor.close();
        return newFavouriteLocation;
    }

    /**
     * Stores one daily forecast row for a place and returns it as read back from the table. It
     * returns null when no row has the returned id, which is the case when insert reports failure
     * with -1.
     */
    public DailyForecastLocation createDailyForecastLocation(String placeName, long locationId, long timestamp,
                                                             long dt, double temp_day, double temp_min, double temp_max, double temp_night,
                                                             double temp_eve, double temp_morn, double pressure, int humidity, long weatherId,
                                                             String weatherMain, String weatherDescription, String weatherIcon, double speed, double deg,
                                                             double cloud, double snow, double rain) {

        ContentValues values = new ContentValues();
        values.put(ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME, placeName);
        values.put(ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID, locationId);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(ForecastSQLiteOpenHelper.COLUMN_DT, dt);

        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_DAY, temp_day);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_MIN, temp_min);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_MAX, temp_max);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_NIGHT, temp_night);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_EVE, temp_eve);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_MORN, temp_morn);

        values.put(ForecastSQLiteOpenHelper.COLUMN_PRESSURE, pressure);
        values.put(ForecastSQLiteOpenHelper.COLUMN_HUMIDITY, humidity);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_ID, weatherId);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_MAIN, weatherMain);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_DESCRIPTION, weatherDescription);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_ICON, weatherIcon);
        values.put(ForecastSQLiteOpenHelper.COLUMN_SPEED, speed);
        values.put(ForecastSQLiteOpenHelper.COLUMN_DEG, deg);
        values.put(ForecastSQLiteOpenHelper.COLUMN_CLOUD, cloud);
        values.put(ForecastSQLiteOpenHelper.COLUMN_SNOW, snow);
        values.put(ForecastSQLiteOpenHelper.COLUMN_RAIN, rain);

        long insertID = database.insert(ForecastSQLiteOpenHelper.TABLE_LOCATION_DAILY, null, values);

        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_DAILY, allDailyColumns,
                ForecastSQLiteOpenHelper.COLUMN_ID + " = " + insertID, null, null, null, null);
        // Stays null when the cursor is empty, which is how a failed insert reaches the caller.
        DailyForecastLocation daily = null;
        if (cursor.moveToFirst())
            daily = cursorToDailyForecastLocation(cursor);
        cursor.close();
        return daily;

    }

    /**
     * Uses the same insert-then-read-back pattern as the daily version, for the three-hour table
     * with its extra dt_txt text. It returns null when the read-back finds no row.
     */
    public ThreeHForecastLocation createThreeHForecastLocation(String placeName, long locationId, long timestamp,
                                                               long dt, String dt_txt, double temp_day, double temp_min, double temp_max,
                                                               double pressure, int humidity, int weatherId, String weatherMain, String weatherDescription,
                                                               String weatherIcon, double speed, double deg, double cloud, double snow, double rain) {

        ContentValues values = new ContentValues();
        values.put(ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME, placeName);
        values.put(ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID, locationId);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(ForecastSQLiteOpenHelper.COLUMN_DT, dt);
        values.put(ForecastSQLiteOpenHelper.COLUMN_DT_TXT, dt_txt);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_DAY, temp_day);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_MIN, temp_min);
        values.put(ForecastSQLiteOpenHelper.COLUMN_TEMP_MAX, temp_max);
        values.put(ForecastSQLiteOpenHelper.COLUMN_PRESSURE, pressure);
        values.put(ForecastSQLiteOpenHelper.COLUMN_HUMIDITY, humidity);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_ID, weatherId);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_MAIN, weatherMain);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_DESCRIPTION, weatherDescription);
        values.put(ForecastSQLiteOpenHelper.COLUMN_WEATHER_ICON, weatherIcon);
        values.put(ForecastSQLiteOpenHelper.COLUMN_SPEED, speed);
        values.put(ForecastSQLiteOpenHelper.COLUMN_DEG, deg);
        values.put(ForecastSQLiteOpenHelper.COLUMN_CLOUD, cloud);
        values.put(ForecastSQLiteOpenHelper.COLUMN_SNOW, snow);
        values.put(ForecastSQLiteOpenHelper.COLUMN_RAIN, rain);

        long insertID = database.insert(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H, null, values);
        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H, allThreeHColumns,
                ForecastSQLiteOpenHelper.COLUMN_ID + " = " + insertID, null, null, null, null);
        ThreeHForecastLocation forecast = null;
        if (cursor.moveToFirst())
            forecast = cursorToThreeHForecastLocation(cursor);
        cursor.close();

        return forecast;
    }

    /**
     * Removes every saved place whose name equals the argument. The name is bound as a selection
     * argument, and if no row matches, nothing is removed.
     */
    public void deleteFavouriteLocation(String name) {
        System.out.println("FavouriteLocation deleted with name: " + name);
        database.delete(ForecastSQLiteOpenHelper.TABLE_LOCATIONS,
                ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME + " =?", new String[]{name});
    }

    /**
     * Returns the location_id of the first three-hour row whose place name equals name. If there
     * is none and name equals the place WindManager reports in LOCAL mode, it retries with
     * WindManager's location name. It returns 0 when neither lookup finds a row.
     */
    public long getThreeHLocationIdByName(String name){
        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H, new String[] { ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID},
                ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME + " =?", new String[] { name }, null, null, null);

        if (cursor.moveToFirst()) {
            return cursor.getLong(0);
        }else{
            // The place is read while the mode is LOCAL, and then the previous mode is restored,
            // so the caller's mode is left as it was.
            WindManager windManager = WindManager.getInstance();

            // save to a temp variable all the required data
            WindManager.LocationMode tempLocationMode = windManager.getLocationMode();
            windManager.setLocationMode(WindManager.LocationMode.LOCAL); // set the Location Mode to LOCAL
            String tempPlace = windManager.getPlace();

            //set the Location Mode to the original Location Mode with the required values
            windManager.setLocationMode(tempLocationMode);

            // Only this case gets a second lookup; any other unknown name falls through to 0.
            if(name.equals(tempPlace)){
                // getLocationName is called after the original mode has been restored, not while
                // the mode is LOCAL.
                cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H, new String[] { ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID},
                        ForecastSQLiteOpenHelper.COLUMN_PLACE_NAME + " =?", new String[] { windManager.getLocationName() }, null, null, null);
                if (cursor.moveToFirst()) {   // if last known location was found, set it as the forecast location
                    return cursor.getLong(0);
                }
            }
        }
        // 0 signals that no row was found by either lookup.
        return 0;

    }
    /**
     * Deletes every daily row with this location_id, not the row with this _id, so all the days
     * stored for the place go at once.
     */
    public void deleteDailyForecastLocation(long id) {
        System.out.println("DailyForecastLocation deleted with id: " + id);
        database.delete(ForecastSQLiteOpenHelper.TABLE_LOCATION_DAILY,
                ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID + " = " + id, null);
    }

    /**
     * Like deleteDailyForecastLocation, this matches on location_id and removes all three-hour
     * rows for that place.
     */
    public void deleteThreeHForecastLocation(long id) {
        System.out.println("ThreeHForecastLocation deleted with id: " + id);
        database.delete(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H,
                ForecastSQLiteOpenHelper.COLUMN_LOCATION_ID + " = " + id, null);
    }

    public void deleteOldRecords() {    // deletes all the records older than 26 hours
        // Example: at 200,000,000 ms the cut-off is 200,000,000 − 93,600,000 = 106,400,000. Rows
        // whose dt is below that are removed from both forecast tables, and saved places are
        // untouched.
        long TwentySixHoursAgoTime = System.currentTimeMillis() - TWENTYSIX_HOURS_IN_MILLISECONDS;
        database.delete(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H, ForecastSQLiteOpenHelper.COLUMN_DT + " < " + TwentySixHoursAgoTime, null);
        database.delete(ForecastSQLiteOpenHelper.TABLE_LOCATION_DAILY, ForecastSQLiteOpenHelper.COLUMN_DT + " < " + TwentySixHoursAgoTime, null);
    }

    /**
     * Returns every saved place in query order. An empty table gives an empty Vector, because
     * isAfterLast is true straight after moveToFirst.
     */
    public Vector<FavouriteLocation> getAllFavouriteLocations() {
        Vector<FavouriteLocation> favouriteLocations = new Vector<FavouriteLocation>();

        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATIONS, allLocationComuns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FavouriteLocation location = cursorToFavouriteLocation(cursor);
            favouriteLocations.add(location);
            cursor.moveToNext();
        }
        cursor.close();
        return favouriteLocations;
    }

    /**
     * Walks the whole daily table the same way as getAllFavouriteLocations.
     */
    public Vector<DailyForecastLocation> getAllDailyForecastLocations() {
        Vector<DailyForecastLocation> forecastLocations = new Vector<DailyForecastLocation>();

        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_DAILY,
                allDailyColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DailyForecastLocation daily = cursorToDailyForecastLocation(cursor);
            forecastLocations.add(daily);
            cursor.moveToNext();
        }
        cursor.close();
        return forecastLocations;
    }

    /**
     * Walks the whole three-hour table the same way, returning an empty Vector for an empty table.
     */
    public Vector<ThreeHForecastLocation> getAllThreeHForecastLocations() {
        Vector<ThreeHForecastLocation> forecastLocations = new Vector<ThreeHForecastLocation>();

        Cursor cursor = database.query(ForecastSQLiteOpenHelper.TABLE_LOCATION_3H,
                allThreeHColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ThreeHForecastLocation threeHForecast = cursorToThreeHForecastLocation(cursor);
            forecastLocations.add(threeHForecast);
            cursor.moveToNext();
        }
        cursor.close();
        return forecastLocations;
    }

    /**
     * Indexes 0 to 2 match allLocationComuns. The caller must have the cursor positioned on a row.
     */
    private FavouriteLocation cursorToFavouriteLocation(Cursor cursor) {
        FavouriteLocation location = new FavouriteLocation();
        location.setId(cursor.getLong(0));
        location.setLocationName(cursor.getString(1));
        location.setLocationId(cursor.getLong(2));
        return location;
    }

    /**
     * Each index matches the position in allDailyColumns, so adding or reordering a column there
     * requires changing these indexes together.
     */
    private DailyForecastLocation cursorToDailyForecastLocation(Cursor cursor) {
        DailyForecastLocation daily = new DailyForecastLocation();
        daily.setId(cursor.getLong(0));
        daily.setLocationName(cursor.getString(1));
        daily.setLocationId(cursor.getLong(2));
        daily.setTimestamp(cursor.getLong(3));
        daily.setDt(cursor.getLong(4));
        daily.setTempDay(cursor.getDouble(5));
        daily.setTempMin(cursor.getDouble(6));
        daily.setTempMax(cursor.getDouble(7));
        daily.setTempNight(cursor.getDouble(8));
        daily.setTempEve(cursor.getDouble(9));
        daily.setTempMorn(cursor.getDouble(10));
        daily.setPressure(cursor.getDouble(11));
        daily.setHumidity(cursor.getInt(12));
        daily.setWeatherID(cursor.getInt(13));
        daily.setWeatherMain(cursor.getString(14));
        daily.setWeatherDescription(cursor.getString(15));
        daily.setWeatherIcon(cursor.getString(16));
        daily.setSpeed(cursor.getFloat(17));
        daily.setDeg(cursor.getInt(18));
        daily.setCloud(cursor.getFloat(19));
        daily.setSnow(cursor.getFloat(20));
        daily.setRain(cursor.getFloat(21));
        return daily;
    }


    /**
     * Indexes follow allThreeHColumns. Index 6 holds temp_day, which is stored through setTemp.
     */
    private ThreeHForecastLocation cursorToThreeHForecastLocation(Cursor cursor) {
        ThreeHForecastLocation threeHForecast = new ThreeHForecastLocation();
        threeHForecast.setId(cursor.getLong(0));
        threeHForecast.setLocationName(cursor.getString(1));
        threeHForecast.setLocationId(cursor.getLong(2));
        threeHForecast.setTimestamp(cursor.getLong(3));
        threeHForecast.setDt(cursor.getLong(4));
        threeHForecast.setDtTxt(cursor.getString(5));
        threeHForecast.setTemp(cursor.getDouble(6));
        threeHForecast.setTempMin(cursor.getDouble(7));
        threeHForecast.setTempMax(cursor.getDouble(8));
        threeHForecast.setPressure(cursor.getDouble(9));
        threeHForecast.setHumidity(cursor.getInt(10));
        threeHForecast.setWeatherID(cursor.getInt(11));
        threeHForecast.setWeatherMain(cursor.getString(12));
        threeHForecast.setWeatherDescription(cursor.getString(13));
        threeHForecast.setWeatherIcon(cursor.getString(14));
        threeHForecast.setSpeed(cursor.getDouble(15));
        threeHForecast.setDeg(cursor.getInt(16));
        threeHForecast.setCloud(cursor.getFloat(17));
        threeHForecast.setSnow(cursor.getFloat(18));
        threeHForecast.setRain(cursor.getFloat(19));
        return threeHForecast;
    }
}
