/*
 * Shows a map with a wind readout for one location, and lets the user move that location by
 * long-pressing the map, searching a place name, picking an autocomplete suggestion or tapping the
 * my-location button. A text search or suggestion runs GeocoderTask, which turns the name into
 * coordinates, places a marker and then starts WindDataTask; a long-press starts WindDataTask
 * directly. WindDataTask stores the coordinates in the shared WindManager, fetches wind data on a
 * worker thread and refreshes the labels and arrow on the UI thread. The isSearchInProgress flag
 * is set when a lookup starts and cleared when WindDataTask finishes or geocoding finds nothing,
 * hiding the search controls in between. Non-pro users get a reduced map with a banner and a
 * purchase prompt, and handleNoAdsPurchase unlocks the pro features in place.
 */
package com.pelrodex.seawolf.map;

import static com.pelrodex.seawolf.windmanager.WindManager.LocationMode.FOREIGN;
import static com.pelrodex.seawolf.windmanager.WindManager.LocationMode.LOCAL;
import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.share.ShareManager;
import com.pelrodex.seawolf.tools.Utils;
import com.pelrodex.seawolf.tools.sidebar.SidebarAdapter;
import com.pelrodex.seawolf.tools.sidebar.SidebarView;
import com.pelrodex.seawolf.windmanager.WindManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MapActivity extends SeaWolfActivity implements AdapterView.OnItemClickListener {

    /**
     * Log tag used by both background tasks when a geocoder call throws.
     */
    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Stays null when the map fragment has no map, in which case onCreate finishes the activity
     * before any other view field is assigned.
     */
    private GoogleMap googleMap;
    private ImageView arrowImageView;

    private MarkerOptions markerOptions;
    /**
     * Starts at the WindManager position and is replaced only by a successful place search.
     * Long-press targets are not written here, so handleNoAdsPurchase re-centres on the last
     * searched place.
     */
    private LatLng latLng;
    private SearchView searchView;

    private TextView windNameTextView;
    private TextView windDescriptionTextView;
    private TextView windDegreeTextView;

    private ImageButton myLocationButton;

    private ShareManager shareManager;

    /**
     * Blocks a second long-press lookup while one is running. Long-press and
     * GeocoderTask.onPreExecute set it; WindDataTask.onPostExecute or an empty geocoder result
     * clears it.
     */
    private boolean isSearchInProgress;

    /**
     * Preference key holding a GoogleMap map type constant; a missing value falls back to the
     * normal map.
     */
    protected static final String MAP_TYPE = "MAP_TYPE";

    /**
     * Installed only for pro users, and also called directly by onMyLocationButtonClick to reuse
     * the same marker, camera and wind lookup path.
     */
    private OnMapLongClickListener onMapLongClickListener = new OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            if (!isSearchInProgress()) {
                setSearchInProgress(true);
                // Clearing first keeps a single marker on the map for the newly chosen point.
                googleMap.clear();
                markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                googleMap.addMarker(markerOptions);

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queueing behind them on the default serial executor.
                new WindDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        arrowImageView = (ImageView) findViewById(R.id.degree_arrow);
        windManager = WindManager.getInstance(this);
        // windManager is inherited; it is fetched here before the map check because the initial
        // marker position and wind texts all come from it.
        windManager.matchLocationsSpeed();

        // getMap can return null when the map cannot be created; finishing then avoids null
        // dereferences in the setup below.
        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        if (googleMap == null) {
            finish();
        } else {
            // Restores the map type last chosen from the sidebar toggle.
            int mapType = preferences.getInt(MAP_TYPE, MAP_TYPE_NORMAL);
            googleMap.setMapType(mapType);

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);

            latLng = new LatLng(windManager.getLat(), windManager.getLng());
            // Only pro users get the zoom-12 fly-in; non-pro users still get the marker at the
            // same position.
            if (isProVersion()) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            googleMap.addMarker(new MarkerOptions().position(latLng));

            searchView = (SearchView) findViewById(R.id.search_view);
            setAutocompleteSearch(searchView, this, Color.GRAY);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // An empty query is ignored. Non-pro users would geocode the stored
                    // WindManager place rather than the typed text. Returning false leaves
                    // SearchView's default submit handling in place.
                    if (query != null && !query.equals("")) {
                        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (!isProVersion()) ? windManager.getPlace() : query);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            //Setup WindManager
            windNameTextView = (TextView) findViewById(R.id.wind_name_textview);
            windDescriptionTextView = (TextView) findViewById(R.id.wind_intensity_textview);
            windDegreeTextView = (TextView) findViewById(R.id.wind_degree_textview);
            // findWind is called before reading the name, speed and degree strings, so the labels
            // reflect the current wind data.
            windManager.findWind();
            windNameTextView.setText(windManager.getWindStringFromWeatherApi());
            windDescriptionTextView.setText(windManager.getWindSpeedString());
            windDegreeTextView.setText(windManager.getDegreeString(false));

            myLocationButton = (ImageButton) findViewById(R.id.my_location_button);

            //Setup Google Maps (Buy Pro version to get all related functions)
            if (!isProVersion()) {
                startIabHelperSetup();
                Utils.showDialog(this, getString(R.string.seawolf_alert), getString(R.string.map_preview), null, 7);
                searchView.setVisibility(TextView.INVISIBLE);
                myLocationButton.setVisibility(TextView.GONE);
                Utils.addBannerLayout(this);
            } else {
                googleMap.setOnMapLongClickListener(onMapLongClickListener);
                findViewById(R.id.content).requestFocus();
            }

            // A degree of -1 shows the spinners for one second, then replaces the labels with "?"
            // placeholders and shows the texts again.
            if (windManager.getDegreeFromWeatherApi(false) == -1) {
                toggleProgressBarsVisibility(TextView.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setNoWindFoundText();
                        toggleProgressBarsVisibility(TextView.INVISIBLE);
                    }
                }, 1000);
            }

            shareManager = new ShareManager(this);

            setupSidebar();

            // A resource ID of 0 means no arrow image is available, so the existing drawable is
            // kept.
            if (windManager.getIntensityArrowImageID() != 0) {
                arrowImageView.setImageDrawable(getResources().getDrawable(windManager.getIntensityArrowImageID()));
            }

            // After one second the arrow animates while the manager is in LOCAL mode. Pro users
            // are then switched back to FOREIGN, the same mode onResume sets for them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    windManager.setLocationMode(LOCAL);
                    windManager.startWindArrowAnimation(false, arrowImageView, true);
                    if (isProVersion()) {
                        windManager.setLocationMode(FOREIGN);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Placeholder state used both when the initial degree is -1 and when a wind search fails.
     */
    public void setNoWindFoundText() {
        windNameTextView.setText("?");
        windDescriptionTextView.setText("");
        windDegreeTextView.setText("?");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches the singleton and reapplies the mode, so the mode matches the pro state each
        // time the screen returns: LOCAL for non-pro users, FOREIGN for pro users.
        windManager = WindManager.getInstance(this);
        if (!isProVersion()) {
            windManager.setLocationMode(LOCAL);
        } else {
            windManager.setLocationMode(FOREIGN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees results first. If it consumes one, neither the superclass nor
        // the share manager receives it.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            shareManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Preference changes are deliberately ignored on this screen.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    protected boolean isSearchInProgress() {
        return isSearchInProgress;
    }

    /**
     * While a lookup runs, the search view is hidden and the location button is removed from
     * layout. Clearing the flag makes both visible again.
     */
    protected void setSearchInProgress(boolean searchInProgress) {
        this.isSearchInProgress = searchInProgress;
        if (searchInProgress) {
            searchView.setVisibility(TextView.INVISIBLE);
            myLocationButton.setVisibility(TextView.GONE);
        } else {
            searchView.setVisibility(TextView.VISIBLE);
            myLocationButton.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Only VISIBLE shows the spinners and hides the texts. Any other value, such as the GONE
     * passed by WindDataTask or INVISIBLE from the delayed runnable, takes the else branch and
     * restores the texts.
     */
    protected void toggleProgressBarsVisibility(int visibility) {
        ProgressBar windNameProgressBar = (ProgressBar) findViewById(R.id.wind_name_progress_bar);
        ProgressBar windDegreeProgressBar = (ProgressBar) findViewById(R.id.wind_degree_progress_bar);
        if (visibility == TextView.VISIBLE) {
            windNameTextView.setVisibility(TextView.INVISIBLE);
            windDescriptionTextView.setVisibility(TextView.INVISIBLE);
            windDegreeTextView.setVisibility(TextView.INVISIBLE);
            windNameProgressBar.setVisibility(TextView.VISIBLE);
            windDegreeProgressBar.setVisibility(TextView.VISIBLE);
        } else {
            windNameTextView.setVisibility(TextView.VISIBLE);
            windDescriptionTextView.setVisibility(TextView.VISIBLE);
            windDegreeTextView.setVisibility(TextView.VISIBLE);
            windNameProgressBar.setVisibility(TextView.GONE);
            windDegreeProgressBar.setVisibility(TextView.GONE);
        }
    }

    /**
     * Persists PRO_VERSION and applies the pro UI immediately: FOREIGN mode, visible search
     * controls, camera fly-in, the long-press listener, a rebuilt sidebar without purchase entries
     * and a hidden banner. RESULT_OK tells the caller that the state changed.
     */
    @Override
    protected void handleNoAdsPurchase() {
        Editor editor = preferences.edit();
        editor.putBoolean("PRO_VERSION", true);
        editor.commit();

        windManager.setLocationMode(FOREIGN);
        searchView.setVisibility(TextView.VISIBLE);
        myLocationButton.setVisibility(TextView.VISIBLE);

        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.setOnMapLongClickListener(onMapLongClickListener);

        setupSidebar();
        findViewById(R.id.banner_include).setVisibility(TextView.GONE);
        setResult(RESULT_OK);
    }

    public void showPreview() {
        // The preview object is created over the current map and not kept by this activity.
        new MapPreview(this, googleMap);
    }

    /**
     * Rebuilt after every menu click, so the unit label and the pro-only entries always match the
     * current preferences. For example, non-pro users with kmOrKts true get show_kts,
     * change_map_type, show_preview and action_inapp, followed by the login entries.
     */
    @Override
    protected void setupSidebar() {
        sidebar = (SidebarView) findViewById(R.id.sidebar_view);

        Vector<String> menuEntries = new Vector<String>();

        String windMeasureEntry;
        if (preferences.getBoolean("kmOrKts", true)) {
            windMeasureEntry = getString(R.string.show_kts);
        } else {
            windMeasureEntry = getString(R.string.show_km);
        }
        menuEntries.add(windMeasureEntry);
        menuEntries.add(getString(R.string.change_map_type));

        if (!isProVersion()) {
            menuEntries.add(getString(R.string.show_preview));
            menuEntries.add(getString(R.string.action_inapp));
        }

        sidebar.addLoginEntries(menuEntries, true);

        OnClickListener menuEntriesClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries are identified by comparing the clicked view's tag with the label
                // strings. The unit entry matches either label because the label flips with the
                // preference.
                if (v.getTag().equals(getString(R.string.show_kts)) || v.getTag().equals(getString(R.string.show_km))) {
                    windManager.toggleSpeedUnit(MapActivity.this);
                    windDescriptionTextView.setText(windManager.getWindSpeedString());
                }

                if (v.getTag().equals(getString(R.string.change_map_type))) {
                    int mapType = preferences.getInt(MAP_TYPE, MAP_TYPE_NORMAL);

                    // Toggles between normal and satellite; any other stored type becomes normal
                    // on the next click.
                    if (mapType == MAP_TYPE_NORMAL) {
                        mapType = MAP_TYPE_SATELLITE;
                    } else {
                        mapType = MAP_TYPE_NORMAL;
                    }

                    googleMap.setMapType(mapType);

                    Editor editor = preferences.edit();
                    editor.putInt(MAP_TYPE, mapType);
                    editor.commit();
                }

                // Every click is also passed to the sidebar's login handling, whatever entry it
                // was.
                sidebar.menageLoginEntries(v, MapActivity.this);

                if (v.getTag().equals(getString(R.string.show_preview))) {
                    sendAnalyticsEvent("Menu item", "Item selected", "Show map preview", -1L);
                    showPreview();
                }

                if (v.getTag().equals(getString(R.string.action_inapp))) {
                    Utils.showDialog(MapActivity.this, getString(R.string.seawolf_alert), getString(R.string.get_pro_version), null, 6);
                }

                // The sidebar closes and is rebuilt so a changed unit label or pro state appears
                // the next time it opens.
                sidebar.slideOut(false);
                setupSidebar();
            }
        };

        SidebarAdapter adapter = new SidebarAdapter(this, menuEntries, menuEntriesClickListener);
        sidebar.setListViewAdapter(adapter);
        sidebar.setSwitchAnchor(null, RelativeLayout.CENTER_VERTICAL);

        if (isProVersion()) {
            setupSidebarHint(getString(R.string.map_activity_hint));
        }
    }

    /**
     * Stores the chosen coordinates in WindManager and fetches wind data in the background, then
     * updates the labels, arrow and spinners on the UI thread. Progress bars appear in
     * onPreExecute before the work starts.
     */
    private class WindDataTask extends AsyncTask<LatLng, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleProgressBarsVisibility(TextView.VISIBLE);
        }

        @Override
        protected Void doInBackground(LatLng... latLngs) {
            // When WindManager reports this point as already retrieved, no fetch happens, but
            // onPostExecute still refreshes the UI from the current data.
            if (!windManager.isMyLocationAlreadyRetrieved(latLngs[0])) {
                Geocoder geocoder = new Geocoder(MapActivity.this, Locale.getDefault());
                List<Address> addresses;
                try {
                    // Reverse geocoding asks for one address. If it throws, the exception is
                    // logged and notifyError is called on the manager.
                    addresses = geocoder.getFromLocation(latLngs[0].latitude, latLngs[0].longitude, 1);
                    windManager.setLat(latLngs[0].latitude);
                    windManager.setLng(latLngs[0].longitude);
                    // With no address found, the sub-admin area keeps its previous value while the
                    // coordinates are still updated.
                    if (!addresses.isEmpty()) {
                        windManager.setSubAdminArea(addresses.get(0).getSubAdminArea());
                    }

                    windManager.getWindParameters();

                    // Holds the worker thread for 800 ms before onPostExecute runs.
                    Thread.sleep(800);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                    WindManager.getInstance(MapActivity.this).notifyError();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The failure flag is reset after it is shown, so the next lookup starts without it.
            if (windManager.isWindSearchFailed()) {
                setNoWindFoundText();
                windManager.setWindSearchFailed(false);
                Toast.makeText(getBaseContext(), getString(R.string.error_getting_data), Toast.LENGTH_SHORT).show();
            } else {
                windManager.findWind();

                windNameTextView.setText(windManager.getWindStringFromWeatherApi());
                windDescriptionTextView.setText(windManager.getWindSpeedString());
                windDegreeTextView.setText(windManager.getDegreeString(false));

                if (windManager.getIntensityArrowImageID() != 0) {
                    arrowImageView.setImageDrawable(getResources().getDrawable(windManager.getIntensityArrowImageID()));
                }

                windManager.startWindArrowAnimation(false, arrowImageView, true);
            }

            toggleProgressBarsVisibility(TextView.GONE);
            // Releases the search guard taken by the long-press listener or GeocoderTask.
            setSearchInProgress(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        String place = (String) parent.getItemAtPosition(position);
        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);
    }

    /**
     * Forward-geocodes a place name on a worker thread. On success it moves the marker and camera
     * and chains into WindDataTask, which later releases the search guard.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSearchInProgress(true);
        }

        @Override
        protected List<Address> doInBackground(String... locationName) {
            Geocoder geocoder = new Geocoder(getBaseContext());
            List<Address> addresses = null;
            try {
                // Asks for at most one result. An exception is logged and leaves addresses null,
                // which onPostExecute treats as no match.
                addresses = geocoder.getFromLocationName(locationName[0], 1);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // A null or empty result shows a toast and releases the guard here, because
            // WindDataTask is never started.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getBaseContext(), getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
                setSearchInProgress(false);
            } else {
                googleMap.clear();
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                // The title is the first address line and the country, joined by a comma. When
                // getMaxAddressLineIndex is -1, the first part is empty and the title begins with
                // ", ".
                String addressText = String.format("%s, %s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "", address.getCountryName());
                markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(addressText);
                googleMap.addMarker(markerOptions);

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                new WindDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
            }
        }
    }

    /**
     * Switches to LOCAL only to read the device position, then runs the long-press path with it
     * and returns to FOREIGN. The call does nothing while another search is in progress.
     */
    public void onMyLocationButtonClick(View view) {
        windManager.setLocationMode(LOCAL);
        LatLng myLocationLatLng = new LatLng(windManager.getLat(), windManager.getLng());
        onMapLongClickListener.onMapLongClick(myLocationLatLng);
        windManager.setLocationMode(FOREIGN);
    }

    public SidebarView getSidebar() {
        return sidebar;
    }

    @Override
    public ShareManager getShareManager() {
        return shareManager;
    }

    public void captureMapScreen() {
        shareManager.captureMapScreen();
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Passes backToZero through, reusing the activity's arrow view.
     */
    public void startWindArrowAnimation(boolean backToZero) {
        windManager.startWindArrowAnimation(backToZero, arrowImageView, true);
    }
}
