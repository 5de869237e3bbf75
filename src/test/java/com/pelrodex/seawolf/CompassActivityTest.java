/*
 * Robolectric tests drive CompassActivity against local stub HTTP servers and shadowed Android
 * services. Each test starts from Phone.setUp and the app's SeaWolfPreferences store. It then
 * either gets the activity from Phone.compassWithWind or builds it by hand after planting location
 * fixes, saved coordinates or permission states. Results are read back from views, the WindManager
 * and ForecastManager singletons, shared preferences, shown dialogs, started intents and drawn
 * pixels. StubServers.start can swap the servers' data file mid-test to change what later requests
 * see.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.windmanager.WindManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

    /**
     * Naples fix used to plant locations and to check the coordinates the compass saves and asks
     * wind for.
     */
    private static final double NAPLES_LAT = 40.85, NAPLES_LNG = 14.27;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // The same preferences file the activity writes, so tests can both pre-seed values and
        // check what was saved.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
    }

    /**
     * True once the place label has text and WindManager reports a nonzero speed in the current
     * unit, false if 30 s pass first; a calm answer of 0 never satisfies it, so the calm test does
     * not rely on it.
     */
    private static boolean waitForPlace(CompassActivity compass) throws InterruptedException {
        TextView place = compass.findViewById(R.id.textPlace);
        return Phone.waitUntil(() -> place.getText().length() > 0 && WindManager.getInstance().getWindSpeedAccordingUnit() != 0, 30000);
    }

    /** Draws the rose and looks for the real wind marker's colour */
    private static boolean realWindMarkerDrawn(WindRose rose) {
        // The rose is drawn into an offscreen ARGB bitmap so its pixels can be inspected, which
        // needs the native graphics mode the calling test turns on.
        Bitmap bitmap = Bitmap.createBitmap(rose.getWidth(), rose.getHeight(), Bitmap.Config.ARGB_8888);
        rose.draw(new Canvas(bitmap));
        // Scans every pixel and returns on the first exact match with the marker colour, so a
        // blended edge shade alone does not count.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.rgb(0x33, 0xB5, 0xE5)) return true;
        return false;
    }

    private static String text(CompassActivity compass, int id) {
        return ((TextView) compass.findViewById(id)).getText().toString();
    }

    @Test
    public void localWindShowsThePlaceBringsTheButtonsAndSavesTheCoordinates() throws Exception {
        CompassActivity compass = Phone.compassWithWind();

        assertEquals("Naples", text(compass, R.id.textPlace));
        assertEquals("40.85, 14.27", text(compass, R.id.textLatLng));
        // Full alpha on both buttons means the wind enabled them; before any wind they sit at 0.4,
        // as buttonsBeforeAnyWindShowTheNoPlaceAlert checks.
        assertEquals(1.0f, compass.findViewById(R.id.forecast_button).getAlpha(), 0);
        assertEquals(1.0f, compass.findViewById(R.id.map_switch).getAlpha(), 0);
        // Latitude is saved as the raw bits of the double in a long preference, so it is decoded
        // with longBitsToDouble; the default 0 would decode to 0.0 and fail the check.
        assertEquals(NAPLES_LAT, Double.longBitsToDouble(preferences.getLong("savedLat", 0)), 1e-9);
        // the Google fallback named the place, as the Geocoder had no answer
        assertEquals("Napoli", WindManager.getInstance().getPlace());
    }

    @Test
    public void weatherPlaceAndForecastAreAskedOverHttpsOnly() throws Exception {
        // The first server in the stubs.servers array serves plain HTTP; removing its root context
        // leaves it without a handler, so a place or forecast asked over cleartext would fail and
        // the checks below would not pass.
        HttpServer cleartext = ((HttpServer[]) System.getProperties().get("stubs.servers"))[0];
        cleartext.removeContext("/");
        try {
            Phone.compassWithWind();
            assertEquals("Napoli", WindManager.getInstance().getPlace());
            ForecastManager forecastManager = ForecastManager.getInstance();
            assertTrue(forecastManager.requestForecastData(3172394));
            assertTrue(Phone.waitUntil(() -> !forecastManager.getNotPastDailyForecastLocations(3172394, 0).isEmpty(), 10000));
        } finally {
            // Restored in finally so later tests in the same JVM find the stub servers whole even
            // when an assertion failed.
            cleartext.createContext("/", Phone.servers);
        }
    }

    @Test
    public void calmWindEndsTheSearch() throws Exception {
        // The station file comes from test resources and reports no wind, so WindManager ends at
        // speed 0.
        StubServers.start(getClass().getResource("/calm-station.json").getPath());
        CompassActivity compass = Phone.compassWithWind();

        StubServers.start(StubServers.defaultDataFile()); // the wind rises: a search still going on would read it
        // A condition that never holds makes this a pause of about 4 s; had the search kept
        // polling, the default file's nonzero speed would show by now.
        Phone.waitUntil(() -> false, 4000);

        assertEquals("Naples", text(compass, R.id.textPlace));
        assertEquals(0, WindManager.getInstance().getWindSpeedAccordingUnit(), 0);
    }

    @Test
    public void recreatedCompassHasItsOwnLocationClientAndTheOldOneHearsNoMore() throws Exception {
        Location old = Phone.location(NAPLES_LAT, NAPLES_LNG);
        old.setTime(System.currentTimeMillis() - 3600000); // a stale fix: the compass asks the fused location client
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Feeds the stale fix to the shadowed LocationManager before the activity starts.
        shadowOf(manager).simulateLocation(old);
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity first = controller.get();
        assertTrue(waitForPlace(first));

        controller.recreate(); // e.g. the phone is turned
        CompassActivity again = controller.get();

        // the new compass's own client connects, which takes it off the location manager
        assertTrue(Phone.waitUntil(() -> !shadowOf(manager).getLocationUpdateListeners().contains(again), 10000));
        // After pause the new instance must still not be registered with the location manager.
        controller.pause();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(again));

        // The old instance's button is dimmed by hand; a fresh wind fetch (status 200) would set
        // it back to 1.0 if the old compass still listened, so the alpha staying at 0.4 after the
        // main looper idles shows it is detached.
        first.findViewById(R.id.forecast_button).setAlpha(0.4f);
        assertEquals(200, WindManager.getInstance().getWindParameters(NAPLES_LAT, NAPLES_LNG));
        Phone.idle();
        assertEquals(0.4f, first.findViewById(R.id.forecast_button).getAlpha(), 0); // the old compass hears no more wind
    }

    @Test
    @Config(shadows = GeocoderAnswers.class)
    public void geocoderAnswerComesBeforeTheGoogleFallback() throws Exception {
        // The shadow's address list gives the Geocoder an answer, so Pozzuoli must win over the
        // Napoli that the Google fallback gives in other tests.
        GeocoderAnswers.ADDRESSES.add(GeocoderAnswers.address("Pozzuoli", NAPLES_LAT, NAPLES_LNG));

        Phone.compassWithWind();

        assertEquals("Pozzuoli", WindManager.getInstance().getPlace());
    }

    @Test
    public void savedCoordinatesAreUsedWhenNoFreshLocationComes() throws Exception {
        // Genoa coordinates saved as raw double bits with a current timestamp; next to an hour-old
        // Naples fix, the compass must use the saved pair and name Genoa.
        preferences.edit().putLong("savedLat", Double.doubleToRawLongBits(44.40))
                .putLong("savedLng", Double.doubleToRawLongBits(8.93))
                .putLong("savedTime", System.currentTimeMillis()).commit();
        Location old = Phone.location(NAPLES_LAT, NAPLES_LNG);
        old.setTime(System.currentTimeMillis() - 3600000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(old);

        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();

        assertTrue(waitForPlace(compass));
        assertEquals("Genoa", text(compass, R.id.textPlace));
    }

    @Test
    public void compassNamesTheWindFacedAndGivesItsSpeedOnlyWhenItIsTheRealWind() throws Exception {
        CompassActivity compass = Phone.compassWithWind();

        // Heading 225° is named Libeccio; the speed check accepts either the plain speed or the
        // gust line.
        Phone.playCompass(225);
        assertEquals("Libeccio", text(compass, R.id.textWind));
        assertEquals("225°", text(compass, R.id.textDegree));
        String speed = text(compass, R.id.wind_desription_text_view);
        assertTrue(speed, speed.equals("22.3 km/h") || speed.equals("Gust 35.3 km/h"));

        // Facing 90° still names the wind, Levante, but the speed field goes empty because this is
        // not the real wind's heading.
        Phone.playCompass(90);
        assertEquals("Levante", text(compass, R.id.textWind));
        assertEquals("", text(compass, R.id.wind_desription_text_view));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sidebarEntriesToggleRealWindAndUnitAndOpenTheirDialogs() throws Exception {
        CompassActivity compass = Phone.compassWithWind();
        WindRose rose = compass.findViewById(R.id.windcompass);
        // The first dialog shown at startup is the tutorial; its negative button stores
        // noMoreTutorial.
        android.app.AlertDialog tutorial = (android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        tutorial.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(preferences.getBoolean("noMoreTutorial", false));

        // With the real wind hidden no marker-coloured pixel may be drawn; showing it again must
        // draw one and pop the indicator warning.
        Phone.clickSidebarEntry(compass, compass.getString(R.string.not_show_real_wind));
        Phone.playCompass(225);
        assertFalse(realWindMarkerDrawn(rose));
        Phone.clickSidebarEntry(compass, compass.getString(R.string.show_real_wind));
        Phone.playCompass(225);
        assertTrue(realWindMarkerDrawn(rose));
        assertEquals(compass.getString(R.string.indicator_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The knots entry switches WindManager's unit at once; choosing km/h again stores kmOrKts
        // as true.
        Phone.clickSidebarEntry(compass, compass.getString(R.string.show_kts));
        assertEquals(WindManager.SpeedUnit.KTS, WindManager.getInstance().getSpeedUnit());
        assertEquals("12.1 kts", WindManager.getInstance().getWindSpeedString());
        Phone.clickSidebarEntry(compass, compass.getString(R.string.show_km));
        assertTrue(preferences.getBoolean("kmOrKts", false));

        Phone.clickSidebarEntry(compass, compass.getString(R.string.compass_fluidity));
        // Item index 4 of the fluidity list stores the string 0.50f under alpha.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("0.50f", preferences.getString("alpha", null));

        Phone.clickSidebarEntry(compass, compass.getString(R.string.action_tutorial));
        assertEquals(compass.getString(R.string.tutorial_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Phone.clickSidebarEntry(compass, compass.getString(R.string.action_credits));
        // Robolectric records started intents instead of launching them, so the credits entry is
        // checked by the next intent's target class.
        assertEquals(CreditsActivity.class.getName(), shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsBeforeAnyWindShowTheNoPlaceAlert() throws Exception {
        // Skips the tutorial so the latest alert dialog is the one under test.
        preferences.edit().putBoolean("noMoreTutorial", true).commit();
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        assertEquals(0.4f, compass.findViewById(R.id.forecast_button).getAlpha(), 0);

        // Clicked while the buttons are still dim: only the no-place alert appears and no activity
        // is started.
        compass.onForecastButtonClicked(null);

        assertEquals(compass.getString(R.string.alert_not_place_retrieved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(compass).getNextStartedActivity());
        // A location that arrives after the alert still leads to a place and wind.
        Phone.playLocation(NAPLES_LAT, NAPLES_LNG);
        assertTrue(waitForPlace(compass));
    }

    @Test
    public void locationOffAndPermissionMissingAreTold() throws Exception {
        preferences.edit().putBoolean("noMoreTutorial", true).commit();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers off and fine location denied, so startup must show both the
        // location-disabled message and a message naming the missing permission.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();

        StringBuilder messages = new StringBuilder();
        // Messages from every shown dialog are joined so the check does not depend on which alert
        // came first; the joined text also serves as the failure message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            messages.append(shadowOf((android.app.AlertDialog) dialog).getMessage()).append('\n');
        assertTrue(messages.toString(), messages.toString().contains(compass.getString(R.string.location_disabled)));
        assertTrue(messages.toString(), messages.toString().contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
