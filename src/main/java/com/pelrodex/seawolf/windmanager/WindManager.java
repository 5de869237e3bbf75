package com.pelrodex.seawolf.windmanager;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.FavouriteCurrentWeather;
import com.pelrodex.seawolf.tools.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the wind and weather of the local place and of a foreign one (searched on the map or
 * shown in the forecast), asks OpenWeatherMap for them and names the winds of the compass rose.
 */
public class WindManager {

    /**
     * value is the index into windData, so LOCAL must stay 0 and FOREIGN 1.
     */
    public enum LocationMode {
        LOCAL(0), FOREIGN(1);

        private final int value;

        LocationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SpeedUnit {KM_H, KTS}

    public static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";
    private static final int OK_COD = 200;
    /**
     * 10 m/s is 36 km/h, or about 19.4 kts.
     */
    private static final double MS_TO_KMH = 3.6;
    private static final double MS_TO_KTS = 1.943844;
    /** upper limits in m/s of the Beaufort forces 0 to 11 */
    private static final double[] BEAUFORT_LIMITS = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
    /**
     * The sixteen points clockwise from north, one per 22.5° sector, indexed by getMiddleWind.
     */
    private static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    private static final long VALIDITY_MILLIS = 1000 * 60 * 30;

    /**
     * getInstance() without a context returns null until getInstance(Context) has run once.
     */
    private static WindManager instance;

    /**
     * What is known of one place
     */
    private static class WindData implements Cloneable {
        String place, subAdminArea, locationName, main, description, icon;
        String windStringFromWeatherApi = "";
        double lat, lng, speed, gust, temp, pressure;
        /**
         * degree -1 means the direction is unknown; the readers below check for it.
         */
        int degree = -1, humidity;
        long locationId, sunrise, sunset, timestamp;

        /**
         * A shallow copy is enough: the fields are primitives or immutable Strings, so the copy
         * changes apart from the original.
         */
        @Override
        protected WindData clone() {
            try {
                return (WindData) super.clone();
            } catch (CloneNotSupportedException e) {
                // Unreachable, as WindData is Cloneable. Returning an empty record keeps clone
                // free of the checked exception.
                return new WindData();
            }
        }
    }

    private Context context;
    private SharedPreferences preferences;
    /**
     * Index 0 is the local place, index 1 the foreign one.
     */
    private WindData[] windData = {new WindData(), new WindData()};
    private LocationMode locationMode = LocationMode.LOCAL;
    private SpeedUnit speedUnit;
    private int degreeFromCompass;
    private String windStringFromCompass = "";
    private boolean windSearchFailed = false;
    /**
     * A Vector, notified through copies, so a listener may add or remove listeners while being
     * called.
     */
    private final Vector<OnLocalDataListener> localDataListeners = new Vector<>();
    private final HashMap<Long, FavouriteCurrentWeather> currentWeathers = new HashMap<>();

    private WindManager(Context context) {
        // The application context keeps the singleton from holding an activity.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        // Stored true means km/h, which is also the default.
        speedUnit = preferences.getBoolean("kmOrKts", true) ? SpeedUnit.KM_H : SpeedUnit.KTS;
    }

    public static synchronized WindManager getInstance(Context context) {
        // Only the context of the first call is used; later ones are ignored.
        if (instance == null) instance = new WindManager(context);
        return instance;
    }

    public static WindManager getInstance() {
        return instance;
    }

