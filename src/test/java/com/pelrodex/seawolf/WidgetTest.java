/*
 * Checks the home-screen widgets, their settings and configure screens, and LocationService under
 * Robolectric. Before each test, Phone.setUp runs and a fix at 40.85, 14.27 is played. A new
 * widget with no weather asks the app to start LocationService. Robolectric only records that
 * request, so startRequestedService builds and starts the service by hand, and the test then waits
 * until the widget's texts fill in. Widget views are read through ShadowAppWidgetManager, which
 * holds the view each provider update produced.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.pelrodex.seawolf.location.LocationReceiver;
import com.pelrodex.seawolf.location.LocationService;
import com.pelrodex.seawolf.widget.SWAppWidgetConfigure;
import com.pelrodex.seawolf.widget.SWAppWidgetProvider;
import com.pelrodex.seawolf.widget.SWAppWidgetProvider4X1;
import com.pelrodex.seawolf.widget.SWAppWidgetProvider4X2;
import com.pelrodex.seawolf.widget.WidgetSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application application;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        application = RuntimeEnvironment.getApplication();
        // The shadow lets tests create widgets for a provider and layout and read back the view
        // each update produced.
        widgets = shadowOf(AppWidgetManager.getInstance(application));
        // This fix is played before any widget exists, so the service finds it as soon as it
        // starts. The Naples texts below come from it.
        Phone.playLocation(40.85, 14.27);
    }

    /** Android starts the service that the app asked for */
    private ServiceController<LocationService> startRequestedService() {
        // Robolectric records startService calls without running them. This takes the next
        // recorded intent and checks it names LocationService.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, just as the system
        // would for a first start.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** The widget is added; with no weather yet it starts LocationService, whose location brings the weather */
    private int addWidgetWithWeather(Class<? extends SWAppWidgetProvider> provider, int layout) throws Exception {
        // createWidget runs the provider's update, which finds no weather yet and so requests
        // LocationService.
        int id = widgets.createWidget(provider, layout);
        startRequestedService();
        // the speed is the last text that an update writes
        assertTrue(Phone.waitUntil(() -> text(id, R.id.speed_textview).length() > 0, 30000));
        return id;
    }

    private String text(int widgetId, int id) {
        // Reads the widget's current view, so each call sees the latest update and not a copy
        // taken earlier.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Test
    public void widgetWithoutWeatherGetsItThroughLocationService() throws Exception {
        int id = addWidgetWithWeather(SWAppWidgetProvider4X2.class, R.layout.seawolf_appwidget_4x2);

        assertEquals("Naples", text(id, R.id.location_textview));
        assertEquals("Libeccio", text(id, R.id.wind_textview));
        // The large widget adds a direction to the speed, and the 4x1 widget below leaves it out.
        assertEquals("22.3 km/h SW", text(id, R.id.speed_textview));
        assertEquals("18°C", text(id, R.id.temperature_textview));
        // Once the weather is in, the service is expected to stop on its own within 5000 ms.
        assertTrue(Phone.waitUntil(() -> shadowOf(application).getNextStoppedService() != null, 5000));
    }

    @Test
    public void smallWidgetShowsSpeedWithoutDirectionAndNoTemperature() throws Exception {
        int id = addWidgetWithWeather(SWAppWidgetProvider4X1.class, R.layout.seawolf_appwidget_4x1);

        assertEquals("22.3 km/h", text(id, R.id.speed_textview));
        // The 4x1 layout has no temperature view at all, so findViewById returns null instead of a
        // hidden view.
        assertNull(widgets.getViewFor(id).findViewById(R.id.temperature_textview));
    }

    @Test
    public void refreshAreaOfEachOfTwoWidgetsUpdatesThatWidget() throws Exception {
        int first = addWidgetWithWeather(SWAppWidgetProvider4X2.class, R.layout.seawolf_appwidget_4x2);
        // The second widget is added after the service has already run. Its refresh is the only
        // thing that fills it in.
        int second = widgets.createWidget(SWAppWidgetProvider4X2.class, R.layout.seawolf_appwidget_4x2);

        // The second widget is refreshed first, so a refresh that only updated the first widget
        // made would fail.
        for (int id : new int[]{second, first}) {
            // The icon is hidden before each click, so seeing it VISIBLE afterwards proves that
            // this refresh rewrote this widget.
            widgets.getViewFor(id).findViewById(R.id.refresh_image).setVisibility(View.INVISIBLE);
            widgets.getViewFor(id).findViewById(R.id.refresh_container).performClick();
            Phone.idle();

            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.refresh_image).getVisibility());
            assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.refresh_progress).getVisibility());
            // The refresh label is a time, two digits, a colon and two digits, and it is only
            // checked by pattern.
            assertTrue(text(id, R.id.refresh_textview).matches("\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void settingsAreSavedAndSentToTheWidget() throws Exception {
        int id = addWidgetWithWeather(SWAppWidgetProvider4X2.class, R.layout.seawolf_appwidget_4x2);
        // Tapping the settings area starts WidgetSettingsActivity from the application context,
        // and the test picks up that recorded intent.
        widgets.getViewFor(id).findViewById(R.id.settings_container).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();

        // The third colour selector is the one whose stored value is the red rounded background
        // checked below.
        settings.findViewById(R.id.selector_three).performClick();
        settings.findViewById(R.id.kts_textview).performClick();
        settings.findViewById(R.id.fahrenheit_textview).performClick();
        settings.findViewById(R.id.save_button).performClick();
        Phone.idle();

        SharedPreferences preferences = application.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        assertEquals(R.drawable.red_rounded_background_corner_15, preferences.getInt(WidgetSettingsActivity.WIDGET_COLOR, 0));
        // The defaults passed to getBoolean are true, so false proves the screen wrote the value,
        // not just left it unset.
        assertEquals(false, preferences.getBoolean("kmOrKts", true));
        assertEquals(false, preferences.getBoolean("celsiusOrFahrenheit", true));
        assertTrue(settings.isFinishing());
        // Saving updates the widget at once, in both temperature and speed unit and in text
        // colour, with no new weather fetch.
        assertEquals("65°F", text(id, R.id.temperature_textview));
        assertEquals(application.getColor(R.color.red),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.location_textview)).getCurrentTextColor());
        assertEquals("12.1 kts SW", text(id, R.id.speed_textview));
    }

    @Test
    public void closingTheSettingsChangesNothing() throws Exception {
        int id = widgets.createWidget(SWAppWidgetProvider4X1.class, R.layout.seawolf_appwidget_4x1);
        // The settings intent is built by hand with the widget id and layout, as the widget's tap
        // would send it.
        Intent intent = new Intent(application, WidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(SWAppWidgetProvider.WIDGET_LAYOUT_ID_EXTRA, R.layout.seawolf_appwidget_4x1);
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        // With the 4x1 layout the temperature choice is hidden, because that widget shows no
        // temperature.
        assertEquals(View.GONE, settings.findViewById(R.id.temperature_container).getVisibility());

        settings.findViewById(R.id.selector_five).performClick();
        settings.findViewById(R.id.close_imageview).performClick();

        assertTrue(settings.isFinishing());
        // The default 0 means no colour was ever stored, so picking a colour and closing saves
        // nothing.
        assertEquals(0, application.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE).getInt(WidgetSettingsActivity.WIDGET_COLOR, 0));
    }

    @Test
    public void configureAnswersTheWidgetIdOrNothing() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        SWAppWidgetConfigure configure = Robolectric.buildActivity(SWAppWidgetConfigure.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result echoes the widget id it was given, here 7.
        assertEquals(7, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        SWAppWidgetConfigure without = Robolectric.buildActivity(SWAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        // With no widget id the screen finishes at once and answers RESULT_CANCELED.
        assertTrue(without.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(without).getResultCode());
    }

    @Test
    public void locationServiceBroadcastsLocationsToItsReceiversUntilStopped() throws Exception {
        List<Location> received = new ArrayList<>();
        // Each location the receiver gets is added to the list, so its size counts deliveries.
        LocationReceiver receiver = new LocationReceiver(received::add);

        LocationService.startService(receiver);
        ServiceController<LocationService> service = startRequestedService();
        assertTrue(Phone.waitUntil(() -> !received.isEmpty(), 10000));
        assertEquals(40.85, received.get(0).getLatitude(), 1e-9);
        Phone.playLocation(39.23, 9.12); // a new fix reaches the receiver once
        // This is a fixed 500 ms pause. The condition is never true and the result is ignored, so
        // any extra delivery has time to arrive before the count is checked.
        Phone.waitUntil(() -> false, 500);
        // Exactly two entries: the first fix and this new one, each delivered once.
        assertEquals(2, received.size());
        assertEquals(39.23, received.get(1).getLatitude(), 1e-9);

        LocationService.stopService(receiver);
        service.destroy();
        // stopService asks the system to stop LocationService, and Robolectric records that
        // request.
        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        Phone.playLocation(44.40, 8.93);
        Phone.waitUntil(() -> false, 500);
        // The fix played after stopping is not delivered, so the count stays at two.
        assertEquals(2, received.size());
    }
}
