/*
 * Builds the five colour preview pages for the ViewPager in WidgetSettingsActivity. Each page is
 * inflated from the widget's own layout and filled with current weather for the wind manager's
 * stored location. Views are resized per layout: 4x2 gets a sized temperature and weather icon,
 * and other layouts get top and bottom margins set once the view has a height. If the stored
 * location has no current weather, the page gets no data, and an update broadcast is sent for the
 * widget instead.
 */
package com.pelrodex.seawolf.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.achaeanslib.common.Converter;
import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.FavouriteCurrentWeather;
import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.windmanager.WindManager;

public class WidgetSettingsAdapter extends PagerAdapter {

    /**
     * Used for inflation, for resources and for getting the manager singletons.
     */
    private SeaWolfActivity mActivity;
    private int mWidgetLayoutId;
    private int mWidgetId;

    public WidgetSettingsAdapter(SeaWolfActivity activity, int widgetLayoutId, int widgetId) {
        mActivity = activity;
        mWidgetLayoutId = widgetLayoutId;
        mWidgetId = widgetId;
    }

    @Override
    public int getCount() {
        // Fixed at five to match the selector frames and mBackgroundColors.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the root view itself as the page key, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent, so the root's own layout_ attributes are dropped and the
        // container supplies params in addView.
        final View rootView = mActivity.getLayoutInflater().inflate(mWidgetLayoutId, null);

        final TextView locationTV = ((TextView) rootView.findViewById(R.id.location_textview));
        locationTV.setTextSize(10);
        final TextView windTV = ((TextView) rootView.findViewById(R.id.wind_textview));
        // setTextSize(float) uses sp. 4x2 gets 15 sp wind and 6 sp speed text; other layouts use
        // 12 sp for both.
        windTV.setTextSize(mWidgetLayoutId == R.layout.seawolf_appwidget_4x2 ? 15 : 12);
        final TextView speedTV = ((TextView) rootView.findViewById(R.id.speed_textview));
        speedTV.setTextSize(mWidgetLayoutId == R.layout.seawolf_appwidget_4x2 ? 6 : 12);
        final ImageView arrowIV = ((ImageView) rootView.findViewById(R.id.arrow_imageview));
        // The cast requires the arrow's parent to be a RelativeLayout in every widget layout used
        // here; the same applies to the weather icon and the margins below.
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) arrowIV.getLayoutParams());
        layoutParams.width = (int)Converter.convertDpToPixel(32, mActivity);
        layoutParams.height = (int)Converter.convertDpToPixel(32, mActivity);
        arrowIV.setLayoutParams(layoutParams);

        // These stay null for layouts other than 4x2, and the null checks further down skip
        // temperature and icon for them.
        TextView temperatureTV = null;
        ImageView weatherIV = null;
        if (mWidgetLayoutId == R.layout.seawolf_appwidget_4x2) {
            temperatureTV = ((TextView) rootView.findViewById(R.id.temperature_textview));
            temperatureTV.setTextSize(23);
            weatherIV = ((ImageView) rootView.findViewById(R.id.weather_imageview));
            RelativeLayout.LayoutParams layoutParamsWeatherTV = ((RelativeLayout.LayoutParams) weatherIV.getLayoutParams());
            layoutParamsWeatherTV.width = (int)Converter.convertDpToPixel(35, mActivity);
            layoutParamsWeatherTV.height = (int)Converter.convertDpToPixel(35, mActivity);
            weatherIV.setLayoutParams(layoutParamsWeatherTV);
        } else {
            // Deferred because a freshly inflated view reports a height of 0. Each margin becomes
            // a quarter of the root height, so a 120 px root gives 30 px each.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout upperMargin = (LinearLayout) rootView.findViewById(R.id.upper_margin);
                    LinearLayout lowerMargin = (LinearLayout) rootView.findViewById(R.id.lower_margin);
                    RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) upperMargin.getLayoutParams());
                    layoutParams.height = rootView.getHeight() / 4;
                    upperMargin.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams layoutParams2 = ((RelativeLayout.LayoutParams) lowerMargin.getLayoutParams());
                    layoutParams2.height = rootView.getHeight() / 4;
                    lowerMargin.setLayoutParams(layoutParams2);
                }
            });

        }

        // Hides the live widget's controls in the preview.
        rootView.findViewById(R.id.settings_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.refresh_container).setVisibility(View.GONE);

        final LinearLayout colouredContainer = (LinearLayout) rootView.findViewById(R.id.coloured_container);
        int backgroundColor = 0;
        // Same order as mBackgroundColors. A position outside 0 to 4 leaves 0, which skips both
        // the background and the text colour.
        switch (position) {
            case 0:
                backgroundColor = R.drawable.holo_rounded_background_corner_15;
                break;
            case 1:
                backgroundColor = R.drawable.green_rounded_background_corner_15;
                break;
            case 2:
                backgroundColor = R.drawable.red_rounded_background_corner_15;
                break;
            case 3:
                backgroundColor = R.drawable.purple_rounded_background_corner_15;
                break;
            case 4:
                backgroundColor = R.drawable.amber_rounded_background_corner_15;
                break;
        }

        if (backgroundColor != 0) {
            colouredContainer.setBackgroundResource(backgroundColor);
            locationTV.setTextColor(mActivity.getResources().getColor(WidgetSettingsActivity.getColorFromBackground(backgroundColor)));
        }


        WindManager windManager = WindManager.getInstance(mActivity);
        FavouriteCurrentWeather favouriteCurrentWeather = windManager.getCurrentWeatherById(windManager.getLocationId());
        ForecastManager forecastManager = ForecastManager.getInstance(mActivity);
        if (favouriteCurrentWeather != null) {

            locationTV.setText(favouriteCurrentWeather.getLocationName());
            windTV.setText(windManager.getWindStringFromWeatherApi());
            if (temperatureTV != null)
                temperatureTV.setText(forecastManager.getTemperatureSpannableString(favouriteCurrentWeather.getTemp(), 0));

            // findWind is called here, before the arrow image and the icon are taken from the wind
            // manager.
            windManager.findWind(windManager.from2PiToPi(favouriteCurrentWeather.getDegreeByUrl()), false);
            speedTV.setText(forecastManager.getWindSpeedString(favouriteCurrentWeather.getWindSpeed()));
            arrowIV.setImageResource(windManager.getWhiteIntensityArrowImageID());
            // The rotation uses the raw degree value, not the from2PiToPi result passed to
            // findWind.
            arrowIV.setRotation(favouriteCurrentWeather.getDegreeByUrl());
            if (weatherIV != null)
                weatherIV.setImageResource(forecastManager.getIconFromId(windManager.getIcon()));


        } else {
            // Pages are created up to five times, so this broadcast can be sent once per page.
            SWAppWidgetProvider.sendUpdateBroadcast(mActivity, mWidgetLayoutId, mWidgetId);
        }

        // The same view is added and returned as the key, which is what isViewFromObject and
        // destroyItem expect.
        container.addView(rootView);

        return rootView;
    }
}
