/*
 * Shows a compass rose turned by smoothed accelerometer and magnetometer readings and asks
 * WindManager which wind matches the heading, showing its name, speed or gust. Location fixes come
 * from LocationManager or from an SWLocationClient; each one can start a ReverseGeocodingTask.
 * That task resolves a place name with Geocoder, falls back to a JSON geocoding request and saves
 * coordinates in preferences. WindManager reports back through OnLocalDataListener, which dims or
 * restores the action buttons and refreshes the labels. A launcher button fans three buttons out
 * and back with an AnimatorSet whose callbacks hold the open/closed state. Sensors, location
 * updates and the gust timer are started in onResume and stopped in onPause.
 */
package com.pelrodex.seawolf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.forecast.ForecastActivity;
import com.pelrodex.seawolf.location.SWLocationClient;
import com.pelrodex.seawolf.map.MapActivity;
import com.pelrodex.seawolf.share.ShareActivity;
import com.pelrodex.seawolf.share.ShareManager;
import com.pelrodex.seawolf.tools.Utils;
import com.pelrodex.seawolf.tools.sidebar.SidebarAdapter;
import com.pelrodex.seawolf.tools.sidebar.SidebarView;
import com.pelrodex.seawolf.windmanager.OnLocalDataListener;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main Activity that show a compass view
 */
