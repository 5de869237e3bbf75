/*
 * Shared setup and controls for the Robolectric tests. setUp must run first in each test. It
 * restarts StubServers, ends and drops the singletons an earlier test left, and reruns the
 * application's onCreate. It then grants permissions and registers one camera, a click sound, the
 * location providers and two sensors. Tests then drive the app by playing GPS fixes and compass
 * readings, stepping the main looper, polling conditions while background threads work, tapping
 * sidebar rows and drawing a screen to PNG.
 */
package com.pelrodex.seawolf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.pelrodex.seawolf.windmanager.WindManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The phone's part under Robolectric: the stand-in servers, permissions, a camera, locations,
 * compass readings, the passing of time, and a PNG of a screen
 */
public final class Phone {

    /**
     * Set by setUp; a test that calls StubServers.start itself leaves this field as it was.
     */
    public static StubServers servers;

    public static void setUp() throws Exception {
        // The servers come up and the singletons are cleared before onCreate, so the app's startup
        // runs fresh against them.
        servers = StubServers.start(StubServers.defaultDataFile());
        resetSingletons();
        Application application = RuntimeEnvironment.getApplication();
        application.onCreate();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        // Declares the click sound's resource with a 200 ms duration and no preparation delay, so
        // a MediaPlayer on it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + application.getPackageName()
                + "/" + R.raw.camera_click), new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowLocationManager locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        // Location and both providers are switched on, so requests for GPS or network fixes are
        // accepted.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        // playCompass feeds these two sensors; without them, getDefaultSensor in event would
        // return null.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Drops the singletons that an earlier test left, of the app and of the stand-ins
     */
    private static void resetSingletons() throws Exception {
        // Must come before the fields are nulled, since it reaches the old WindManager through
        // getInstance.
        endSearchesOfTheLastTest();
        for (Class<?> type : new Class<?>[]{WindManager.class,
                com.pelrodex.seawolf.forecast.ForecastManager.class, com.pelrodex.seawolf.location.SWLocationClient.class,
                com.pelrodex.seawolf.share.FacebookManager.class}) {
            // Each class must keep its singleton in a static field named instance; otherwise
            // NoSuchFieldException fails setUp.
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field receivers = com.pelrodex.seawolf.location.LocationService.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        receivers.set(null, null);
        java.lang.reflect.Field active = com.facebook.Session.class.getDeclaredField("activeSession");
        active.setAccessible(true);
        active.set(null, null);
        // The flags that tests set per case go back to their defaults: no interstitial shown, no
        // geocoder answers and no purchase.
        SeaWolfApplication.isInterstitialShown = false;
        GeocoderAnswers.ADDRESSES.clear();
        com.android.vending.billing.IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, false);
    }

    /**
     * The phone has a fix near Naples when the compass opens, then a new fix comes, and the compass
     * finds the local wind (its buttons come to full alpha)
     */
    public static CompassActivity compassWithWind() throws Exception {
        // The fix played before building becomes the last known location; the one after setup
        // reaches the listener the compass registered.
        playLocation(40.85, 14.27);
        CompassActivity compass = org.robolectric.Robolectric.buildActivity(CompassActivity.class).setup().get();
        playLocation(40.85, 14.27);
        // Full alpha on the forecast button marks the wind as found; 30 s allows for the
        // background request.
        if (!waitUntil(() -> compass.findViewById(R.id.forecast_button).getAlpha() == 1.0f, 30000))
            throw new AssertionError("no local wind");
        return compass;
    }

    /**
     * A compass that never got a place keeps searching in the background; on a phone its process would
     * end with the test. The old WindManager gets a place and a wind, so that those searches stop.
     */
    private static void endSearchesOfTheLastTest() throws Exception {
        WindManager old = WindManager.getInstance();
        // Null on the first test, when no WindManager exists yet.
        if (old == null) return;
        java.lang.reflect.Field windData = WindManager.class.getDeclaredField("windData");
        windData.setAccessible(true);
        // Each record in windData gets place "ended" and speed 1; the field's type decides how the
        // value is written.
        for (Object data : (Object[]) windData.get(old)) {
            for (String[] value : new String[][]{{"place", "ended"}, {"speed", "1"}}) {
                java.lang.reflect.Field field = data.getClass().getDeclaredField(value[0]);
                field.setAccessible(true);
                // A double field such as speed is parsed from the string; any other field takes
                // the string itself.
                if (field.getType() == double.class) field.setDouble(data, Double.parseDouble(value[1]));
                else field.set(data, value[1]);
            }
        }
    }

    /** Taps the sidebar entry with this text */
    public static void clickSidebarEntry(Activity activity, String entry) {
        android.widget.ListView list = activity.findViewById(R.id.sidebar_menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter and matched on their tag, not on their visible
            // text.
            View row = list.getAdapter().getView(i, null, list);
            if (entry.equals(row.getTag())) {
                row.performClick();
                // Runs what the click posted before the caller checks the results.
                idle();
                return;
            }
        }
        // Fails the test instead of silently clicking nothing.
        throw new AssertionError("no sidebar entry " + entry);
    }

    /** The phone's camera: a picture is a red landscape JPEG, 120x80 */
    @Implements(android.hardware.Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, handed back with the picture.
         */
        @RealObject private android.hardware.Camera camera;

        @Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                                   android.hardware.Camera.PictureCallback jpeg) {
            // Shutter first, then the JPEG callback. The raw callback is never called, and shutter
            // and jpeg must not be null.
            shutter.onShutter();
            Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            picture.eraseColor(android.graphics.Color.RED);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    public static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy and both timestamps are set, because a Location built this way leaves them at
        // zero.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A new location from the GPS, to the last known one and to every listener */
    public static void playLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Recorded as the last known fix and passed to the registered listeners; idle then runs
        // what they posted.
        shadowOf(manager).simulateLocation(location(lat, lng));
        idle();
    }

    /** The phone lies flat and faces the azimuth (degrees clockwise from the north) */
    public static void playCompass(double azimuth) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        double a = Math.toRadians(azimuth);
        // Sends sixty identical pairs, so any averaging of readings in a listener ends on this
        // heading.
        for (int i = 0; i < 60; i++) {
            // Gravity lies only along +z: the phone is flat, face up.
            shadow.sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
            // The field is (-20 sin a, 20 cos a, -40), so at 0° it points along +y. At 225°, sin
            // and cos are both -0.707, so x = 14.1 and y = -14.1.
            shadow.sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD,
                    (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40));
        }
    }

    private static android.hardware.SensorEvent event(int type, float x, float y, float z) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is taken from the registered ones and timestamped with the current elapsed
        // time.
        return SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type)).setValues(new float[]{x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    public static void idle() {
        // Runs the tasks due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the looper clock forward, running delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while background work goes on */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Uses a wall-clock deadline, since background threads run in real time while the looper
        // is stepped by hand.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a result posted during the final sleep
        // still counts.
        idle();
        return condition.getAsBoolean();
    }

    public static void writePng(Activity activity, File file) throws Exception {
        idleFor(100); // a frame, for what the screen posts to its first layout
        View view = activity.getWindow().getDecorView();
        // A decor view not yet laid out would have zero width or height, and createBitmap would
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
