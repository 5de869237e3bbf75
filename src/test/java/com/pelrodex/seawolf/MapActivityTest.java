/*
 * Robolectric tests of the map screen, with GeocoderAnswers answering every geocoder lookup. Each
 * test starts from Phone.setUp, then openMap presses the compass's map button and builds the map
 * from the intent the compass started. Whether the no-ads purchase is owned decides between the
 * basic and pro layouts; it is set through IabHelper before the map opens. The checks read view
 * texts, markers, toasts and dialogs, polling with Phone.waitUntil where wind lookups run in the
 * background.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelrodex.seawolf.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class MapActivityTest {

    @Before
    public void setUp() throws Exception {
        // Restarts the servers, clears what the previous test left and grants permissions; it must
        // run before any activity is built.
        Phone.setUp();
    }

    /** The compass (with the local wind or, in the pro version, without) opens the map */
    private MapActivity openMap(boolean withWind) throws Exception {
        // Without wind the compass is built at once and may still be searching. compassWithWind
        // instead waits until the compass's forecast button reaches full alpha.
        CompassActivity compass = withWind ? Phone.compassWithWind() : Robolectric.buildActivity(CompassActivity.class).setup().get();
        Phone.idle();
        compass.onMapButtonClicked(null);
        // The map gets the very intent the compass started, with whatever extras it carries.
        return Robolectric.buildActivity(MapActivity.class, shadowOf(compass).getNextStartedActivity()).setup().get();
    }

    private static String text(MapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static boolean windShown(MapActivity map, String name) throws InterruptedException {
        // Polls for up to 15 s because wind for a new place arrives from background work; false
        // means the name never showed.
        return Phone.waitUntil(() -> text(map, R.id.wind_name_textview).equals(name), 15000);
    }

    @Test
    public void mapMarksTheLocalPlaceAndItsWind() throws Exception {
        MapActivity map = openMap(true);

        LatLng marker = map.getMap().getMarkers().get(0).getPosition();
        assertEquals(40.85, marker.latitude, 1e-9);
        assertEquals("Libeccio", text(map, R.id.wind_name_textview));
        assertEquals("22.3 km/h", text(map, R.id.wind_intensity_textview));
        assertEquals("225°", text(map, R.id.wind_degree_textview));
        // Moves the looper clock 1.5 s before the arrow's rotation is read, so that work the
        // screen scheduled for later has run.
        Phone.idleFor(1500);
        assertEquals(225f, map.findViewById(R.id.degree_arrow).getRotation(), 0);
    }

    @Test
    public void proMapWithoutWindShowsProgressThenQuestionMarks() throws Exception {
        // Set before the compass is built so that both screens start as pro; Phone.setUp sets it
        // back to false for the next test.
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);
        MapActivity map = openMap(false);

        assertEquals(View.VISIBLE, map.findViewById(R.id.wind_name_progress_bar).getVisibility());
        Phone.idleFor(1500);
        assertEquals("?", text(map, R.id.wind_name_textview));
        assertEquals("?", text(map, R.id.wind_degree_textview));
    }

    @Test
    public void basicMapOffersThePreviewAndHidesSearch() throws Exception {
        MapActivity map = openMap(true);

        // INVISIBLE keeps the search view's space in the layout, while GONE removes the
        // my-location button from it.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.my_location_button).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) map.findViewById(R.id.banner_include)).getChildCount());
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.map_preview), shadowOf(preview).getMessage());

        // The click's work runs on the main looper, hence the idle before the camera and the
        // marker are read.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(12f, map.getMap().getCameraPosition().zoom, 0);
        assertTrue(map.getMap().getMarkers().get(0).getTitle().startsWith("Libeccio"));

        // Clearing first means the one marker counted next can only come from the sidebar entry.
        map.getMap().clear();
        Phone.clickSidebarEntry(map, map.getString(R.string.show_preview));
        assertEquals(1, map.getMap().getMarkers().size());
    }

    @Test
    public void proMapSearchesLongPressesAndReturnsToMyLocation() throws Exception {
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);
        // Added before the map opens, so the search and the suggestion click both resolve Genova
        // through the shadow.
        GeocoderAnswers.ADDRESSES.add(GeocoderAnswers.address("Genova", 44.4073, 8.9339));
        MapActivity map = openMap(true);
        assertEquals(View.VISIBLE, map.findViewById(R.id.search_view).getVisibility());

        ((SearchView) map.findViewById(R.id.search_view)).setQuery("Genova", true);
        assertTrue(windShown(map, "Tramontana"));
        assertEquals("30.2 km/h", text(map, R.id.wind_intensity_textview));

        map.getMap().getOnMapLongClickListener().onMapLongClick(new LatLng(39.23, 9.12));
        assertTrue(windShown(map, "Maestrale"));

        // A null view is enough for the handler; the map returns to the fix near Naples, whose
        // wind is Libeccio.
        map.onMyLocationButtonClick(null);
        assertTrue(windShown(map, "Libeccio"));

        // A bare ListView with a one-item adapter serves as the suggestion list, and position 0
        // selects Genova.
        ListView suggestions = new ListView(map);
        suggestions.setAdapter(new ArrayAdapter<>(map, android.R.layout.simple_list_item_1, Collections.singletonList("Genova")));
        map.onItemClick(suggestions, null, 0, 0);
        assertTrue(windShown(map, "Tramontana"));
    }

    @Test
    public void searchWithoutAnswerAndFailedWindAreTold() throws Exception {
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);
        MapActivity map = openMap(true);

        ((SearchView) map.findViewById(R.id.search_view)).setQuery("Atlantis", true);
        // No address has the locality Atlantis, so the empty answer must end in the no-location
        // toast within 10 s.
        assertTrue(Phone.waitUntil(() -> map.getString(R.string.no_location_found).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The servers restart on no-stations.json, so the next wind lookup ends in the error toast
        // and the wind name falls back to "?".
        StubServers.start(getClass().getResource("/no-stations.json").getPath());
        map.getMap().getOnMapLongClickListener().onMapLongClick(new LatLng(39.23, 9.12));
        assertTrue(Phone.waitUntil(() -> map.getString(R.string.error_getting_data).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("?", text(map, R.id.wind_name_textview));
    }

    @Test
    public void sidebarChangesUnitAndMapTypeAndSharesTheMap() throws Exception {
        MapActivity map = openMap(true);

        // The same wind that other tests show as 22.3 km/h reads 12.1 kts after the unit switch.
        Phone.clickSidebarEntry(map, map.getString(R.string.show_kts));
        assertEquals("12.1 kts", text(map, R.id.wind_intensity_textview));

        Phone.clickSidebarEntry(map, map.getString(R.string.change_map_type));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
        // The new map type is also stored under MAP_TYPE in SeaWolfPreferences, where it outlasts
        // the screen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE).getInt("MAP_TYPE", 0));

        Phone.clickSidebarEntry(map, map.getString(R.string.share_map));
        assertNotNull(map.getShareManager().getPicture());
        assertTrue(map.getShareManager().getPicture().exists());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }
}
