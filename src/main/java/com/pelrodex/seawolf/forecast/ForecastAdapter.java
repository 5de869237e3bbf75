/*
 * A list adapter with one ForecastView row per forecast entry, holding either 3-hourly or daily
 * entries in one field. The 3-hourly constructor always animates, while the daily one takes the
 * flag from its caller. Each row gets its entry, the flag and its position.
 */
package com.pelrodex.seawolf.forecast;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelrodex.seawolf.forecast.location.DailyForecastLocation;
import com.pelrodex.seawolf.forecast.location.ForecastLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;

import java.util.Vector;

/**
 * The rows of a forecast list, one ForecastView each
 */
public class ForecastAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The wildcard lets this field hold either vector; each constructor stores the given vector as
     * it is.
     */
    private Vector<? extends ForecastLocation> forecastLocations;
    private boolean shouldAnimate;

    public ForecastAdapter(Activity activity, Vector<ThreeHForecastLocation> threeHForecastLocations) {
        this.activity = activity;
        this.forecastLocations = threeHForecastLocations;
        this.shouldAnimate = true;
    }

    public ForecastAdapter(Activity activity, Vector<DailyForecastLocation> dailyForecastLocations, boolean shouldAnimate) {
        this.activity = activity;
        this.forecastLocations = dailyForecastLocations;
        this.shouldAnimate = shouldAnimate;
    }

    @Override
    public int getCount() {
        return forecastLocations.size();
    }

    @Override
    public Object getItem(int position) {
        return forecastLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is built on every call and convertView is not used.
        return new ForecastView(activity, forecastLocations.get(position), shouldAnimate, position);
    }
}