public class CompassActivity extends SeaWolfActivity implements SensorEventListener, LocationListener,
        Animator.AnimatorListener, OnLocalDataListener {

    private static final String TAG = CompassActivity.class.getSimpleName();
    /**
     * Milliseconds the geocoding loop and its fallback pause between attempts, so a failing lookup
     * is retried about every 3 s instead of spinning.
     */
    private static final long GEOCODER_SLEEP_TIME = 3000;
    /**
     * Preference key holding the installed versionCode, rewritten whenever it differs from the
     * stored value.
     */
    private static final String VERSION_CODE = "SEAWOLF_VERSION_CODE";
    /**
     * Preference key holding the last remote version code already announced, so the update dialog
     * is shown once per remote version.
     */
    private static final String LAST_MARKET_CODE_CHECKED = "SEAWOLF_LAST_VERSION_CODE_CHECKED";
    /**
     * Request code used to start the map and forecast activities; a RESULT_OK coming back under it
     * forces a purchase restore in onActivityResult.
     */
    private static final int CHECK_PURCHASE = 2014;
    /**
     * Button alpha used while WindManager has no place or no wind; MAX_ALPHA restores them in
     * onLocalDataReady.
     */
    protected static final float LOW_ALPHA = 0.4F;
    protected static final float MAX_ALPHA = 1.0F;

    /**
     * The launcher toggles the fan-out of the other three buttons, which start stacked at its
     * position.
     */
    private ImageButton
            launcherButton, forecastButton, mapButton, shareButton;
    private WindRose windRose;
    private Sensor sensorAccelerometer;
    private Sensor sensorMagneticField;
    private SensorManager sensorManager;
    private TextView
            mTextPlace,
            mTextLatLng,
            degreeTextView;
    private SharedPreferences.Editor mEditor;
    private LocationManager mLocationManager;
    /**
     * Volatile because ReverseGeocodingTask assigns it on a background thread in
     * initLocationClient while lifecycle methods read it on the UI thread; it stays null until
     * that first assignment.
     */
    private volatile SWLocationClient mLocationClient;
    private Criteria mCriteria;
    /**
     * Smoothing factor for lowPass, reread from the "alpha" string preference on every sensor
     * event; the default is 0.20.
     */
    private float mAlpha;
    /**
     * Filtered accelerometer and magnetic vectors (3 values each), rotation and inclination
     * matrices (9 values each) and the azimuth/pitch/roll output of getOrientation (3 values).
     */
    private float[]
            valuesAccelerometer,
            valuesMagneticField,
            matrixR,
            matrixI,
            matrixValues;
    /**
     * Both handlers are created on the main thread in onCreate, so the runnables they post touch
     * views and flags on that thread.
     */
    private Handler speedGustHandler, hideButtonsHandler;
    /**
     * Flipped by switchSpeedGustRunnable; onSensorChanged reads it to choose between the gust text
     * and the speed text.
     */
    private boolean mShowGust = false;
    /**
     * The one geocoding task kept at a time; executeAsyncTaskRGT cancels and replaces it, and it
     * is cleared on completion or cancellation.
     */
    private ReverseGeocodingTask mReverseGeocodingTask = null;
    /**
     * False while a fan animation runs, so clicks and touches during it are ignored;
     * onAnimationEnd sets it back.
     */
    private boolean animationEnabled = true;
    /**
     * Alternates the gust phase and reposts itself until onPause removes it. Trace: with mShowGust
     * false it waits 1800 ms and becomes true, with it true it waits 3500 ms and becomes false, so
     * gust shows for 1.8 s and speed for 3.5 s per 5.3 s cycle.
     */
    private Runnable switchSpeedGustRunnable = new Runnable() {
        @Override
        public void run() {
            int waitTime = 3500;
            if (!mShowGust) waitTime = 1800;
            mShowGust = !mShowGust;
            speedGustHandler.postDelayed(this, waitTime);
        }
    };
    /**
     * Auto-close of the fan, posted 10 s after it opens; passing null counts as a click outside
     * the launcher, so the closing animation starts after a 1 s delay.
     */
    private Runnable hideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            if (areNewActivityButtonsVisible)
                onNewActivityButtonsHandlerClick(null);
        }
    };
    /**
     * Only onAnimationEnd flips this, so it becomes true once the opening animation has finished
     * and false once the closing one has.
     */
    private boolean areNewActivityButtonsVisible;


    /**
     * WindManager must be fetched before initUI, which reads its place and wind; the layout must
     * be set before initUI looks up views; sensors are fetched here but only registered in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkApkVersion();
        // Listener registration is undone in onDestroy.
        windManager = WindManager.getInstance(this);
        windManager.addOnLocalDataListener(this);
        // Free builds get the layout plus an ad banner, pro builds the pro layout.
        if (!isProVersion()) {
            setContentView(R.layout.activity_compass);
            Utils.addBannerLayout(this);
        } else {
            setContentView(R.layout.activity_compass_pro);
        }
        startIabHelperSetup();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Sized as getRotationMatrix and getOrientation require: 3-component vectors and 3x3
        // matrices stored as 9 floats.
        valuesAccelerometer = new float[3];
        valuesMagneticField = new float[3];
        matrixR = new float[9];
        matrixI = new float[9];
        matrixValues = new float[3];
        initUI();
        setTextViews();

        mEditor = preferences.edit();
        // Until "noMoreTutorial" is true the tutorial dialog is shown and given the editor;
        // otherwise the stored place is checked straight away.
        boolean tutorial = preferences.getBoolean("noMoreTutorial", false);
        if (!tutorial) {
            Utils.showDialog(this, getString(R.string.tutorial_title), getString(R.string.tutorial_message), mEditor, 0);
        } else {
            Utils.CheckLocation(this, windManager.getPlace(), false);
        }

        // A Criteria with no constraints, so getBestProvider in requestLocationManager picks among
        // all enabled providers.
        mCriteria = new Criteria();
        // Created after initUI but before onResume, which is the first to post to them.
        speedGustHandler = new Handler();
        hideButtonsHandler = new Handler();

        Utils.showAlertIfPermissionNotGranted(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Check version of the .apk file and notifies user when an update has been published.
     */
    private void checkApkVersion() {
        // Run on the thread pool so the update check runs alongside geocoding tasks instead of
        // queuing behind them on the serial executor.
        new CheckAvailableUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method updates the views
     */
    private void initUI() {
        windRose = (WindRose) findViewById(R.id.windcompass);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) windRose.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Makes the rose's height equal the screen width less its side margins, square on a
        // full-width layout; e.g. 1080 px wide with 40 px margins gives 1000 px.
        layoutParams.height = (metrics.widthPixels) - layoutParams.leftMargin - layoutParams.rightMargin;
        windRose.setLayoutParams(layoutParams);

        mTextPlace = (TextView) findViewById(R.id.textPlace);
        mTextLatLng = (TextView) findViewById(R.id.textLatLng);
        degreeTextView = (TextView) findViewById(R.id.textDegree);
        launcherButton = (ImageButton) findViewById(R.id.launcher_button);
        shareButton = (ImageButton) findViewById(R.id.pic_share_button);
        forecastButton = (ImageButton) findViewById(R.id.forecast_button);
        mapButton = (ImageButton) findViewById(R.id.map_switch);
        // Buttons start dimmed while place or wind is missing; onLocalDataReady raises them to
        // full alpha.
        if (windManager.getPlace() == null || windManager.getWindSpeedAccordingUnit() == 0) {
            setNewActivityButtonsAlpha(LOW_ALPHA);   // transparenza se non acquisito posto o vento
        }

        // Without a camera the share button gets no listener, and onAnimationStart never makes it
        // visible.
        if (Utils.checkCameraHardware(this)) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (windManager.getPlace() != null && windManager.getWindSpeedAccordingUnit() != 0) actionShare();
                    else showNoWindDialog();
                }
            });
        }

        setupSidebar();

        // posiziona i 3 pulsanti shared intent sotto il pulsante principale prima ancora che il layout sia disegnato
        launcherButton.post(new Runnable() {
            @Override
            public void run() {
                float x = launcherButton.getX();
                float y = ((RelativeLayout) launcherButton.getParent()).getTop();

                shareButton.setX(x);
                shareButton.setY(y);

                forecastButton.setX(x);
                forecastButton.setY(y);

                mapButton.setX(x);
                mapButton.setY(y);
            }
        });
    }

    /**
     * Set the alpha in the three new pro button
     *
     * @param alpha value for the new alpha
     */
    private void setNewActivityButtonsAlpha(float alpha) {
        // In pro builds the map button keeps full alpha because onMapButtonClicked opens the map
        // for pro users even without wind data.
        forecastButton.setAlpha(alpha);
        shareButton.setAlpha(alpha);
        launcherButton.setAlpha(alpha);
        if (!isProVersion()) mapButton.setAlpha(alpha);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper consumes its own results first; only when it declines are the request
        // codes below handled and the superclass called.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            switch (requestCode) {
                // Request code 1 re-runs the location check with its third argument set to true.
                case 1:
                    Utils.CheckLocation(this, windManager.getPlace(), true);
                    break;
                case CHECK_PURCHASE:
                    // A successful return from map or forecast forces a purchase restore and
                    // restarts billing setup so this screen picks up the purchase.
                    if (resultCode == Activity.RESULT_OK) {
                        setForceRestorePurchase(true);
                        startIabHelperSetup();
                    }
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Create a new ShareActivity to share images
     */
    private void actionShare() {
        Intent share = new Intent(this, ShareActivity.class);
        startActivity(share);
    }

    /**
     * Hide/show real wind indicator
     */
    private void actionWind() {
        // Toggles the "realWind" preference, default true; turning the indicator on also shows a
        // warning dialog. The analytics label uses the value before the toggle, so true reports
        // "hidden".
        mEditor = preferences.edit();
        boolean realWind = preferences.getBoolean("realWind", true);
        if (realWind) {
            mEditor.putBoolean("realWind", false);
        } else {
            mEditor.putBoolean("realWind", true);
            Utils.showDialog(this, getString(R.string.seawolf_alert), getString(R.string.indicator_warning), null, 0);
        }
        mEditor.commit();

        sendAnalyticsEvent("Menu item", "Item selected",
                realWind ? "Real wind indicator hidden" : "Real wind indicator shown", -1);
    }


    @Override
    protected void onResume() {
        // The mode is forced to LOCAL on every resume; onLocalDataReady only refreshes this screen
        // in that mode.
        windManager = WindManager.getInstance(this);
        windManager.setLocationMode(WindManager.LocationMode.LOCAL); // set the locationMode to local
        // Paired with the unregister calls in onPause so sensors are not listened to in the
        // background.
        sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
        requestLocationUpdate();
        if (sidebar.getVisible()) sidebar.slideOut(true);
        // Starts the gust/speed cycle; onPause removes it, so each resume runs a single loop.
        speedGustHandler.post(switchSpeedGustRunnable);
        super.onResume();
    }

    /**
     * Request location manager or client depending on which one is connected
     */
    private void requestLocationUpdate() {
        // Uses the SWLocationClient once it is connected, otherwise the platform LocationManager.
        if (!isLocationClientConnected()) requestLocationManager();
        else requestLocationClient();
    }
    private boolean isLocationClientConnected() {
        // The client is created lazily by the geocoding task, hence the null check.
        return mLocationClient != null && mLocationClient.isConnected();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: sensors, both location sources and the gust loop are stopped.
        sensorManager.unregisterListener(this, sensorAccelerometer);
        sensorManager.unregisterListener(this, sensorMagneticField);
        mLocationManager.removeUpdates(this);
        if (isLocationClientConnected()) mLocationClient.removeLocationUpdate();
        speedGustHandler.removeCallbacks(switchSpeedGustRunnable);
        super.onPause();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // intentionally empty
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The preference is stored as a string and parsed on every event; a non-numeric value
        // makes Float.parseFloat throw.
        mAlpha = Float.parseFloat(preferences.getString("alpha", "0.20f"));
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The event array is cloned so that, if the filter state is null, the array kept
                // is a copy rather than the event's own.
                valuesAccelerometer = lowPass(event.values.clone(), valuesAccelerometer);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                valuesMagneticField = lowPass(event.values.clone(), valuesMagneticField);
                break;
        }

        // Fails until both vectors are usable, for example in free fall; matrixValues then keeps
        // the last orientation, zeros before any success.
        boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField);

        if (success) {
            // matrixValues[0] is the azimuth in radians, from -π to π.
            SensorManager.getOrientation(matrixR, matrixValues);
            windRose.update(matrixValues[0]);
            windRose.setDifferenceRealWind(windManager.getDegreeFromWeatherApi(false));
        }
        // Computed even when the matrix failed, from the last azimuth, so it ranges -180..180;
        // e.g. -1.5708 rad gives -90.
        int degree = (int) Math.toDegrees(matrixValues[0]);

        windManager.findWind(degree, true);

        degreeTextView.setText(windManager.getDegreeStringForCompass());
        TextView windDescription = (TextView) findViewById(R.id.wind_desription_text_view);
        // the intensity is the same only when the wind is blowing from the proper direction
        if (windManager.getWindStringFromCompass().equals(windManager.getWindStringFromWeatherApi()) && windManager.getDegreeFromWeatherApi(false) != -1
                && (Math.abs(windManager.getDegreeFromCompass() - windManager.getDegreeFromWeatherApi(false)) < 15
                        || Math.abs(windManager.getDegreeFromCompass() - windManager.getDegreeFromWeatherApi(false)) > 345) ) {
            // The gust text appears only during the gust phase and when the gust exceeds the plain
            // speed; otherwise the speed text is shown.
            if (mShowGust && windManager.getGustSpeed() > windManager.getWindSpeedAccordingUnit()) {
                windDescription.setText(windManager.getGustString());
            } else windDescription.setText(windManager.getWindSpeedString());
        } else windDescription.setText("");
        TextView textWind = (TextView) findViewById(R.id.textWind);
        textWind.setText(windManager.getWindStringFromCompass());
    }

    @Override
    protected void onDestroy() {
        // Tears down what onCreate and the geocoding task set up; any exception from disposing the
        // billing helper is logged and the helper is nulled either way.
        if (isLocationClientConnected()) mLocationClient.disconnect();
        windManager.removeOnLocalDataListener(this);
        try {
            if (iabHelper != null) iabHelper.dispose();
            iabHelper = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            iabHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Set textViews values according with retrieved place and coordinates
     */
    private void setTextViews() {
        // A resolved location name wins over the place; if both are null the label is left as it
        // is.
        if (windManager.getLocationName() != null) mTextPlace.setText(windManager.getLocationName());
        else if (windManager.getPlace() != null) mTextPlace.setText(windManager.getPlace());
        // A latitude of exactly 0 is treated as no fix and leaves the coordinate text unchanged.
        if (windManager.getLat() != 0)
            mTextLatLng.setText(rounding(windManager.getLat()) + ", " + rounding(windManager.getLng()));
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Platform fixes start geocoding with update true, so accepted coordinates are saved to
        // preferences.
        executeAsyncTaskRGT(true, loc);
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }


    /**
     * Low pass filter applied to the values retrieved in the sensor event,
     * in order to smooth out their noise.
     */
    protected float[] lowPass(float[] input, float[] output) {
        // Exponential smoothing out = out + α·(in − out); e.g. α 0.2, out 10, in 20 gives 12.
        // Input values past the output's length are ignored; with a null output the raw input is
        // returned and becomes the state.
        if (output != null) {
            for (int i = 0; i < input.length; i++){
                if (i < output.length)
                    output[i] = output[i] + mAlpha * (input[i] - output[i]);
            }
            return output;
        }
        return input;
    }

    /**
     * Fused-client variant of onLocationChanged, using the client's last location when it is
     * connected.
     */
    public void onFusedLocationChanged() {
        if (isLocationClientConnected()) executeAsyncTaskRGT(true, mLocationClient.getLastLocation());
    }

    /**
     * This method removes updates from LocationManager
     */
    public void removeLocationManager() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * This method is a wrapper for the request of location updates from LocationManager
     */
    public void requestLocationManager() {
        // Only enabled providers are considered; when none is enabled nothing is requested and no
        // geocoding starts here.
        String provider = mLocationManager.getBestProvider(mCriteria, true);
        if (provider != null) {
            // Updates arrive at the SWLocationClient interval and only after at least 100 m of
            // movement.
            mLocationManager.requestLocationUpdates(provider, SWLocationClient.UPDATE_INTERVAL_IN_MILLISECONDS, 100, this);
            checkForAnUpdatedFix(mLocationManager.getLastKnownLocation(provider), false);
        }
    }

    /**
     *
     * @param loc the last know location
     * @param update boolean for updated or not
     */
    private void checkForAnUpdatedFix(Location loc, boolean update) {
        // Starts geocoding only when the fix is missing or older than 15 minutes (900000 ms); a
        // newer fix starts nothing here.
        boolean isBlocked = false;
        if (loc == null) {
            isBlocked = true;
        } else if (Utils.getDeltaTime(loc.getTime()) > (1000 * 60 * 15)) {
            isBlocked = true;
        }
        if (isBlocked) {
            executeAsyncTaskRGT(update, loc);
        }
    }

    /**
     * This method is a wrapper for the request of location updates from LocationClient
     */
    public void requestLocationClient() {
        // The client path passes update true, so an accepted stale fix is also written back to
        // preferences.
        mLocationClient.requestLocationUpdate();
        checkForAnUpdatedFix(mLocationClient.getLastLocation(), true);
    }

    /**
     * Cancels any running ReverseGeocodingTask and starts a new one for the given location.
     */
    public void executeAsyncTaskRGT(boolean update, Location loc) {
        // Cancelling with interruption lets the old task's loop and sleep stop; a
        // RejectedExecutionException from a full pool is logged and that location is dropped.
        try {
            if (mReverseGeocodingTask != null) mReverseGeocodingTask.cancel(true);
            mReverseGeocodingTask = new ReverseGeocodingTask(update);
            mReverseGeocodingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loc);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Rejected async task: " + e.toString(), e);
        }
    }

    /**
     * This is necessary to rounds the value in a suitable format for mTextLatLng
     */
    private double rounding(double roundMe) {
        // Truncates to seven decimals by flooring, which rounds negatives away from zero:
        // 45.123456789 gives 45.1234567, -45.123456789 gives -45.1234568.
        return Math.floor(roundMe * 10000000) / 10000000;
    }

    @Override
    protected boolean shouldShowIntertitial() {
        // This screen never shows an interstitial.
        return false;
    }

    /**
     * It's an AsyncTask that retrieves a place in background
     * (it requires android.permission.ACCESS_NETWORK_STATE in manifest)
     */
    private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
        /**
         * The location of the current loop pass; update says whether accepted coordinates are
         * saved to preferences.
         */
        Location loc;
        boolean update;

        public ReverseGeocodingTask(boolean update) {
            this.update = update;
        }

        @Override
        protected Void doInBackground(Location... params) {
            // Check if there's an internet connection available
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Geocoding runs when a network is active, or offline when place or wind is still
            // missing; otherwise the task cancels itself.
            if (ni != null || windManager.getPlace() == null || windManager.getWindSpeedAccordingUnit() == 0) {
                /* If there's internet connection or place or wind speed are missing, fetch data here */
                windManager.setPlace(null);
                // Java precedence groups this as place == null || (wind == 0 && name == null): the
                // loop leaves once a place exists and either wind or a location name is known, or
                // on cancellation.
                while (!isCancelled() && (windManager.getPlace() == null
                        || windManager.getWindSpeedAccordingUnit() == 0 && windManager.getLocationName() == null)) {
                    loc = params[0];
                    // An accepted fix replaces the coordinates; otherwise the saved raw-bit
                    // coordinates are loaded, and with none saved the latitude stays 0, which the
                    // step below treats as missing.
                    if (loc != null && Utils.checkForSavedTime(loc, CompassActivity.this)) {
                        windManager.setLat(loc.getLatitude());
                        windManager.setLng(loc.getLongitude());
                        // A fix older than 15 minutes also starts the location client in search of
                        // a fresher one.
                        if (Utils.getDeltaTime(loc.getTime()) > (1000 * 60 * 15)) initLocationClient();
                        if (update) updateSharedCoordinates();
                    } else {
                        initLocationClient();
                        windManager.setLat(Double.longBitsToDouble(preferences.getLong("savedLat", 0)));
                        windManager.setLng(Double.longBitsToDouble(preferences.getLong("savedLng", 0)));
                    }
                    Geocoder geocoder = new Geocoder(CompassActivity.this, Locale.getDefault());
                    try {
                        // A zero latitude jumps straight to the fallback, which for that case only
                        // sleeps 3 s.
                        if (windManager.getLat() == 0d) throw new Exception();
                        // At most one result is asked for; an empty list makes get(0) throw and
                        // sends control to the fallback.
                        List<Address> addresses = geocoder.getFromLocation(windManager.getLat(), windManager.getLng(), 1);
                        windManager.setPlace(addresses.get(0).getLocality());
                        windManager.setSubAdminArea(addresses.get(0).getSubAdminArea());
                        // Any status other than 200 ends the task at once; with 200 the loop
                        // sleeps and rechecks its condition.
                        if (windManager.getWindParameters() != 200)
                            return null;
                        Thread.sleep(GEOCODER_SLEEP_TIME);
                    } catch (Exception e) {
                        // Once cancelled, the fallback request is skipped.
                        if (!isCancelled()) catchGeocoderException();
                    }
                }
                return null;
            } else {
                // Self-cancelling means onCancelled runs instead of onPostExecute, so the labels
                // are not refreshed.
                cancel(true);
                return null;
            }
        }

        /**
         * When user is moving it saves latitude and longitude in the Shared Preferences
         */
        private void updateSharedCoordinates() {
            // Raw long bits keep the full double precision and are read back with
            // longBitsToDouble; savedTime records when this save happened.
            mEditor = preferences.edit();
            mEditor.putLong("savedLat", Double.doubleToRawLongBits(windManager.getLat()));
            mEditor.putLong("savedLng", Double.doubleToRawLongBits(windManager.getLng()));
            mEditor.putLong("savedTime", System.currentTimeMillis());
            mEditor.commit();
        }

        /**
         * Init a new SWLocationClient in order to have more accurate coordinates
         */
        private void initLocationClient() {
            // Runs on the background thread and replaces the client on every call; connect is
            // attempted only when neither connected nor connecting, and an IllegalStateException
            // is logged.
            mLocationClient = SWLocationClient.init(CompassActivity.this);
            if (!isLocationClientConnected() && !mLocationClient.isConnecting()) {
                // Added checks whether the location services are already connecting or not
                try {
                    mLocationClient.connect();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error while connecting LocationClient: " + e.toString());
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The identity check keeps a late cancellation of an older task from clearing the
            // newer one executeAsyncTaskRGT just stored.
            if (mReverseGeocodingTask == this) mReverseGeocodingTask = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Runs on the UI thread after the loop ends, so the place and coordinates it found are
            // shown.
            setTextViews();
            mReverseGeocodingTask = null;
        }

        /**
         * When Geocoder has some issue, we use this method to retrieve
         * the place and the subAdminArea from Google Map Api, else return;
         */
        public void catchGeocoderException() {
            // Fallback when Geocoder fails; with latitude 0 it just sleeps 3 s so the caller's
            // loop does not spin.
            Utils.JSONParser jParser = new Utils().new JSONParser();
            if (windManager.getLat() == 0d) {
                try {
                    Thread.sleep(GEOCODER_SLEEP_TIME);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                return;
            }
            JSONObject json = jParser.getJSONFromUrl(Utils.getGoogleApi(windManager.getLat(), windManager.getLng()), true);
            try {
                // Walks the first result's address components: the first whose types text contains
                // administrative_area_level_3 or locality becomes the place. E.g. [route, locality
                // "A", administrative_area_level_2 "B"] gives place A and sub-admin area B.
                JSONArray JAResults = json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                int i = 0;
                JSONObject results = JAResults.getJSONObject(i);

                boolean isLocalityFind = false;
                while (!isLocalityFind) {
                    if (results.getString("types").contains("administrative_area_level_3"))
                        isLocalityFind = true;
                    else if (results.getString("types").contains("locality"))
                        isLocalityFind = true;
                    else results = JAResults.getJSONObject(++i);
                }
                windManager.setPlace(results.getString("long_name"));

                // The sub-admin search starts after the place entry; running past the end throws a
                // JSONException, which is logged, as is a null response.
                ++i;
                results = JAResults.getJSONObject(i);
                boolean isSubAdminAreaFind = false;
                while (!isSubAdminAreaFind) {
                    if (results.getString("types").contains("administrative_area_level_2"))
                        isSubAdminAreaFind = true;
                    else
                        results = JAResults.getJSONObject(++i);
                }
                windManager.setSubAdminArea(results.getString("long_name"));
                // Wind parameters are requested once both names are set; the returned status is
                // not used here.
                windManager.getWindParameters();
                Thread.sleep(GEOCODER_SLEEP_TIME);
            } catch (Exception e1) {
                Log.e(TAG, e1.toString());
            }

        }
    }

    @Override
    protected void handleNoAdsPurchase() {
        // Persists the pro flag, then swaps in the pro layout and rebinds the views; the null
        // location always starts a new geocoding task. A NullPointerException is logged.
        mEditor.putBoolean("PRO_VERSION", true);
        mEditor.commit();
        try {
            setContentView(R.layout.activity_compass_pro);
            initUI();
            checkForAnUpdatedFix(null, false);
            setForceRestorePurchase(false);
        } catch (NullPointerException e) {
            Log.d(TAG, e.toString(), e);

        }
    }

    /**
     * This launches a new MapActivity
     *
     */
    public void onMapButtonClicked(View v) {
        // Java precedence makes this (place and wind known) or pro, so pro users open the map
        // without wind data; the result returns under CHECK_PURCHASE.
        if (windManager.getPlace() != null && windManager.getWindSpeedAccordingUnit() != 0 || isProVersion()) {
            Intent map = new Intent(this, MapActivity.class);
            startActivityForResult(map, CHECK_PURCHASE);
        } else showNoWindDialog();
    }

    @Override
    protected void setupSidebar() {
        // Rebuilt after every menu click so each label reflects the current preference, e.g. with
        // "realWind" true the entry offers to hide the indicator.
        sidebar = (SidebarView) findViewById(R.id.sidebar_view);
        final Vector<String> menuEntries = new Vector<>();
        String windEntry;
        if (preferences.getBoolean("realWind", true))
            windEntry = getString(R.string.not_show_real_wind);
        else
            windEntry = getString(R.string.show_real_wind);
        menuEntries.add(windEntry);

        String windMeasureEntry;
        if (preferences.getBoolean("kmOrKts", true))
            windMeasureEntry = getString(R.string.show_kts);
        else
            windMeasureEntry = getString(R.string.show_km);
        menuEntries.add(windMeasureEntry);

        menuEntries.add(getString(R.string.compass_fluidity));
        // The in-app purchase entry is listed only for non-pro builds.
        if (!isProVersion()) menuEntries.add(getString(R.string.action_inapp));
        menuEntries.add(getString(R.string.action_tutorial));
        menuEntries.add(getString(R.string.action_credits));

        setupSidebarHint(getString(R.string.compass_activity_hint));

        // Each row's tag is compared with the entry strings to pick the action; whatever the row,
        // the sidebar then closes and is rebuilt.
        View.OnClickListener menuEntriesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals(getString(R.string.show_real_wind)) ||
                        v.getTag().equals(getString(R.string.not_show_real_wind))) {
                    actionWind();
                }
                if (v.getTag().equals(getString(R.string.show_kts)) ||
                        v.getTag().equals(getString(R.string.show_km))) {
                    windManager.toggleSpeedUnit(CompassActivity.this);
                }
                if (v.getTag().equals(getString(R.string.compass_fluidity))) {
                    mEditor = preferences.edit();
                    Utils.showDialog(CompassActivity.this, getString(R.string.seawolf_settings), null, mEditor, 3);
                }
                if (v.getTag().equals(getString(R.string.action_inapp))) {
                    Utils.showDialog(CompassActivity.this, getString(R.string.seawolf_alert), getString(R.string.get_pro_version), null, 6);
                }
                if (v.getTag().equals(getString(R.string.action_tutorial))) {
                    Utils.showDialog(CompassActivity.this, getString(R.string.tutorial_title), getString(R.string.tutorial_message), null, 0);
                    sendAnalyticsEvent("Menu item", "Item selected", "Show tutorial", -1);
                }
                if (v.getTag().equals(getString(R.string.action_credits))) {
                    Intent credits = new Intent(CompassActivity.this, CreditsActivity.class);
                    startActivity(credits);
                }
                sidebar.slideOut(false);
                setupSidebar(); // rebuild the entries so they reflect the updated settings
            }
        };

        SidebarAdapter adapter = new SidebarAdapter(this, menuEntries, menuEntriesClickListener);
        sidebar.setListViewAdapter(adapter);
        sidebar.setSwitchAnchor(findViewById(R.id.text_views_container), RelativeLayout.BELOW);
    }

    @Override
    public ShareManager getShareManager() {
        // This screen has no share manager.
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the application-wide flag recording a shown interstitial.
        if(SeaWolfApplication.isInterstitialShown) {
            SeaWolfApplication.isInterstitialShown = false;
        }
    }

    /**
     * This task retrieves a version code from a remote JSON and compares it to app version code,
     * if a new version is available, it will shows a notification dialog
     */
    private class CheckAvailableUpdateTask extends AsyncTask<Void, Void, Void> {

        private final String checkUpdateLink = "https://api.myjson.com/bins/4it5i";
        /**
         * Stays 0 when the fetch or parse fails, so versionCode < marketCode is false and no
         * dialog appears.
         */
        private int marketCode = 0;
        private int versionCode;
        private String marketVersion;
        private String marketNews;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Runs on the UI thread before the fetch; versionCode stays 0 if the package
                // lookup fails.
                PackageInfo pinfo = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pinfo.versionCode;
                if (versionCode != preferences.getInt(VERSION_CODE, 0))
                    preferences.edit().putInt(VERSION_CODE, versionCode).commit();
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Error while getting version code: " + e.toString(), e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Utils utils = new Utils();
                Utils.JSONParser jParser = utils.new JSONParser();
                JSONObject json = jParser.getJSONFromUrl(checkUpdateLink, false);
                // A JSON or null-pointer failure leaves the remaining fields at their defaults.
                marketCode = json.getInt("marketCode");
                marketVersion = json.getString("marketVersion");
                marketNews = json.getString("marketNews");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void path) {
            super.onPostExecute(path);
            // Announces only a newer remote version that has not been announced before, then
            // records it so it is not shown again.
            if (versionCode < marketCode) {
                int lastVersionChecked = preferences.getInt(LAST_MARKET_CODE_CHECKED, 0);
                if (marketCode != lastVersionChecked) {
                    String message = getString(R.string.update_available) + getString(R.string.app_name) +
                            ' ' + marketVersion;

                    Utils.showDialog(CompassActivity.this, getString(R.string.seawolf_alert), message, null, 8);

                    preferences.edit().putInt(LAST_MARKET_CODE_CHECKED, marketCode).commit();
                }
            }
        }
    }

    /*****************************************************************************
     * ANIMATING AND BUTTONS METHODS
     */
    /**
     * Hides the new activity's buttons once the closing animation is finished
     * and toggles their visibility state.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        // A visible fan means the closing animation has just finished, so the buttons are hidden;
        // the state then flips and clicks are accepted again.
        if (areNewActivityButtonsVisible) {
            mapButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            forecastButton.setVisibility(View.GONE);
        }

        areNewActivityButtonsVisible = !areNewActivityButtonsVisible;
        animationEnabled = true;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // intentionally empty
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // intentionally empty
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // When opening starts, the buttons are made visible (share only with a camera) and the 10
        // s auto-close is scheduled.
        if (!areNewActivityButtonsVisible) {
            mapButton.setVisibility(View.VISIBLE);
            if (Utils.checkCameraHardware(this))
                shareButton.setVisibility(View.VISIBLE);
            forecastButton.setVisibility(View.VISIBLE);
            hideButtonsHandler.postDelayed(hideButtonsRunnable, 10000);
        }
    }

    /**
     * This method animates mapButton, shareButton and forecastButton when
     * launcher_button is clicked.
     */
    public void onNewActivityButtonsHandlerClick(View v) {

        if (animationEnabled) {
            animationEnabled = false;

            // Any pending auto-close is dropped; onAnimationStart schedules a new one when the fan
            // opens.
            hideButtonsHandler.removeCallbacks(hideButtonsRunnable);

            float density = getResources().getDisplayMetrics().density;
            // 66 dp in pixels, negative when opening (up and left) and positive when closing. With
            // density 2 the offset is 132 px: the map moves 198 px in x, share 132 px diagonally
            // and forecast 198 px in y.
            float translation = areNewActivityButtonsVisible ? (density * 66) : -(density * 66);
            List<Animator> items = new ArrayList<>();

            // Each animator runs from the button's current getX or getY to that value plus its
            // offset; start delays of 0, 100 and 200 ms stagger the buttons.
            items.add(ObjectAnimator.ofFloat(mapButton, "translationX",
                    mapButton.getX(), mapButton.getX() + (float) (translation * 1.5)));

            ObjectAnimator tmpAnimator = ObjectAnimator.ofFloat(shareButton, "translationY",
                    shareButton.getY(), shareButton.getY() + (translation));
            tmpAnimator.setStartDelay(100);
            items.add(tmpAnimator);

            tmpAnimator = ObjectAnimator.ofFloat(shareButton, "translationX",
                    shareButton.getX(), shareButton.getX() + (translation));
            tmpAnimator.setStartDelay(100);
            items.add(tmpAnimator);

            tmpAnimator = ObjectAnimator.ofFloat(forecastButton, "translationY",
                    forecastButton.getY(), forecastButton.getY() + (float) (translation * 1.5));
            tmpAnimator.setStartDelay(200);
            items.add(tmpAnimator);

            AnimatorSet animSetXY = new AnimatorSet();

            // Closing caused by anything but the launcher, including the auto-close's null, waits
            // 1 s before moving.
            if (areNewActivityButtonsVisible && ((v != null && v.getId() != R.id.launcher_button) || v == null)) {
                animSetXY.setStartDelay(1000);
            }
            // Sets the duration of every child animation to 200 ms.
            animSetXY.setDuration(200);
            animSetXY.addListener(this);
            animSetXY.playTogether(items);
            animSetXY.start();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // While the fan is open any touch closes it: inside the launcher's column and container
        // bounds at once, elsewhere after 1 s. The event is still dispatched, so the touched view
        // also gets it.
        if (areNewActivityButtonsVisible) {
            if (ev.getX() >= launcherButton.getLeft() && ev.getX() <= launcherButton.getRight()
                    && ev.getY() >= ((RelativeLayout) launcherButton.getParent()).getTop()
                    && ev.getY() <= ((RelativeLayout) launcherButton.getParent()).getBottom()) {
                onNewActivityButtonsHandlerClick(launcherButton);
            } else {
                onNewActivityButtonsHandlerClick(null);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onForecastButtonClicked(View v) {
        // Unlike the map, the forecast always needs place and wind, even in pro.
        if (windManager.getPlace() != null && windManager.getWindSpeedAccordingUnit() != 0) {
            Intent forecast = new Intent(this, ForecastActivity.class);
            startActivityForResult(forecast, CHECK_PURCHASE);
        } else showNoWindDialog();
    }

    private void showNoWindDialog() {
        // Besides the alert, a new location request is made so the missing data can be fetched.
        Utils.showDialog(this, getString(R.string.seawolf_alert), getString(R.string.alert_not_place_retrieved), null, 0);
        requestLocationUpdate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // intentionally empty
    }

    /*****************************************************************************
     * OnLocalDataListener
     */
    @Override
    public void onLocalDataReady() {
        // Ignored outside LOCAL mode; the view updates are posted to the UI thread.
        if (windManager.getLocationMode().equals(WindManager.LocationMode.LOCAL))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNewActivityButtonsAlpha(MAX_ALPHA);
                    setTextViews();
                }
            });
    }

    @Override
    public void onLocalDataInvalidated() {
        // Dims the buttons in any location mode, posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNewActivityButtonsAlpha(LOW_ALPHA);
            }
        });
    }
}