    /**
     * Every per-place getter and setter goes through this, so they follow the current mode.
     */
    private WindData data() {
        return windData[locationMode.getValue()];
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /*****************************************************************************
     * OpenWeatherMap
     */

    /**
     * Asks OpenWeatherMap for the weather at the latitude and longitude of the current mode
     *
     * @return the code of the answer (200 when the weather was read), 0 when there was none
     */
    public int getWindParameters() {
        WindData d = data();
        // Coordinates never set are 0.0, 0.0.
        int code = fetchCurrentWeather("lat=" + d.lat + "&lon=" + d.lng, d);
        if (code == OK_COD) {
            findWind();
            if (locationMode == LocationMode.LOCAL) {
                for (OnLocalDataListener listener : new Vector<>(localDataListeners))
                    listener.onLocalDataReady();
            }
        } else {
            // Only the flag records a failure; the listeners are not told.
            windSearchFailed = true;
        }
        return code;
    }

    public int getWindParameters(double lat, double lng) {
        setLat(lat);
        setLng(lng);
        return getWindParameters();
    }

    /**
     * Asks OpenWeatherMap for the current weather of a city, which the forecast of a favourite needs
     */
    public FavouriteCurrentWeather loadCurrentWeatherById(long locationId) {
        // A scratch record keeps the current place untouched. The weather comes back only through
        // the map that fetchCurrentWeather fills.
        if (fetchCurrentWeather("id=" + locationId, new WindData()) != OK_COD) return null;
        return currentWeathers.get(locationId);
    }

    private int fetchCurrentWeather(String query, WindData d) {
        String url = WEATHER_URL + "?" + query + "&APPID=YOUR_OPENWEATHERMAP_API_KEY&lang=" + getLanguage();
        // Blocks on the network and retries once, so callers must be off the main thread.
        JSONObject json = new Utils().new JSONParser().getJSONFromUrl(url, true);
        try {
            // A null answer ends in the caught NullPointerException and 0. getInt also takes the
            // code when it arrives as a numeric string.
            int code = json.getInt("cod");
            if (code != OK_COD) return code;
            JSONObject coord = json.getJSONObject("coord");
            JSONObject main = json.getJSONObject("main");
            JSONObject wind = json.getJSONObject("wind");
            JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
            JSONObject sys = json.getJSONObject("sys");
            d.locationId = json.getLong("id");
            d.locationName = json.getString("name");
            d.temp = main.getDouble("temp");
            d.pressure = main.getDouble("pressure");
            d.humidity = main.getInt("humidity");
            d.speed = wind.getDouble("speed");
            // gust may be absent and then is 0.
            d.gust = wind.optDouble("gust", 0);
            // Rounded and folded to 0–359: 359.6 gives 0, and a missing deg stays -1, since -1 %
            // 360 is -1.
            d.degree = (int) Math.round(wind.optDouble("deg", -1)) % 360;
            d.main = weather.getString("main");
            d.description = weather.getString("description");
            d.icon = weather.getString("icon");
            // Seconds to milliseconds, the unit of the other times here.
            d.sunrise = sys.getLong("sunrise") * 1000;
            d.sunset = sys.getLong("sunset") * 1000;
            // Local time of the read, which isWindLocationStillValid measures against.
            d.timestamp = System.currentTimeMillis();
            // Every successful read, by coordinates or by id, refreshes the map entry of that
            // city.
            putFavouriteCurrentWeather(new FavouriteCurrentWeather(d.locationId, d.locationName,
                    coord.getDouble("lat"), coord.getDouble("lon"),
                    d.temp, d.pressure, d.humidity, d.main, d.description, d.icon, d.sunrise, d.sunset,
                    d.degree, d.speed, d.gust));
            return code;
        } catch (JSONException | NullPointerException e) {
            // 0 covers no answer, a missing field and a body that is not JSON.
            return 0;
        }
    }

    public void notifyError() {
        windSearchFailed = true;
    }

    public boolean isWindSearchFailed() {
        return windSearchFailed;
    }

    public void setWindSearchFailed(boolean windSearchFailed) {
        this.windSearchFailed = windSearchFailed;
    }

    /**
     * @return whether the local weather is recent enough to be shown as it is
     */
    public boolean isWindLocationStillValid() {
        WindData local = windData[LocationMode.LOCAL.getValue()];
        // An unknown direction is never valid, however recent.
        return local.degree != -1 && System.currentTimeMillis() - local.timestamp < VALIDITY_MILLIS;
    }

    /**
     * The foreign place becomes the local one, so that the map starts from the local wind
     */
    public void matchLocationsSpeed() {
        // A copy, so later changes to the foreign place leave the local one as it was.
        windData[LocationMode.FOREIGN.getValue()] = windData[LocationMode.LOCAL.getValue()].clone();
    }

    /**
     * @return true when the point is the local place, whose wind is known: the foreign place becomes it
     */
    public boolean isMyLocationAlreadyRetrieved(LatLng latLng) {
        WindData local = windData[LocationMode.LOCAL.getValue()];
        // Exact double comparison: only the very same coordinates match.
        if (local.degree == -1 || local.lat != latLng.latitude || local.lng != latLng.longitude) return false;
        matchLocationsSpeed();
        return true;
    }

    public void addOnLocalDataListener(OnLocalDataListener listener) {
        if (!localDataListeners.contains(listener)) localDataListeners.add(listener);
    }

    public void removeOnLocalDataListener(OnLocalDataListener listener) {
        localDataListeners.remove(listener);
    }

    public void putFavouriteCurrentWeather(FavouriteCurrentWeather favouriteCurrentWeather) {
        currentWeathers.put(favouriteCurrentWeather.getLocationId(), favouriteCurrentWeather);
    }

    public FavouriteCurrentWeather getCurrentWeatherById(long locationId) {
        return currentWeathers.get(locationId);
    }

    /*****************************************************************************
     * Wind names and directions
     */

    /**
     * Names the wind that blows from a direction
     *
     * @param degree      the direction, in degrees from the north (any range)
     * @param fromCompass true for the direction the user faces, false for the wind of the current place,
     *                    which then blows from that direction
     */
    public void findWind(int degree, boolean fromCompass) {
        // Any integer is folded to 0–359: -90 gives 270, 725 gives 5.
        int normalized = ((degree % 360) + 360) % 360;
        String[] names = context.getResources().getStringArray(R.array.wind_names);
        // Eight 45° sectors centred on the points: 22 gives index 0, 23 gives 1, 338 gives 0
        // again. R.array.wind_names needs eight names, the first for north.
        String name = names[(int) (((normalized + 22.5) % 360) / 45)];
        if (fromCompass) {
            degreeFromCompass = normalized;
            windStringFromCompass = name;
        } else {
            // Stored normalized, so findWind() passing -90 stores 270 again.
            data().degree = normalized;
            data().windStringFromWeatherApi = name;
        }
    }

    /**
     * Names the wind of the current place
     */
    public void findWind() {
        // An unknown direction gets an empty name.
        if (data().degree == -1) data().windStringFromWeatherApi = "";
        else findWind(from2PiToPi(data().degree), false);
    }

    /**
     * @return the direction in the range -180 to 180
     */
    public int from2PiToPi(int degree) {
        degree = ((degree % 360) + 360) % 360;
        // 180 stays 180; 181 becomes -179.
        return degree > 180 ? degree - 360 : degree;
    }

    public String getWindStringFromCompass() {
        return windStringFromCompass;
    }

    public String getWindStringFromWeatherApi() {
        return data().windStringFromWeatherApi;
    }

    public int getDegreeFromCompass() {
        return degreeFromCompass;
    }

    /**
     * @param zeroIfUnknown true to get 0 instead of -1 when the direction is not known
     * @return the direction the wind of the current place blows from
     */
    public int getDegreeFromWeatherApi(boolean zeroIfUnknown) {
        int degree = data().degree;
        return zeroIfUnknown && degree == -1 ? 0 : degree;
    }

    public String getDegreeStringForCompass() {
        return degreeFromCompass + "°";
    }

    public String getDegreeString(boolean fromCompass) {
        if (fromCompass) return getDegreeStringForCompass();
        return data().degree == -1 ? "?" : data().degree + "°";
    }

    /**
     * @return the point of the sixteen-point rose the wind blows from, after a space
     */
    public String getMiddleWind(int degree) {
        int normalized = ((degree % 360) + 360) % 360;
        // Sixteen sectors of 22.5°: 11 gives N, 12 gives NNE, 348 gives NNW, 349 gives N.
        return " " + POINTS[(int) (((normalized + 11.25) % 360) / 22.5)];
    }

    /*****************************************************************************
     * Speeds
     */

    public SpeedUnit getSpeedUnit() {
        return speedUnit;
    }

    public void setSpeedUnit(SpeedUnit speedUnit) {
        this.speedUnit = speedUnit;
        // Saved as the constructor reads it, true for km/h.
        preferences.edit().putBoolean("kmOrKts", speedUnit == SpeedUnit.KM_H).commit();
    }

    public void toggleSpeedUnit(Activity activity) {
        setSpeedUnit(speedUnit == SpeedUnit.KM_H ? SpeedUnit.KTS : SpeedUnit.KM_H);
        ((SeaWolfActivity) activity).sendAnalyticsEvent("Menu item", "Item selected",
                (speedUnit == SpeedUnit.KM_H ? "km/h" : "kts") + " speed measure set", -1);
    }

    public String getSpeedUnitString() {
        return speedUnit == SpeedUnit.KM_H ? "km/h" : "kts";
    }

    /**
     * @param windSpeed a speed in m/s, as OpenWeatherMap gives it
     * @return the speed in the chosen unit, to one decimal
     */
    public double getWindSpeedAccordingUnit(double windSpeed) {
        double factor = speedUnit == SpeedUnit.KM_H ? MS_TO_KMH : MS_TO_KTS;
        // Rounded to one decimal: 5 m/s gives 18.0 km/h or 9.7 kts.
        return Math.round(windSpeed * factor * 10) / 10.0;
    }

    public double getWindSpeedAccordingUnit() {
        return getWindSpeedAccordingUnit(data().speed);
    }

    public double getGustSpeed() {
        return getWindSpeedAccordingUnit(data().gust);
    }

    public double getWindSpeed() {
        return data().speed;
    }

    public String getWindSpeedString() {
        return getWindSpeedAccordingUnit() + " " + getSpeedUnitString();
    }

    public String getGustString() {
        return context.getString(R.string.gust) + " " + getGustSpeed() + " " + getSpeedUnitString();
    }

    /**
     * @param windSpeed a speed in m/s
     * @return the Beaufort wording of that speed
     */
    public String getWindIntensityWithoutComma(double windSpeed) {
        // R.array.beaufort needs 13 entries, for forces 0 to 12.
        return context.getResources().getStringArray(R.array.beaufort)[getBeaufortForce(windSpeed)];
    }

    private int getBeaufortForce(double windSpeed) {
        // Counts the limits the speed reaches: 0.2 m/s gives 0, 5.5 gives 4, and anything at or
        // above 32.7 gives 12.
        int force = 0;
        while (force < BEAUFORT_LIMITS.length && windSpeed >= BEAUFORT_LIMITS[force]) force++;
        return force;
    }

    public int getIntensityArrowImageID() {
        return getArrowImageID(false);
    }

    public int getWhiteIntensityArrowImageID() {
        return getArrowImageID(true);
    }

    private int getArrowImageID(boolean white) {
        // 0, meaning no image, while the direction is unknown.
        if (data().degree == -1) return 0;
        int force = getBeaufortForce(data().speed);
        // Forces 0–3 are light, 4–6 moderate, and 7 and up strong.
        if (force < 4) return white ? R.drawable.wind_arrow_light_white : R.drawable.wind_arrow_light;
        if (force < 7) return white ? R.drawable.wind_arrow_moderate_white : R.drawable.wind_arrow_moderate;
        return white ? R.drawable.wind_arrow_strong_white : R.drawable.wind_arrow_strong;
    }

    /**
     * Turns the arrow to the direction of the wind of the current place, or back to 0
     */
    public void startWindArrowAnimation(boolean backToZero, ImageView arrow, boolean shouldAnimate) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(arrow, "rotation",
                backToZero ? 0.0f : (float) getDegreeFromWeatherApi(true));
        // A zero duration jumps to the angle without animating.
        animator.setDuration(shouldAnimate ? 1000 : 0);
        animator.start();
    }

