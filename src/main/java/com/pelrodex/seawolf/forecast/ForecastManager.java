/*
 * Keeps a single shared store of OpenWeatherMap forecasts for the current location and each
 * favourite location, and turns its raw values into display text. A fetch runs as a background
 * task that downloads the three-hour forecast, writes it to the database and reloads the in-memory
 * lists. When it finishes, it schedules the daily forecast for the same id, and each daily
 * completion starts the next favourite. Parsing, list reloads, freshness checks and list filtering
 * all lock this instance, so screens never read a list while it is being cleared and rebuilt.
 * Registered listeners hear of success, failure or data that is already fresh.
 */
package com.pelrodex.seawolf.forecast;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ImageView;

import com.pelrodex.achaeanslib.common.strings.TopAlignSuperscriptSpan;
import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.database.ForecastDataSource;
import com.pelrodex.seawolf.forecast.location.DailyForecastLocation;
import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.forecast.location.ForecastLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.tools.Utils;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastManager {

    public enum TemperatureUnit {CELSIUS, FAHRENHEIT};

    public enum ForecastType {THREE_H, DAILY};

    /**
     * Callbacks that run on the thread that calls the notify methods, which from the tasks is the
     * main thread. onDataAlreadyUpdated receives the location name of a daily row that is still
     * fresh.
     */
    public interface OnForecastDataListener {
        void onDataReady();

        void onRequestFailed();

        void onDataAlreadyUpdated(String locationName);
    }

    public static final String DOTS_SPACE = ": ";

    /**
     * Base endpoint for the three-hour request; get3HForecastUrl appends the id, key and language
     * query.
     */
    public static final String FORECAST_URL = "https://api.openweathermap.org/data/2.5/forecast";
    /**
     * Added to a Kelvin value to give Celsius, for example 300 + (-273.15) = 26.85.
     */
    public static final double ZERO_KELVIN = -273.15;
    private static final String MM = "mm";
    /**
     * Compared as text because the response code is read with getString, which turns a numeric cod
     * of 200 into the string "200".
     */
    private static final String OK_COD = "200";
    private final static String TAG = ForecastManager.class.getSimpleName();

    /**
     * Created once by initialize; getInstance returns null until then.
     */
    private static ForecastManager instance;

    private SharedPreferences preferences;
    /**
     * Vector keeps add, remove and iteration synchronized per call. addOnForecastDataListener
     * skips listeners that are already present.
     */
    private Vector<OnForecastDataListener> forecastDataListeners;
    private WindManager windManager;
    private Vector<FavouriteLocation> favouriteLocations;
    private Vector<ThreeHForecastLocation> threeHForecastLocations;
    private Vector<DailyForecastLocation> dailyForecastLocations;
    private ForecastDataSource forecastLocationDataSource;
    private TemperatureUnit temperatureUnit;
    private Activity activity;
    /**
     * Non-null while a three-hour fetch is running; requestForecastData starts a new one only when
     * this slot is empty. The task clears it when it finishes or is cancelled.
     */
    private ForecastDataTask threeHForecastDataTask;
    /**
     * Same one-at-a-time slot for the daily fetch, filled from the timer started after a
     * three-hour fetch.
     */
    private ForecastDataTask dailyForecastDataTask;
    /**
     * Position in favouriteLocations of the favourite currently being fetched in the daily chain,
     * or -1 when no chain is running. Static, so it is shared by every task.
     */
    private static int forecastRequestNumber = -1;

    /**
     * Scratch fields filled for one list entry at a time by get3HForecastData and overwritten for
     * each entry before it is written to the database. They are only touched inside that method's
     * synchronized block.
     */
    private String dt_txt;
    private long dt_3h;
    private double temp;
    private double temp_min;
    private double temp_max;
    private double pressure_3h;
    private double sea_level;
    private double grnd_level;
    private int humidity_3h;
    private double temp_kf;
    private int id_weather_3h;
    private String main_weather_3h;
    private String description_weather_3h;
    private String icon_weather_3h;
    private double speed_3h;
    private double deg_3h;
    private int all;
    private double rain_3h;
    private double snow_3h;
    private String cod_3h;
    private String name_3h;

    /**
     * Scratch fields for one daily entry, used the same way by getDailyForecastData.
     */
    private long id_weather_daily;
    private String main_weather_daily;
    private String description_weather_daily;
    private String icon_weather_daily;
    private long dt_daily;
    private double pressure_daily;
    private int humidity_daily;
    private double speed_daily;
    private double deg_daily;
    private double clouds_daily;
    private double day;
    private double min;
    private double max;
    private double night;
    private double eve;
    private double morn;
    private String cod_daily;
    private String name_daily;
    private double rain_daily;
    private double snow_daily;


    /**
     * Builds the singleton on the first call only. Later calls return the existing instance and
     * ignore the argument.
     */
    public static ForecastManager initialize(Application application) {
        if (instance == null) {
            instance = new ForecastManager(application);
        }
        return instance;
    }

    /**
     * Remembers the given activity so that later string lookups and analytics calls use it. Any
     * method that reads activity needs at least one call with a non-null activity first.
     */
    public static ForecastManager getInstance(Activity activity) {
        if (instance == null) {
            Log.e(TAG, "Call initialize before");
            return null;
        } else {
            if (activity != null) {
                instance.setActivity(activity);
            }
            return instance;
        }
    }

    public static ForecastManager getInstance() {
        return getInstance(null);
    }

    /**
     * Reads the saved unit, where true or a missing key means Celsius. It opens the database and
     * prunes old rows, then loads the lists before any request, because shouldRequest reads those
     * lists to decide freshness. Every exception in that setup is logged, not thrown.
     */
    public ForecastManager(Application application) {
        // SharedPreferences
        preferences = application.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        temperatureUnit = preferences.getBoolean("celsiusOrFahrenheit", true) ? ForecastManager.TemperatureUnit.CELSIUS : ForecastManager.TemperatureUnit.FAHRENHEIT;

        forecastDataListeners = new Vector<OnForecastDataListener>();

        windManager = WindManager.getInstance();
        // Puts the wind manager in local mode before its location id is read.
        windManager.setLocationMode(WindManager.LocationMode.LOCAL);

        favouriteLocations = new Vector<FavouriteLocation>();
        threeHForecastLocations = new Vector<ThreeHForecastLocation>();
        dailyForecastLocations = new Vector<DailyForecastLocation>();

        try {
            forecastLocationDataSource = new ForecastDataSource(application);
            forecastLocationDataSource.open();
            forecastLocationDataSource.deleteOldRecords();

            refreshVectors();
            // A location id of 0 is treated as "no current location", so no fetch is made for it.
            if (windManager.getLocationId() != 0) {
                requestForecastData(windManager.getLocationId());
            }
            // Only the first request that passes shouldRequest can start a task while the
            // three-hour slot is taken. The remaining favourites are reached later through the
            // chain in onPostExecute.
            for (FavouriteLocation favouriteLocation : favouriteLocations) {
                requestForecastData(favouriteLocation.getLocationId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while setting up database: " + e.toString());
        }
    }

    /**
     * Replaces all three vectors with fresh copies from the database, so references handed out
     * earlier keep the old contents. Synchronized so that readers never see the lists halfway
     * through a swap.
     */
    private synchronized void refreshVectors() {
        favouriteLocations = forecastLocationDataSource.getAllFavouriteLocations();
        threeHForecastLocations = forecastLocationDataSource.getAllThreeHForecastLocations();
        dailyForecastLocations = forecastLocationDataSource.getAllDailyForecastLocations();
    }

    public ForecastManager.TemperatureUnit getTemperatureUnit() {
        return this.temperatureUnit;
    }

    /**
     * Stores the opposite of the requested unit first, because toggleTemperatureUnit flips it
     * back. The net effect is that the requested unit is set and also saved to preferences.
     */
    public void setTemperatureUnit(ForecastManager.TemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit.equals(ForecastManager.TemperatureUnit.CELSIUS) ? ForecastManager.TemperatureUnit.FAHRENHEIT : ForecastManager.TemperatureUnit.CELSIUS;
        toggleTemperatureUnit();
    }

    /**
     * Joins the converted speed, the unit text and the wind manager's text for the direction in
     * degrees.
     */
    public String getWindSpeedString(double windSpeed, int deg) {
        return ((windManager.getWindSpeedAccordingUnit(windSpeed)) + " " + windManager.getSpeedUnitString() + ((windManager.getMiddleWind(deg))));
    }

    /**
     * Shrinks only the unit part to 60 percent. For "12 km/h", the speed "12" has length 2, so the
     * span starts at index 3, just after the space, and ends at 3 + 4 = 7.
     */
    public SpannableString getWindSpeedString(double windSpeed) {
        String speedString = String.valueOf(windManager.getWindSpeedAccordingUnit(windSpeed));
        String unitMeasureString = windManager.getSpeedUnitString();

        String outputString = (speedString + " " + unitMeasureString);
        int startIndex = speedString.length() + 1;
        int endIndex = startIndex + unitMeasureString.length();

        SpannableString outputSpannableString = new SpannableString(outputString);
        outputSpannableString.setSpan(new RelativeSizeSpan(0.6f), startIndex, endIndex, 0);

        return outputSpannableString;
    }

    public String getUnitTemperatureString() {
        return this.temperatureUnit == ForecastManager.TemperatureUnit.CELSIUS ? "\u00b0C" : "\u00b0F";
    }

    public void notityOnRequestFailed() {
        for (OnForecastDataListener forecastDataListener : forecastDataListeners) {
            forecastDataListener.onRequestFailed();
        }
    }

    public void notifyOnDataReady() {
        for (OnForecastDataListener forecastDataListener : forecastDataListeners) {
            forecastDataListener.onDataReady();
        }
    }

    private void notifyOnDataAlreadyUpdated(String name) {
        for (OnForecastDataListener forecastDataListener : forecastDataListeners) {
            forecastDataListener.onDataAlreadyUpdated(name);
        }
    }

    /**
     * Converts from Kelvin using whichever unit is currently selected.
     */
    private double fromKelvin(double kelvin) {
        return temperatureUnit == TemperatureUnit.CELSIUS ? fromKelvinToCelsius(kelvin) : fromKelvinToFahrenheit(kelvin);
    }

    /**
     * Rounds to a whole degree, for example 300 K gives "27 °C", or 80 °F, since 26.85 × 1.8 + 32
     * = 80.33.
     */
    public String getTemperatureString(double kelvin) {
        return Math.round(fromKelvin(kelvin)) + " " + getUnitTemperatureString();
    }

    /**
     * Uses no space before the unit, so the last two characters are always the degree sign and the
     * letter. For "27°C" (length 4), both spans cover indexes 2 to 4, which raises the unit and
     * draws it at 40 percent size.
     */
    public SpannableString getTemperatureSpannableString(double kelvin, float size) {
        String temperatureString = Math.round(fromKelvin(kelvin)) + getUnitTemperatureString();
        int startIndex = temperatureString.length() - 2;
        int endIndex = temperatureString.length();

        SpannableString outputSpannableString = new SpannableString(temperatureString);
        outputSpannableString.setSpan(new TopAlignSuperscriptSpan(size), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        outputSpannableString.setSpan(new RelativeSizeSpan(0.4f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return outputSpannableString;
    }

    /**
     * Only the maximum carries the unit, giving text like "12 - 27 °C".
     */
    public String getMinMaxTemperatureString(double minTemperature, double maxTemperature) {
        return Math.round(fromKelvin(minTemperature)) + " - " + getTemperatureString(maxTemperature);
    }

    private double fromKelvinToCelsius(double kelvin) {
        return kelvin + ZERO_KELVIN;
    }

    private double fromKelvinToFahrenheit(double kelvin) {
        return ((kelvin + ZERO_KELVIN) * 1.8) + 32;
    }

    /**
     * Pass force to reload from the database before returning. Otherwise the last loaded vector is
     * returned as it is.
     */
    public Vector<FavouriteLocation> getFavouriteLocations(boolean force) {
        if (force) {
            refreshVectors();
        }
        return favouriteLocations;
    }

    /**
     * Works on a clone and iterates the original, so removing items never changes the list being
     * iterated. The current time is shifted by gmtOffset before comparing with each entry's dt.
     * Only entries for locationId whose dt is not before that shifted time are kept.
     */
    public synchronized Vector<ThreeHForecastLocation> getNotPastThreeHForecastLocations(long locationId, int gmtOffset) {
        Vector<ThreeHForecastLocation> locationList = (Vector<ThreeHForecastLocation>) threeHForecastLocations.clone();
        long currentMills_GMT = System.currentTimeMillis() + gmtOffset;
        for (ThreeHForecastLocation forecastLocation : threeHForecastLocations) {
            if (!(forecastLocation.getLocationId() == locationId && forecastLocation.getDt() >= currentMills_GMT)) {
                locationList.remove(forecastLocation);
            }
        }
        return locationList;
    }

    /**
     * Keeps an entry only if its id matches, its dt is not before the shifted current time, and
     * either element 0 of its literal date is at least that of now or element 4 of now is at most
     * its own. Elements 0 and 4 are parsed as integers and compared as the day and month.
     */
    public synchronized Vector<DailyForecastLocation> getNotPastDailyForecastLocations(long locationId, int gmtOffset) {
        Vector<DailyForecastLocation> locationList = (Vector<DailyForecastLocation>) dailyForecastLocations.clone();
        long currentMills_GMT = System.currentTimeMillis() + gmtOffset;
        for (DailyForecastLocation forecastLocation : dailyForecastLocations) {
            String[] currentDate = windManager.getLiteralDateFormat(currentMills_GMT);
            String[] dailyForecastDate = windManager.getLiteralDateFormat(forecastLocation.getDt());
            int currentDayNumber = (Integer.parseInt(currentDate[0]));
            int dayNumber = (Integer.parseInt(dailyForecastDate[0]));
            int currentMonthNumber = Integer.parseInt(currentDate[4]);
            int monthNumber = Integer.parseInt(dailyForecastDate[4]);
            if (!(forecastLocation.getLocationId() == locationId && forecastLocation.getDt() >= currentMills_GMT && (dayNumber >= currentDayNumber || currentMonthNumber <= monthNumber))) {
                locationList.remove(forecastLocation);
            }
        }
        return locationList;
    }

    /**
     * Closes the database; any fetch or favourite change after this would use a closed source.
     */
    public void onTerminate() {
        forecastLocationDataSource.close();
    }

    /**
     * Rotates the view to the forecast's wind degree. With refresh false the duration is 0, so the
     * arrow jumps to the angle with no visible motion.
     */
    public void startWindArrowAnimation(ImageView viewToAnimate, ForecastLocation forecastLocation, boolean refresh) {
        int durationMillis = 1000;
        ObjectAnimator anim = ObjectAnimator.ofFloat(viewToAnimate, "rotation", (float) forecastLocation.getDeg());
        if (refresh) {
            anim.setDuration(durationMillis);
        } else {
            anim.setDuration(0);
        }
        anim.start();
    }

    /**
     * Maps a weather icon code to a drawable, where day and night codes often share an image.
     * Returns 0 for null or for a code not listed here, so callers must handle 0.
     */
    public int getIconFromId(String icon) {
        int id = 0;
        if (icon != null) {
            if (icon.equals("01d")) id = R.drawable.zero_one_d;
            else if (icon.equals("01n")) id = R.drawable.zero_one_n;
            else if (icon.equals("02d")) id = R.drawable.zero_two_d;
            else if (icon.equals("02n")) id = R.drawable.zero_two_d;
            else if (icon.equals("03d") || icon.equals("03n")) id = R.drawable.zero_three_d;
            else if (icon.equals("04d") || icon.equals("04n")) id = R.drawable.zero_four_d;
            else if (icon.equals("09d") || icon.equals("09n")) id = R.drawable.zero_nine_d;
            else if (icon.equals("10d")) id = R.drawable.one_zero_d;
            else if (icon.equals("10n")) id = R.drawable.one_zero_n;
            else if (icon.equals("11d") || icon.equals("11n")) id = R.drawable.one_one_d;
            else if (icon.equals("13d") || icon.equals("13n")) id = R.drawable.one_three_d;
            else if (icon.equals("50d") || icon.equals("50n")) id = R.drawable.five_zero_d;
        }
        return id;
    }

    /**
     * The starting default is replaced by 0 in the final else, so any unlisted code also yields 0.
     */
    public int getSmallIconFromId(String icon) {
        int id = R.drawable.zero_two_d_small;
        if (icon.equals("01d")) id = R.drawable.zero_one_d_small;
        else if (icon.equals("01n")) id = R.drawable.zero_one_n_small;
        else if (icon.equals("02d") || icon.equals("02n")) id = R.drawable.zero_two_d_small;
        else if (icon.equals("03d") || icon.equals("03n")) id = R.drawable.zero_three_d_small;
        else if (icon.equals("04d") || icon.equals("04n")) id = R.drawable.zero_four_d_small;
        else if (icon.equals("09d") || icon.equals("09n")) id = R.drawable.zero_nine_d_small;
        else if (icon.equals("10d")) id = R.drawable.one_zero_d_small;
        else if (icon.equals("10n")) id = R.drawable.one_zero_n_small;
        else if (icon.equals("11d") || icon.equals("11n")) id = R.drawable.one_one_d_small;
        else if (icon.equals("13d") || icon.equals("13n")) id = R.drawable.one_three_d_small;
        else if (icon.equals("50d") || icon.equals("50n")) id = R.drawable.five_zero_d_small;
        else id = 0;
        return id;
    }

    public String getPressureString(double pressure) {
        return pressure + " hPa";
    }

    public String getHumidityString(int humidity) {
        // A humidity of 0 is shown as "-" instead of "0%".
        return (humidity == 0) ? activity.getString(R.string.hum) + DOTS_SPACE + "-" : activity.getString(R.string.hum) + DOTS_SPACE + humidity + "%";
    }

    public String getWeatherDescriptionString(String main, String description) {
        return main + " (" + description + ")";
    }

    /**
     * Flips the unit, saves the matching preference and sends an analytics event through the
     * activity. This needs the activity set by getInstance to be a SeaWolfActivity. commit writes
     * the preference synchronously.
     */
    public void toggleTemperatureUnit() {
        SharedPreferences.Editor editor = preferences.edit();
        if (temperatureUnit == TemperatureUnit.CELSIUS) {
            editor.putBoolean("celsiusOrFahrenheit", false);
            ((SeaWolfActivity) activity).sendAnalyticsEvent("Menu item", "Item selected", "Celsius temperature measure set", -1);
            temperatureUnit = TemperatureUnit.FAHRENHEIT;
        } else {
            editor.putBoolean("celsiusOrFahrenheit", true);
            ((SeaWolfActivity) activity).sendAnalyticsEvent("Menu item", "Item selected", "Fahrenheit temperature measure set", -1);
            temperatureUnit = TemperatureUnit.CELSIUS;
        }
        editor.commit();
    }

    public String get3HForecastUrl(long id) {
        return FORECAST_URL + "?id=" + id + "&APPID=YOUR_OPENWEATHERMAP_API_KEY&lang=" + windManager.getLanguage();
    }

    private String getDailyForecastUrl(long id) {
        // cnt=15 asks the daily endpoint for up to fifteen days.
        return "https://api.openweathermap.org/data/2.5/forecast/daily?id=" + id + "&APPID=YOUR_OPENWEATHERMAP_API_KEY" + "&lang=" + windManager.getLanguage() + "&cnt=15";
    }

    public void addOnForecastDataListener(OnForecastDataListener forecastDataListener) {
        if (!forecastDataListeners.contains(forecastDataListener)) {
            forecastDataListeners.add(forecastDataListener);
        }
    }

    public void removeOnForecastDataListener(OnForecastDataListener windDataListener) {
        forecastDataListeners.remove(windDataListener);
    }

    /**
     * Stores the name with the current-weather location id, hands that current weather to the wind
     * manager, then reloads the lists so isFavourite sees the new entry. A null argument does
     * nothing.
     */
    public void createFavouriteLocation(FavouriteLocation favouriteLocation) {
        if (favouriteLocation != null) {
            forecastLocationDataSource.createFavouriteLocation(favouriteLocation.getLocationName(), favouriteLocation.getFavouriteCurrentWeather().getLocationId());
            windManager.putFavouriteCurrentWeather(favouriteLocation.getFavouriteCurrentWeather());
            refreshVectors();
        }
    }

    /**
     * Deletes by location name, not by id, then reloads the lists.
     */
    public void deleteFavouriteLocation(FavouriteLocation favouriteLocation) {
        forecastLocationDataSource.deleteFavouriteLocation(favouriteLocation.getLocationName());
        refreshVectors();
    }

    /**
     * An id of -1 never counts as a favourite, even if a stored favourite had that id.
     */
    public boolean isFavourite(long id) {
        for (FavouriteLocation favouriteLocation : favouriteLocations) {
            if (id != -1 && favouriteLocation.getLocationId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the location id stored with the three-hour rows under this favourite's name.
     */
    public long getForecastLocationId(FavouriteLocation location) {
        return forecastLocationDataSource.getThreeHLocationIdByName(location.getLocationName());
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getMinTempString(double min) {
        return "Min" + DOTS_SPACE + getTemperatureString(min);
    }

    public String getMaxTempString(double max) {
        return "Max" + DOTS_SPACE + getTemperatureString(max);
    }

    public String getMorningTempString(double mor) {
        return activity.getString(R.string.morning) + DOTS_SPACE + getTemperatureString(mor);
    }

    public String getEveningTempString(double eve) {
        return activity.getString(R.string.evening) + DOTS_SPACE + getTemperatureString(eve);
    }

    public String getNightTempString(double night) {
        return activity.getString(R.string.night) + DOTS_SPACE + getTemperatureString(night);
    }

    public String getDayTempString(double day) {
        return activity.getString(R.string.day) + DOTS_SPACE + getTemperatureString(day);
    }

    /**
     * The fraction is dropped, so 72.9 shows as "72%".
     */
    public String getCloudnessString(float cloudness) {
        return activity.getString(R.string.cloudness) + DOTS_SPACE + (int) cloudness + "%";
    }

    /**
     * Truncates to two decimals: 1.237 becomes 123.7, floors to 123, and gives 1.23 mm.
     */
    public String getRainString(float rain) {
        return activity.getString(R.string.rain) + DOTS_SPACE + (Math.floor(rain * 100) / 100) + " " + MM;
    }

    public String getSnowString(float snow) {
        return activity.getString(R.string.snow) + DOTS_SPACE + (Math.floor(snow * 100) / 100) + " " + MM;
    }

    /**
     * Sunrise and sunset both show element 2 of the wind manager's literal date array.
     */
    public String getSunriseString(long sunrise) {
        String[] literalDate = windManager.getLiteralDateFormat(sunrise);
        return literalDate[2];
    }

    public String getSunsetString(long sunset) {
        String[] literalDate = windManager.getLiteralDateFormat(sunset);
        return literalDate[2];
    }

    /**
     * Returns true as soon as any three-hour row for the id is older than 600000 ms, which is ten
     * minutes. Otherwise a daily row newer than ten minutes notifies listeners and returns false.
     * With no rows at all it returns true. Example: three-hour rows 4 minutes old and a daily row
     * 3 minutes old give false plus an onDataAlreadyUpdated call. Callers should expect that
     * notification as a side effect.
     */
    private synchronized boolean shouldRequest(long id) {
        for (ThreeHForecastLocation location : threeHForecastLocations) {
            if (location.getLocationId() == id) {
                long millisPassed = System.currentTimeMillis() - location.getTimestamp();
                if (millisPassed > 600000) {
                    return true;
                }
            }
        }
        for (DailyForecastLocation dailyForecastLocation : dailyForecastLocations) {
            if (dailyForecastLocation.getLocationId() == id) {
                long millisPassed = System.currentTimeMillis() - dailyForecastLocation.getTimestamp();
                if (millisPassed < 600000) {
                    notifyOnDataAlreadyUpdated(dailyForecastLocation.getLocationName());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when this call started a three-hour task. It returns false when the data
     * is fresh, another three-hour task is running, or the executor rejected it. The favourite
     * chain relies on this result to skip ahead.
     */
    public boolean requestForecastData(long id) {
        if (shouldRequest(id)) {
            try {
                if (threeHForecastDataTask == null) {
                    threeHForecastDataTask = new ForecastDataTask(ForecastType.THREE_H);
                    threeHForecastDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                    return true;
                }
            } catch (RejectedExecutionException re) {
                Log.d(TAG, "Rejected async task: " + re.toString(), re);
            }
        }
        return false;
    }

    /**
     * Runs on a background thread. It downloads and parses the three-hour list, replaces this id's
     * rows in the database, then reloads the vectors. It returns true only for cod "200" with the
     * whole list parsed. A null response or missing field ends in the caught exception and false.
     */
    private boolean get3HForecastData(ForecastDataSource forecastLocationDataSource, long id) {
        Utils utils = new Utils();
        Utils.JSONParser jsonParser = utils.new JSONParser();

        // getting JSON string from URL
        JSONObject jObj = jsonParser.getJSONFromUrl(get3HForecastUrl(id), true);

        // JSON Node names
        final String TAG_COD = "cod";
        final String TAG_CITY = "city";
        final String TAG_LIST = "list";
        final String TAG_MAIN = "main";
        final String TAG_WEATHER = "weather";
        final String TAG_ID = "id";
        final String TAG_WEATHER_MAIN = "main";
        final String TAG_ICON = "icon";
        final String TAG_WIND = "wind";
        final String TAG_CLOUDS = "clouds";
        final String TAG_RAIN = "rain";
        final String TAG_SNOW = "snow";
        final String TAG_SNOW_RAIN_VOLUME = "3h";
        final String TAG_TEMPERATURE = "temp";
        final String TAG_TEMPERATURE_MINIMUM = "temp_min";
        final String TAG_TEMPERATURE_MAXIMUM = "temp_max";
        final String TAG_PRESSURE_GROUND = "pressure";
        final String TAG_PRESSURE_SEA = "sea_level";
        final String TAG_PRESSURE_GROUND_LEVEL = "grnd_level";
        final String TAG_HUMIDITY = "humidity";
        final String TAG_TEMPERATURE_KF = "temp_kf";
        final String TAG_WIND_SPEED = "speed";
        final String TAG_WIND_DEGREE = "deg";
        final String TAG_CLOUDNESS = "all";


        // the lists are cleared and read again while no screen reads them
        synchronized (this) {
            try {
                cod_3h = jObj.getString(TAG_COD);
                if (cod_3h.equals(OK_COD)) {
                    JSONObject city = jObj.getJSONObject(TAG_CITY);
                    name_3h = city.getString("name");

                    JSONArray list = jObj.getJSONArray(TAG_LIST);
                    // One timestamp is shared by every row of this response, and shouldRequest
                    // later measures freshness from it.
                    long currentThreeHStamp = System.currentTimeMillis();

                    // Old rows for this id are removed first, so the inserts below rebuild the
                    // forecast rather than adding to it. Clearing the in-memory list inside the
                    // same lock keeps readers from seeing a mix.
                    forecastLocationDataSource.deleteThreeHForecastLocation(id);
                    threeHForecastLocations.removeAllElements();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj;
                        JSONObject main;
                        JSONArray weather;
                        JSONObject wind;
                        JSONObject clouds;

                        obj = list.getJSONObject(i);
                        dt_txt = obj.getString("dt_txt");

                        // Parsed with the device's default time zone, since the formatter sets
                        // none.
                        dt_3h = parseDateString(dt_txt);
                        main = obj.getJSONObject(TAG_MAIN);
                        temp = main.getDouble(TAG_TEMPERATURE);
                        temp_min = main.getDouble(TAG_TEMPERATURE_MINIMUM);
                        temp_max = main.getDouble(TAG_TEMPERATURE_MAXIMUM);
                        pressure_3h = main.getDouble(TAG_PRESSURE_GROUND);
                        sea_level = main.getDouble(TAG_PRESSURE_SEA);
                        grnd_level = main.getDouble(TAG_PRESSURE_GROUND_LEVEL);
                        humidity_3h = main.getInt(TAG_HUMIDITY);
                        // TAG_TEMPERATURE_KF it doesn't always exist
                        try {
                            // When the key is absent, temp_kf keeps the value left from an earlier
                            // entry. It is not part of the stored row either way.
                            temp_kf = main.getDouble(TAG_TEMPERATURE_KF);
                        } catch (JSONException | NullPointerException e){

                        }

                        weather = obj.getJSONArray(TAG_WEATHER);
                        // Only the first weather element is used; an empty array throws and aborts
                        // the whole parse.
                        id_weather_3h = weather.getJSONObject(0).getInt(TAG_ID);
                        main_weather_3h = weather.getJSONObject(0).getString(TAG_WEATHER_MAIN);
                        description_weather_3h = weather.getJSONObject(0).getString("description");
                        icon_weather_3h = weather.getJSONObject(0).getString(TAG_ICON);

                        wind = obj.getJSONObject(TAG_WIND);
                        speed_3h = wind.getDouble(TAG_WIND_SPEED);
                        deg_3h = wind.getDouble(TAG_WIND_DEGREE);

                        clouds = obj.getJSONObject(TAG_CLOUDS);
                        all = clouds.getInt(TAG_CLOUDNESS);

                        // missing snow or rain means none for this interval
                        try {
                            JSONObject snow = obj.getJSONObject(TAG_SNOW);
                            snow_3h = snow.getDouble(TAG_SNOW_RAIN_VOLUME);
                        } catch (JSONException e) {
                            snow_3h = 0;
                        }
                        try {
                            JSONObject rain = obj.getJSONObject(TAG_RAIN);
                            rain_3h = rain.getDouble(TAG_SNOW_RAIN_VOLUME);
                        } catch (JSONException | NullPointerException e) {
                            rain_3h = 0;
                        }

                        forecastLocationDataSource.createThreeHForecastLocation(name_3h, id, currentThreeHStamp, dt_3h, dt_txt, temp, temp_min, temp_max, pressure_3h, humidity_3h, id_weather_3h, main_weather_3h, description_weather_3h, icon_weather_3h, speed_3h, deg_3h, all, snow_3h, rain_3h);
                    }
                    // Reloads from the database so the vectors hold the rows just written,
                    // including other locations' rows that the removeAllElements above had
                    // cleared.
                    refreshVectors();
                    return true;
                }
            } catch (JSONException | NullPointerException e) {

            }
        }
        return false;
    }

    /**
     * Fetches one forecast type for the id passed to executeOnExecutor. A failed fetch cancels the
     * task, so onCancelled runs instead of onPostExecute, and both clear this type's slot so a
     * later request can start.
     */
    private class ForecastDataTask extends AsyncTask<Long, Void, Void> {

        private long id;
        private ForecastType forecastType;

        public ForecastDataTask(ForecastType forecastType) {
            super();
            this.forecastType = forecastType;
        }

        @Override
        protected Void doInBackground(Long... params) {
            id = params[0];
            if (forecastType == ForecastType.THREE_H){
                // cancel(false) does not interrupt this thread; it only makes the framework call
                // onCancelled after doInBackground returns.
                if (!get3HForecastData(forecastLocationDataSource, id)) cancel(false);
            } else {
                if (!getDailyForecastData(forecastLocationDataSource, id)) cancel(false);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (forecastType == ForecastType.THREE_H){
                threeHForecastDataTask = null;
            } else {
                dailyForecastDataTask = null;
            }
            // A failure ends any favourite chain, so the next successful daily fetch notifies
            // onDataReady again.
            forecastRequestNumber = -1;
            notityOnRequestFailed();
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (forecastType == ForecastType.THREE_H){
                long interval = 0;
                // shouldRequest is false when the daily rows are still fresh (and it notifies
                // listeners then). In that case the daily task is still scheduled, after 1000 ms
                // instead of immediately.
                if (!shouldRequest(id)){
                    interval = 1000;
                }
                final Timer dailyForecastDataTimer = new Timer();
                dailyForecastDataTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the one-shot timer inside its own task lets its thread end
                        // after this run.
                        dailyForecastDataTimer.cancel();
                        try {
                            // This runs on the timer thread, not the main thread. A daily fetch
                            // already in progress means this id's daily fetch is skipped.
                            if (dailyForecastDataTask == null) {
                                dailyForecastDataTask = new ForecastDataTask(ForecastType.DAILY);
                                dailyForecastDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                            }
                        } catch (RejectedExecutionException re) {
                            Log.d(TAG, "Rejected async task: " + re.toString(), re);
                        }
                    }
                }, interval);
                threeHForecastDataTask = null;
            } else {
                dailyForecastDataTask = null;
                // Listeners hear onDataReady only when no favourite chain is running, which covers
                // the first daily result after start-up or after a failure.
                if (forecastRequestNumber == -1){
                    notifyOnDataReady();
                }
                // Walks forward to the next favourite that actually starts a fetch. Example with
                // two favourites: -1 becomes 0, and favourite 0 starts. When its daily fetch ends,
                // the count becomes 1 and favourite 1 starts. After that it becomes 2, which is
                // not below the size 2, so the chain resets to -1.
                forecastRequestNumber++;
                while (forecastRequestNumber < favouriteLocations.size()
                        && !requestForecastData(favouriteLocations.get(forecastRequestNumber).getLocationId())) {
                    forecastRequestNumber++;
                }
                if (forecastRequestNumber >= favouriteLocations.size()) {
                    forecastRequestNumber = -1;
                }

            }
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" text in the device's default time zone and returns epoch
     * milliseconds. A ParseException is only logged.
     */
    private long parseDateString(String dateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException pe) {
            Log.e(TAG, "Error while parsing date: " + pe.toString());
        }
        return date.getTime();
    }

    /**
     * Same flow as get3HForecastData for the daily endpoint: parse under the lock, delete this
     * id's daily rows, insert one row per day, reload the vectors. It returns true only for cod
     * "200".
     */
    private boolean getDailyForecastData(ForecastDataSource forecastLocationDataSource, long id) {
        Utils utils = new Utils();
        Utils.JSONParser jsonParser = utils.new JSONParser();

        // getting JSON string from URL
        JSONObject jObj = jsonParser.getJSONFromUrl(getDailyForecastUrl(id), true);

        // JSON Node names
        final String TAG_COD = "cod";
        final String TAG_CITY = "city";
        final String TAG_LIST = "list";
        final String TAG_DT = "dt";
        final String TAG_WEATHER = "weather";
        final String TAG_ID = "id";
        final String TAG_WEATHER_MAIN = "main";
        final String TAG_ICON = "icon";
        final String TAG_CLOUDS = "clouds";
        final String TAG_RAIN = "rain";
        final String TAG_SNOW = "snow";
        final String TAG_TEMPERATURE = "temp";
        final String TAG_PRESSURE = "pressure";
        final String TAG_HUMIDITY = "humidity";
        final String TAG_WIND_SPEED = "speed";
        final String TAG_WIND_DEGREE = "deg";
        final String TAG_TEMP_DAY = "day";
        final String TAG_TEMP_MIN = "min";
        final String TAG_TEMP_MAX = "max";
        final String TAG_TEMP_NIGHT = "night";
        final String TAG_TEMP_MORN = "morn";
        final String TAG_TEMP_EVE = "eve";

        // the lists are cleared and read again while no screen reads them
        synchronized (this) {
            try {
                cod_daily = jObj.getString(TAG_COD);
                if (cod_daily.equals(OK_COD)) {
                    JSONObject city = jObj.getJSONObject(TAG_CITY);
                    name_daily = city.getString("name");

                    JSONArray list = jObj.getJSONArray(TAG_LIST);
                    long currentDailyStamp = System.currentTimeMillis();

                    forecastLocationDataSource.deleteDailyForecastLocation(id);
                    dailyForecastLocations.removeAllElements();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj;
                        JSONArray weather;
                        JSONObject temp;


                        obj = list.getJSONObject(i);
                        // The API gives dt in seconds, so it is multiplied by 1000 to match the
                        // millisecond times used by the filters, for example 1,000,000 s becomes
                        // 1,000,000,000 ms.
                        dt_daily = obj.getLong(TAG_DT)*1000;
                        pressure_daily = obj.getDouble(TAG_PRESSURE);
                        humidity_daily = obj.getInt(TAG_HUMIDITY);
                        speed_daily = obj.getDouble(TAG_WIND_SPEED);
                        deg_daily = obj.getDouble(TAG_WIND_DEGREE);
                        clouds_daily = obj.getDouble(TAG_CLOUDS);
                        // In this response snow and rain are plain numbers on the day object,
                        // unlike the nested "3h" objects in the three-hour data. If they are
                        // absent they count as 0.
                        try {
                            snow_daily = obj.getDouble(TAG_SNOW);
                        } catch (JSONException e) {
                            snow_daily = 0;
                        }
                        try {
                            rain_daily = obj.getDouble(TAG_RAIN);
                        } catch (JSONException e){
                            rain_daily = 0;
                        }

                        // Each day holds six temperatures in Kelvin, which are stored as they are
                        // and converted only when displayed.
                        temp = obj.getJSONObject(TAG_TEMPERATURE);
                        day = temp.getDouble(TAG_TEMP_DAY);
                        min = temp.getDouble(TAG_TEMP_MIN);
                        max = temp.getDouble(TAG_TEMP_MAX);
                        night = temp.getDouble(TAG_TEMP_NIGHT);
                        eve = temp.getDouble(TAG_TEMP_EVE);
                        morn = temp.getDouble(TAG_TEMP_MORN);

                        weather = obj.getJSONArray(TAG_WEATHER);
                        id_weather_daily = weather.getJSONObject(0).getInt(TAG_ID);
                        main_weather_daily = weather.getJSONObject(0).getString(TAG_WEATHER_MAIN);
                        description_weather_daily = weather.getJSONObject(0).getString("description");
                        icon_weather_daily = weather.getJSONObject(0).getString(TAG_ICON);

                        forecastLocationDataSource.createDailyForecastLocation(name_daily, id, currentDailyStamp, dt_daily, day, min, max, night, eve, morn, pressure_daily, humidity_daily, id_weather_daily, main_weather_daily, description_weather_daily, icon_weather_daily, speed_daily, deg_daily, clouds_daily, snow_daily, rain_daily);
                    }
                    refreshVectors();
                    return true;
                }
            } catch (JSONException | NullPointerException e) {

            }
        }
        return false;
    }
}
