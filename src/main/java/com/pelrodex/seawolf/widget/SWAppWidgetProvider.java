/*
 * Base home-screen widget provider that fills each widget with current wind and weather for the
 * device's location; concrete subclasses supply only the layout. updateAppWidget draws cached data
 * from WindManager when it is present and valid. Otherwise it records the widget and starts the
 * location service, and onLocationChanged then fetches data on one background thread. When
 * WindManager reports local data ready, every recorded widget is refreshed through onReceive with
 * an UPDATE_ACTION intent, the same path that the refresh button and sendUpdateBroadcast use.
 * WindManager's location mode is switched to LOCAL around each lookup and restored afterwards.
 */
package com.pelrodex.seawolf.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SplashScreen;
import com.pelrodex.seawolf.forecast.FavouriteCurrentWeather;
import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.location.LocationReceiver;
import com.pelrodex.seawolf.location.LocationService;
import com.pelrodex.seawolf.windmanager.OnLocalDataListener;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.HashSet;
import java.util.Set;

public abstract class SWAppWidgetProvider extends AppWidgetProvider implements  LocationReceiver.OnLocationListener,
                                                                                OnLocalDataListener {

    public static final String UPDATE_ACTION = "update_action";
    public static final String WIDGET_LAYOUT_ID_EXTRA = "widget_layout_id_extra";

    /**
     * Shared across instances; set by onUpdate, or fetched lazily in onReceive.
     */
    private static AppWidgetManager mAppWidgetManager;
    /**
     * Views from the latest onUpdate, reused by onReceive so that the progress indicator change
     * goes out together with the refresh.
     */
    private RemoteViews mViews;
    private Context mContext;
    /**
     * Context and widget ids saved while waiting for location data; onLocalDataReady uses them to
     * refresh those widgets.
     */
    private Set<Integer> mAppWidgetIds = new HashSet<>();
    private LocationReceiver mLocationReceiver = new LocationReceiver(this);
    /**
     * Set under mLock so only one fetch thread starts per wait; cleared in onLocalDataReady.
     */
    private boolean mIsNetworkRequestProcessing = false;
    private Object mLock = new Object();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mAppWidgetManager = appWidgetManager;

        for (int widgetId : appWidgetIds) {
            mViews = new RemoteViews(context.getPackageName(), getLayoutID());
            updateAppWidget(context, appWidgetManager, widgetId, mViews);

        }
    }

    @SuppressWarnings({"deprecation", "WeakerAccess"})
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId,
                                               RemoteViews views) {
        SharedPreferences preferences = context.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        // The stored value is a drawable resource id, defaulting to the rounded background.
        int background = preferences.getInt(WidgetSettingsActivity.WIDGET_COLOR, R.drawable.holo_rounded_background_corner_15);

        views.setInt(R.id.coloured_container, "setBackgroundResource", background);

        // The text colour resource follows from the chosen background.
        int color = WidgetSettingsActivity.getColorFromBackground(background);
        views.setInt(R.id.location_textview, "setTextColor", context.getResources().getColor(color));

        WindManager windManager = WindManager.getInstance();

        // Keeps the caller's mode so it can be restored after the lookups below.
        WindManager.LocationMode locationMode = windManager.getLocationMode();
        windManager.setLocationMode(WindManager.LocationMode.LOCAL);
        FavouriteCurrentWeather favouriteWeather = windManager.getCurrentWeatherById(windManager.getLocationId());

        // Falls back to a location fetch when there is no cached weather, the stored location is
        // no longer valid, or the temperature is not above ZERO_KELVIN. In that case the widget
        // gets only its colours and click intents for now.
        if (favouriteWeather == null || !windManager.isWindLocationStillValid()
                                     || !(favouriteWeather.getTemp() > ForecastManager.ZERO_KELVIN)) {

            mContext = context;
            mAppWidgetIds.add(widgetId);

            LocationService.startService(mLocationReceiver);

        } else {
            views.setTextViewText(R.id.location_textview, favouriteWeather.getLocationName());

            // findWind runs before the argument-free WindManager getters that follow, which read
            // the manager's own state.
            windManager.findWind(windManager.from2PiToPi(favouriteWeather.getDegreeByUrl()), false);
            views.setTextViewText(R.id.wind_textview, windManager.getWindStringFromWeatherApi());

            ForecastManager forecastManager = ForecastManager.getInstance();
            views.setTextViewText(R.id.temperature_textview,
                    forecastManager.getTemperatureSpannableString(favouriteWeather.getTemp(), 0.35f));

            views.setImageViewResource(R.id.weather_imageview,
                    forecastManager.getIconFromId(windManager.getIcon()));

            // Rotates the arrow about its centre by the wind degree into a new bitmap of the same
            // size, then frees the source bitmap.
            Bitmap arrowBitmap = BitmapFactory.decodeResource(context.getResources(), windManager.getWhiteIntensityArrowImageID());
            Bitmap destination = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), arrowBitmap.getConfig());
            Canvas canvas = new Canvas(destination);
            Matrix matrix = new Matrix();
            matrix.setRotate(favouriteWeather.getDegreeByUrl(), arrowBitmap.getWidth() / 2,
                    arrowBitmap.getHeight() / 2);
            canvas.drawBitmap(arrowBitmap, matrix, new Paint());
            views.setImageViewBitmap(R.id.arrow_imageview, destination);
            arrowBitmap.recycle();
            
            views.setTextViewText(R.id.refresh_textview,
                          WindManager.getInstance().getLiteralDateFormat(System.currentTimeMillis())[2]);

            // Undoes the progress state that onReceive sets before calling here, since the data is
            // now drawn.
            views.setViewVisibility(R.id.refresh_progress, View.INVISIBLE);
            views.setViewVisibility(R.id.refresh_image, View.VISIBLE);

            int layoutID = views.getLayoutId();

            // Only the 4x2 layout also passes the wind direction to the speed text.
            switch (layoutID) {

                case R.layout.seawolf_appwidget_4x1:
                    views.setTextViewText(R.id.speed_textview,
                                 forecastManager.getWindSpeedString(favouriteWeather.getWindSpeed()));
                    break;

                case R.layout.seawolf_appwidget_4x2:
                    views.setTextViewText(R.id.speed_textview,
                            forecastManager.getWindSpeedString(favouriteWeather.getWindSpeed(),
                                                               favouriteWeather.getDegreeByUrl()));
                    break;
            }
        }
        windManager.setLocationMode(locationMode);

        Intent updateIntent = null;
        int layoutID = views.getLayoutId();

        // Targets the concrete subclass that owns this layout, so the refresh broadcast comes back
        // to the same provider.
        switch (layoutID) {

            case R.layout.seawolf_appwidget_4x1:
                updateIntent = new Intent(context, SWAppWidgetProvider4X1.class);
                break;

            case R.layout.seawolf_appwidget_4x2:
                updateIntent = new Intent(context, SWAppWidgetProvider4X2.class);
                break;
        }

        updateIntent.setAction(UPDATE_ACTION);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // PendingIntent matching ignores extras, so using the widget id as request code keeps each
        // widget's refresh intent separate. With one shared code, flag 0 would return the first
        // widget's intent, carrying that widget's id.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, updateIntent, 0);
        views.setOnClickPendingIntent(R.id.refresh_container, updatePendingIntent);

        Intent settingsIntent = new Intent(context, WidgetSettingsActivity.class);
        // Request code 0 is shared, so the per-widget action is what makes each settings intent
        // distinct, and FLAG_UPDATE_CURRENT refreshes its extras.
        settingsIntent.setAction("SETTINGS_ACTION_" + widgetId);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        settingsIntent.putExtra(WIDGET_LAYOUT_ID_EXTRA, views.getLayoutId());
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings_container, settingsPendingIntent);

        Intent click_intent = new Intent(context, SplashScreen.class);
        PendingIntent click_pending_intent = PendingIntent.getActivity(context, 0, click_intent, 0);
        views.setOnClickPendingIntent(R.id.widget_click_area, click_pending_intent);

        // Pushes the filled views for this widget to the home screen.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as the one that leads to
        // onUpdate.
        super.onReceive(context, intent);

        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(context);
        }

        if (intent.getAction().equals(UPDATE_ACTION)) {
            if (mViews == null)
                mViews = new RemoteViews(context.getPackageName(), getLayoutID());

            // Shows the progress indicator. updateAppWidget reverses this only when it can draw
            // cached data, so the indicator stays while a location fetch is pending.
            mViews.setViewVisibility(R.id.refresh_image, View.INVISIBLE);
            mViews.setViewVisibility(R.id.refresh_progress, View.VISIBLE);

            mContext = context;

            // A missing extra yields widget id 0.
            int idWidget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            updateAppWidget(mContext, mAppWidgetManager, idWidget, mViews);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only delegates to the base class; a resize does not redraw the widget here.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onLocationChanged(final Location location) {
        final WindManager finalWindManager = WindManager.getInstance();
        // Registering before the fetch starts lets onLocalDataReady hear the result.
        finalWindManager.addOnLocalDataListener(this);

        synchronized (mLock) {
            // Later location updates during a fetch only call addOnLocalDataListener again; no
            // second thread starts.
            if (!mIsNetworkRequestProcessing) {
                Thread myThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WindManager.LocationMode mode = finalWindManager.getLocationMode();
                        finalWindManager.setLocationMode(WindManager.LocationMode.LOCAL);
                        // The fetch runs off the caller's thread in LOCAL mode, and the prior mode
                        // is restored when getWindParameters returns.
                        finalWindManager.getWindParameters(location.getLatitude(), location.getLongitude());
                        finalWindManager.setLocationMode(mode);
                    }
                });
                myThread.start();
                mIsNetworkRequestProcessing = true;
            }
        }
    }

    @Override
    public void onLocalDataReady() {

        // Acts only while WindManager is in LOCAL mode; otherwise the recorded widgets keep
        // waiting.
        if (WindManager.getInstance().getLocationMode().equals(WindManager.LocationMode.LOCAL)) {
            for (int appWidgetId : mAppWidgetIds) {
                Intent broadcastLocalDataReadyIntent = new Intent();
                broadcastLocalDataReadyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                broadcastLocalDataReadyIntent.setAction(UPDATE_ACTION);

                // Goes through onReceive, so each widget first shows progress and is then redrawn
                // by updateAppWidget.
                onReceive(mContext, broadcastLocalDataReadyIntent);
            }

            // Stops location updates and this listener and clears the flag so a later fetch can
            // start; the ids stay in mAppWidgetIds.
            LocationService.stopService(mLocationReceiver);
            WindManager.getInstance().removeOnLocalDataListener(this);
            mIsNetworkRequestProcessing = false;
        }
    }

    protected abstract int getLayoutID();

    public static void sendUpdateBroadcast(Activity activity, int widgetLayoutID, int widgetId) {
        // Any layout other than the 4x1 one is sent to the 4x2 provider.
        Intent updateIntent = new Intent(activity, (widgetLayoutID == R.layout.seawolf_appwidget_4x1)
                                                ? SWAppWidgetProvider4X1.class
                                                : SWAppWidgetProvider4X2.class);

        updateIntent.setAction(SWAppWidgetProvider.UPDATE_ACTION);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The provider's onReceive shows progress and redraws the widget with this id.
        activity.sendBroadcast(updateIntent);
    }
}
