/*
 * Robolectric tests for ForecastActivity, reached as a user would reach it: the compass gets wind,
 * its forecast button starts an intent, the activity is built from that intent, and the test waits
 * for the current page's list to fill. Helpers read the ViewPager's current page, its ListView and
 * the rows without header or footer. Tests cover basic and pro row counts, storage through
 * ForecastDataSource, the daily list and unit switches, the details popup, favourites across a
 * restart, and failure reporting for malformed answers.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.pelrodex.seawolf.forecast.ForecastActivity;
import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.forecast.ForecastView;
import com.pelrodex.seawolf.forecast.database.ForecastDataSource;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.windmanager.WindManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {

    /**
     * Forecast location id used for Naples in every request and lookup.
     */
    private static final long NAPLES_ID = 3172394;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /** The compass finds the local wind, then its forecast button opens the forecast */
    private ForecastActivity openForecast() throws Exception {
        CompassActivity compass = Phone.compassWithWind();
        compass.onForecastButtonClicked(null);
        Intent intent = shadowOf(compass).getNextStartedActivity();
        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();
        // Allows up to 30 s for the first page to list at least one row, since the forecast
        // arrives asynchronously.
        assertTrue(Phone.waitUntil(() -> rows(forecast) > 0, 30000));
        return forecast;
    }

    private static ListView list(ForecastActivity forecast) {
        ViewPager pager = forecast.findViewById(R.id.view_pager);
        // The current page is taken as the pager child at the current item index; before any page
        // exists this gives null, and the helpers then report zero rows.
        View page = pager.getChildCount() == 0 ? null : pager.getChildAt(pager.getCurrentItem());
        return page == null ? null : (ListView) page.findViewById(R.id.listview);
    }

    private static int rows(ForecastActivity forecast) {
        ListView list = list(forecast);
        // Header and footer views are subtracted so only forecast rows are counted.
        return list == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static ForecastView row(ForecastActivity forecast, int position) {
        ListView list = list(forecast);
        // Positions are shifted past the header views, so position 0 is the first forecast row.
        return (ForecastView) list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void forecastShowsTheLocalWeatherAndTheBasicFourRows() throws Exception {
        ForecastActivity forecast = openForecast();

        ListView list = list(forecast);
        assertEquals("22.3 km/h SW", text(list, R.id.current_wind_textview));
        assertEquals("18 °C", text(list, R.id.current_temperature_textview));
        // A basic user sees four rows and the basic hint; the pro test expects more rows and no
        // hint.
        assertEquals(4, rows(forecast));
        assertEquals(View.VISIBLE, list.findViewById(R.id.basic_hint_textview).getVisibility());
        assertTrue(text(row(forecast, 0), R.id.hour_textview).startsWith("h "));
        assertTrue(text(forecast.getWindow().getDecorView(), R.id.sun_textview).matches("Sunrise \\d\\d:\\d\\d · Sunset \\d\\d:\\d\\d"));
    }

    @Test
    public void forecastIsStoredAndPastRowsAreLeftOut() throws Exception {
        openForecast();
        ForecastManager forecastManager = ForecastManager.getInstance();
        ForecastDataSource dataSource = new ForecastDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        long past = System.currentTimeMillis() - 3600000;
        // A 3-hourly row dated an hour ago is written straight to the database; the not-past query
        // must leave it out.
        dataSource.createThreeHForecastLocation("Naples", NAPLES_ID, past, past, "2000-01-01 00:00:00", 290, 289, 291,
                1010, 60, 800, "Clear", "clear sky", "01d", 3, 90, 0, 0, 0);

        forecastManager.getFavouriteLocations(true);
        Vector<ThreeHForecastLocation> notPast = forecastManager.getNotPastThreeHForecastLocations(NAPLES_ID, 0);

        // Sixteen 3-hourly and fifteen daily entries remain, and each 3-hourly one is dated at or
        // after now.
        assertEquals(16, notPast.size());
        for (ThreeHForecastLocation location : notPast) assertTrue(location.getDt() >= System.currentTimeMillis());
        assertEquals(15, forecastManager.getNotPastDailyForecastLocations(NAPLES_ID, 0).size());
    }

    @Test
    public void dailyListAndTemperatureUnitSwitchFromTheSidebar() throws Exception {
        ForecastActivity forecast = openForecast();

        Phone.clickSidebarEntry(forecast, forecast.getString(R.string.daily));
        // The daily list has fifteen rows.
        assertTrue(Phone.waitUntil(() -> rows(forecast) == 15, 10000));
        ForecastView day = row(forecast, 0);
        assertEquals("14 - 21 °C", text(day, R.id.temperature_textview)); // 287.4 K and 294.4 K

        Phone.clickSidebarEntry(forecast, forecast.getString(R.string.temperature_unit));
        // The same row view updates in place: 287.4 K is 14.25 °C, and 14.25 × 1.8 + 32 = 57.65,
        // shown as 58; 21.25 °C gives 70.25, shown as 70.
        assertEquals("58 - 70 °F", text(day, R.id.temperature_textview));
        Phone.clickSidebarEntry(forecast, forecast.getString(R.string.show_kts));
        assertTrue(text(day, R.id.wind_textview).contains(" kts "));
    }

    @Test
    public void tappingARowShowsItsDetailsUntilClosed() throws Exception {
        ForecastActivity forecast = openForecast();

        // Clicking a row opens a popup with its details; for this row the mor_eve_nig temperature
        // layout is hidden.
        row(forecast, 0).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View details = popup.getContentView();
        assertEquals("Libeccio", text(details, R.id.wind_name_textview));
        assertTrue(text(details, R.id.min_temperature_textview).startsWith("Min: "));
        assertEquals(View.GONE, details.findViewById(R.id.mor_eve_nig_temperature_layout).getVisibility());

        details.findViewById(R.id.close_details_button).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void favouriteSurvivesARestartWithItsOwnPageAndCanBeRemoved() throws Exception {
        ForecastActivity forecast = openForecast();
        Phone.clickSidebarEntry(forecast, forecast.getString(R.string.add_favourite));
        assertTrue(ForecastManager.getInstance().isFavourite(NAPLES_ID));

        Phone.setUp(); // the app starts again: only SQLite remembers the favourite
        ForecastActivity again = openForecast();
        ViewPager pager = again.findViewById(R.id.view_pager);
        // The pager gains a second page for the favourite, titled Naples, and the already-updated
        // toast names it.
        assertTrue(Phone.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 30000));
        assertEquals("Naples", pager.getAdapter().getPageTitle(1));
        assertEquals(again.getString(R.string.forecast_already_updated, "Naples"), ShadowToast.getTextOfLatestToast());

        // The favourite's page is made current before the remove entry is clicked; the pager then
        // drops back to one page and no favourite remains.
        pager.setCurrentItem(1);
        Phone.clickSidebarEntry(again, again.getString(R.string.remove_favourite));
        assertTrue(Phone.waitUntil(() -> pager.getAdapter().getCount() == 1, 30000));
        assertTrue(ForecastManager.getInstance().getFavouriteLocations(true).isEmpty());
    }

    @Test
    public void proVersionShowsTheWholeForecast() throws Exception {
        // Marks the no-ads SKU as owned so the activity counts as pro.
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);

        ForecastActivity forecast = openForecast();

        assertTrue(forecast.isProVersion());
        assertTrue(String.valueOf(rows(forecast)), rows(forecast) > 4);
        assertEquals(View.GONE, list(forecast).findViewById(R.id.basic_hint_textview).getVisibility());
    }

    @Test
    public void malformedForecastAnswersStoreNothingAndAreToldAsFailures() throws Exception {
        String malformed = getClass().getResource("/malformed-station.json").getPath();
        StubServers.start(malformed);
        // The listener records each callback in order, so the final strings show exactly which
        // callbacks ran.
        WindManager.getInstance().setLocationMode(WindManager.LocationMode.LOCAL);
        ForecastManager forecastManager = ForecastManager.getInstance();
        List<String> told = new ArrayList<>();
        forecastManager.addOnForecastDataListener(new ForecastManager.OnForecastDataListener() {
            public void onDataReady() { told.add("ready"); }
            public void onRequestFailed() { told.add("failed"); }
            public void onDataAlreadyUpdated(String locationName) { told.add("updated"); }
        });

        assertTrue(forecastManager.requestForecastData(NAPLES_ID));
        Phone.waitUntil(() -> false, 3000);

        // With the malformed file nothing is stored and only onRequestFailed fires.
        assertTrue(forecastManager.getNotPastThreeHForecastLocations(NAPLES_ID, 0).isEmpty());
        assertEquals("[failed]", told.toString());

        // the 3-hourly answer is read, then the daily one is malformed
        StubServers.start(StubServers.defaultDataFile());
        assertTrue(forecastManager.requestForecastData(NAPLES_ID));
        // Polls every 20 ms, for up to 10 s, until the 3-hourly rows are stored, so the data file
        // can be swapped before the daily request is served.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && forecastManager.getNotPastThreeHForecastLocations(NAPLES_ID, 0).isEmpty(); ) Thread.sleep(20);
        StubServers.start(malformed); // the daily request starts once the main thread runs
        Phone.waitUntil(() -> false, 3000);

        // The second round fails too, so a good 3-hourly answer alone never reports ready.
        assertEquals("[failed, failed]", told.toString());
    }
}
