/*
 * A paged forecast screen: page 0 is the local place, read from the WindManager in LOCAL mode, and
 * each further page is a favourite place whose current weather is cached or can be loaded.
 * refreshPages builds that list on a background thread and swaps the ViewPager adapter on the UI
 * thread; it runs on create, when forecast data arrives, after the forecast type or a favourite is
 * toggled, and after the purchase. Pages report their current weather through
 * setFavouriteCurrentWeather, kept by position for the sun times and for adding a favourite. The
 * sidebar is rebuilt after every page change and menu click so its labels match the state.
 */
package com.pelrodex.seawolf.forecast;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.share.ShareManager;
import com.pelrodex.seawolf.tools.Utils;
import com.pelrodex.seawolf.tools.sidebar.SidebarAdapter;
import com.pelrodex.seawolf.tools.sidebar.SidebarView;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.Vector;

/**
 * The forecast of the local place (first page) and of the favourite places (one page each)
 */
public class ForecastActivity extends SeaWolfActivity implements ForecastManager.OnForecastDataListener {

    private ForecastManager forecastManager;
    private ViewPager viewPager;
    /**
     * Index 0 is the local place and the rest are favourites; the whole vector is replaced on each
     * refresh.
     */
    private Vector<FavouriteLocation> locations = new Vector<>();
    /**
     * Keyed by page position and cleared on each refresh, because after a rebuild a position can
     * point at another place.
     */
    private SparseArray<FavouriteCurrentWeather> currentWeathers = new SparseArray<>();
    /**
     * Chooses 3-hourly or daily pages; the sidebar entry always names the other choice.
     */
    private boolean isThreeHForecast = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast);
        forecastManager = ForecastManager.getInstance(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setupSidebar(); // the favourite entry adds or removes the place of the page
                // When the new page has not reported its weather yet, the previous sun times stay
                // on screen.
                showSunTimes();
            }
        });
        // handleNoAdsPurchase hides this banner again once the pro version is bought.
        if (!isProVersion()) Utils.addBannerLayout(this);
        setupSidebar();
        refreshPages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        forecastManager = ForecastManager.getInstance(this);
        // Added here and removed in onPause, so forecast callbacks arrive only while this screen
        // is in front.
        forecastManager.addOnForecastDataListener(this);
        // The shared WindManager is switched to LOCAL just long enough to read the local place's
        // id, then put back in the mode the other screens left it in.
        WindManager.LocationMode mode = windManager.getLocationMode();
        windManager.setLocationMode(WindManager.LocationMode.LOCAL);
        forecastManager.requestForecastData(windManager.getLocationId());
        windManager.setLocationMode(mode);
    }

    @Override
    protected void onPause() {
        forecastManager.removeOnForecastDataListener(this);
        super.onPause();
    }

    /**
     * Rebuilds the pages: the local place, then the favourites, whose current weather is read first
     */
    private void refreshPages() {
        // the local place is read here: the other screens switch the shared WindManager on this thread
        WindManager.LocationMode mode = windManager.getLocationMode();
        windManager.setLocationMode(WindManager.LocationMode.LOCAL);
        // The local place gets id 0, built from the WindManager's place name and location id.
        FavouriteLocation local = new FavouriteLocation(0, windManager.getPlace(), windManager.getLocationId());
        windManager.setLocationMode(mode);
        // Runs on the thread pool, so loading current weather for favourites does not block the UI
        // thread or wait behind tasks on the serial executor.
        new AsyncTask<FavouriteLocation, Void, Vector<FavouriteLocation>>() {
            @Override
            protected Vector<FavouriteLocation> doInBackground(FavouriteLocation... params) {
                Vector<FavouriteLocation> pages = new Vector<>();
                pages.add(params[0]);
                for (FavouriteLocation favourite : forecastManager.getFavouriteLocations(true)) {
                    // A favourite gets a page only if its current weather is cached or can be
                    // loaded now; otherwise it is left out, so there can be fewer pages than
                    // favourites.
                    if (windManager.getCurrentWeatherById(favourite.getLocationId()) != null
                            || windManager.loadCurrentWeatherById(favourite.getLocationId()) != null)
                        pages.add(favourite);
                }
                return pages;
            }

            @Override
            protected void onPostExecute(Vector<FavouriteLocation> pages) {
                // Skips the adapter swap when the activity is already closing.
                if (isFinishing()) return;
                // Keeps the user on the same page index where possible: on page 3 with only 2
                // pages left, min(3, 2 - 1) = 1 selects the last page. The local page is always
                // present, so size - 1 is never negative.
                int current = viewPager.getCurrentItem();
                locations = pages;
                currentWeathers.clear();
                viewPager.setAdapter(new ForecastLocationPagerAdapter(getSupportFragmentManager(), locations, isThreeHForecast));
                viewPager.setCurrentItem(Math.min(current, locations.size() - 1));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, local);
    }

    public void setSidebarAnchor(View anchor) {
        sidebar.setSwitchAnchor(anchor, RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Keeps the current weather a page shows, for adding its place to the favourites
     */
    public void setFavouriteCurrentWeather(FavouriteCurrentWeather favouriteCurrentWeather, int position) {
        // A later report for the same position overwrites the earlier one.
        currentWeathers.put(position, favouriteCurrentWeather);
        showSunTimes();
    }

    private void showSunTimes() {
        // get returns null for a page that has not reported yet, and then the text is left as it
        // is.
        FavouriteCurrentWeather weather = currentWeathers.get(viewPager.getCurrentItem());
        if (weather != null) {
            ((TextView) findViewById(R.id.sun_textview)).setText(getString(R.string.sun_times,
                    forecastManager.getSunriseString(weather.getSunrise()), forecastManager.getSunsetString(weather.getSunset())));
        }
    }

    /**
     * On a favourite page this deletes that place; on the local page it adds the local place
     * unless its weather is unknown or it is already a favourite. In both cases the pages are
     * rebuilt.
     */
    private void toggleFavourite() {
        int position = viewPager.getCurrentItem();
        FavouriteCurrentWeather weather = currentWeathers.get(position);
        if (position > 0) {
            forecastManager.deleteFavouriteLocation(locations.get(position));
        } else if (weather != null && !forecastManager.isFavourite(weather.getLocationId())) {
            // The new favourite carries the weather already shown, so its page can be built
            // without loading it again.
            FavouriteLocation favourite = new FavouriteLocation(0, weather.getLocationName(), weather.getLocationId());
            favourite.setFavouriteCurrentWeather(weather);
            forecastManager.createFavouriteLocation(favourite);
            // Asks for the new favourite's forecast; onDataReady then refreshes the pages once it
            // arrives.
            forecastManager.requestForecastData(weather.getLocationId());
        }
        refreshPages();
    }

    @Override
    protected void setupSidebar() {
        // Stored in the shared field, which setupSidebarHint in the base class also uses.
        sidebar = (SidebarView) findViewById(R.id.sidebar_view);
        Vector<String> menuEntries = new Vector<>();
        menuEntries.add(getString(isThreeHForecast ? R.string.daily : R.string.three_hours));
        menuEntries.add(getString(R.string.temperature_unit));
        // With kmOrKts true, which is also the default, the entry offers the switch to knots;
        // otherwise it offers kilometres.
        menuEntries.add(getString(preferences.getBoolean("kmOrKts", true) ? R.string.show_kts : R.string.show_km));
        // On the local page, or before the pager exists, the entry adds a favourite; on a
        // favourite page it removes it.
        menuEntries.add(getString(viewPager != null && viewPager.getCurrentItem() > 0 ? R.string.remove_favourite : R.string.add_favourite));
        // The purchase entry appears only in the basic version, so it disappears after the sidebar
        // is rebuilt following a purchase.
        if (!isProVersion()) menuEntries.add(getString(R.string.action_inapp));

        View.OnClickListener menuEntriesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is compared with the label strings, so each entry is recognised by its
                // text and every label must differ from the others.
                Object tag = v.getTag();
                if (tag.equals(getString(R.string.daily)) || tag.equals(getString(R.string.three_hours))) {
                    isThreeHForecast = !isThreeHForecast;
                    refreshPages();
                } else if (tag.equals(getString(R.string.temperature_unit))) {
                    forecastManager.toggleTemperatureUnit();
                } else if (tag.equals(getString(R.string.show_kts)) || tag.equals(getString(R.string.show_km))) {
                    windManager.toggleSpeedUnit(ForecastActivity.this);
                } else if (tag.equals(getString(R.string.add_favourite)) || tag.equals(getString(R.string.remove_favourite))) {
                    toggleFavourite();
                } else if (tag.equals(getString(R.string.action_inapp))) {
                    Utils.showDialog(ForecastActivity.this, getString(R.string.seawolf_alert), getString(R.string.get_pro_version), null, 6);
                }
                // The sidebar is closed and rebuilt after any click so the labels show the new
                // state.
                sidebar.slideOut(false);
                setupSidebar();
            }
        };
        sidebar.setListViewAdapter(new SidebarAdapter(this, menuEntries, menuEntriesClickListener));
        setupSidebarHint(getString(R.string.forecast_activity_hint));
    }

    @Override
    protected void handleNoAdsPurchase() {
        // Records the pro version, hides the banner, rebuilds the sidebar without the purchase
        // entry, refreshes the pages and returns RESULT_OK to the calling activity.
        preferences.edit().putBoolean("PRO_VERSION", true).commit();
        findViewById(R.id.banner_include).setVisibility(View.GONE);
        setupSidebar();
        refreshPages();
        setResult(RESULT_OK);
    }

    @Override
    public ShareManager getShareManager() {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onDataReady() {
        // Moved to the UI thread because refreshPages reads the ViewPager and starts its AsyncTask
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPages();
            }
        });
    }

    @Override
    public void onRequestFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ForecastActivity.this, R.string.forecast_request_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDataAlreadyUpdated(final String locationName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message names the place whose forecast was already up to date.
                Toast.makeText(ForecastActivity.this, getString(R.string.forecast_already_updated, locationName), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