    /*****************************************************************************
     * Dates
     */

    /**
     * @return day of the month, month name, HH:mm, day of the week, month number
     */
    public String[] getLiteralDateFormat(long millis) {
        Date date = new Date(millis);
        Locale locale = Locale.getDefault();
        // Uses the default locale and time zone. SimpleDateFormat is not thread-safe, so new ones
        // are made on each call.
        return new String[]{new SimpleDateFormat("d", locale).format(date),
                new SimpleDateFormat("MMMM", locale).format(date),
                new SimpleDateFormat("HH:mm", locale).format(date),
                new SimpleDateFormat("EEEE", locale).format(date),
                new SimpleDateFormat("M", locale).format(date)};
    }

    public String getLanguage() {
        // Sent to OpenWeatherMap as lang, so descriptions come back in the device language.
        return Locale.getDefault().getLanguage();
    }

    /*****************************************************************************
     * The current place
     */

    public String getPlace() {
        return data().place;
    }

    /**
     * A new local place (or none, while it is searched) makes the local data stale until its wind is read
     */
    public void setPlace(String place) {
        data().place = place;
        // Only clearing the local place notifies; setting a new one does not.
        if (place == null && locationMode == LocationMode.LOCAL) {
            for (OnLocalDataListener listener : new Vector<>(localDataListeners))
                listener.onLocalDataInvalidated();
        }
    }

    public void setSubAdminArea(String subAdminArea) {
        data().subAdminArea = subAdminArea;
    }

    public double getLat() {
        return data().lat;
    }

    public void setLat(double lat) {
        data().lat = lat;
    }

    public double getLng() {
        return data().lng;
    }

    public void setLng(double lng) {
        data().lng = lng;
    }

    public long getLocationId() {
        return data().locationId;
    }

    public String getLocationName() {
        return data().locationName;
    }

    public double getTemp() {
        return data().temp;
    }

    public double getPressure() {
        return data().pressure;
    }

    public int getHumidity() {
        return data().humidity;
    }

    public String getMain() {
        return data().main;
    }

    public String getDescription() {
        return data().description;
    }

    public String getIcon() {
        return data().icon;
    }

    public long getSunrise() {
        return data().sunrise;
    }

    public long getSunset() {
        return data().sunset;
    }
}
