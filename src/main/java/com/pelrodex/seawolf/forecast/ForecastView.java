package com.pelrodex.seawolf.forecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.forecast.location.ForecastLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.windmanager.WindManager;

/**
 * Creates 3-hourly and daily forecast rows
 */
public class ForecastView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * The layout of the root element
     */
    private RelativeLayout forecastView;
    /**
     * A ForecastManager reference
     */
    private ForecastManager forecastManager = ForecastManager.getInstance();
    /**
     * The ForecastLocation reference
     */
    private ForecastLocation forecastLocation;
    /**
     * The TextView displaying the wind's speed
     */
    private TextView windTextView;
    /**
     * The TextView displaying the beaufort force
     */
    private TextView beaufortTextView;
    /**
     * A WindManager reference
     */
    private WindManager windManager = WindManager.getInstance();
    /**
     * Boolean indicating if the wind arrow will animate
     */
    private boolean shouldAnimate;
    /**
     * The TextView displaying the temperature
     */
    private TextView temperatureTextView;
    /**
     * The TextView displaying the hour
     */
    private TextView hourTextView;
    /**
     * The TextView displaying the day
     */
    private TextView dayTextView;
    /**
     * The TextView displaying the weather humidity
     */
    private TextView humidityWeatherTextView;
    /**
     * The TextView displaying the weather description
     */
    private TextView descriptionWeatherTextView;
    /**
     * The TextView displaying the pressure
     */
    private TextView pressureTextView;

    /**
     * Class constructor called when a forecast row is created
     *
     * @param context         the context
     * @param forecastItem    the object containing all the information about the forecast
     * @param shouldAnimate   indicating if the wind arrow will animate
     * @param currentPosition the row's current position inside the listView
     */
    public ForecastView(Context context, ForecastLocation forecastItem, boolean shouldAnimate, int currentPosition) {
        super(context);
        this.shouldAnimate = shouldAnimate;
        forecastLocation = forecastItem;
        initUI(forecastItem);
        if (forecastItem instanceof ThreeHForecastLocation) {
            initThreeHUI(forecastItem, context, currentPosition);
        } else {
            initDailyUI();
        }
        SharedPreferences preferences = context.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Adds data to all fields of the layout
     *
     * @param forecastItem the object containing all the weather data of a location
     */
    private void initUI(ForecastLocation forecastItem) {
        forecastView = (RelativeLayout) inflate(getContext(), R.layout.forecast_view_layout, this);
        forecastView.setOnClickListener(this);
        dayTextView = (TextView) forecastView.findViewById(R.id.day_textview);
        String[] literalDate = windManager.getLiteralDateFormat(forecastItem.getDt());
        dayTextView.setText(literalDate[3] + ", " + literalDate[0] + " " + literalDate[1]);
        windTextView = (TextView) forecastView.findViewById(R.id.wind_textview);
        windTextView.setText(forecastManager.getWindSpeedString(forecastItem.getSpeed(),
                forecastItem.getDeg()));
        beaufortTextView = (TextView) forecastView.findViewById(R.id.beaufort_textview);
        beaufortTextView.setText(windManager.getWindIntensityWithoutComma(forecastItem.getSpeed()));
        descriptionWeatherTextView = (TextView) forecastView.findViewById(R.id.description_weather_textview);
        descriptionWeatherTextView.setText(forecastManager.getWeatherDescriptionString(forecastItem.getWeatherMain(),
                forecastItem.getWeatherDescription()));
        humidityWeatherTextView = (TextView) forecastView.findViewById(R.id.humidity_textview);
        humidityWeatherTextView.setText(forecastManager.getHumidityString(forecastItem.getHumidity()));
        pressureTextView = (TextView) forecastView.findViewById(R.id.pressure_textview);
        pressureTextView.setText(forecastManager.getPressureString(forecastItem.getPressure()));
        ImageView windArrowImageView = (ImageView) forecastView.findViewById(R.id.wind_arrow_imageview);
        windArrowImageView.setImageDrawable(getResources().getDrawable(windManager.getIntensityArrowImageID()));
        forecastManager.startWindArrowAnimation(windArrowImageView, forecastItem, shouldAnimate);
        ImageView weatherIconImageView = (ImageView) forecastView.findViewById(R.id.weather_icon);
        int iconID = forecastManager.getSmallIconFromId(forecastItem.getWeatherIcon());

        // if a corresponding icon was not found, leave the icon space empty
        if (iconID != 0)
            weatherIconImageView.setImageDrawable(getContext().getResources().getDrawable(iconID));

        temperatureTextView = (TextView) forecastView.findViewById(R.id.temperature_textview);
    }

    /**
     * Customise daily layout
     */
    private void initDailyUI() {
        setMinMaxTemperature();
    }

    /**
     * Displays the minimum and maximum temperature
     */
    private void setMinMaxTemperature() {
        double minTemp = forecastLocation.getTempMin();
        double maxTemp = forecastLocation.getTempMax();

        temperatureTextView.setText(forecastManager.getMinMaxTemperatureString(minTemp, maxTemp));

    }

    /**
     * Customise 3-hourly layout
     *
     * @param forecastItem    the object containing all the weather data of a location
     * @param context         the context
     * @param currentPosition the row's current position inside the listView
     */
    private void initThreeHUI(ForecastLocation forecastItem, Context context, int currentPosition) {
        hourTextView = (TextView) forecastView.findViewById(R.id.hour_textview);
        String time = ((ThreeHForecastLocation) forecastItem).getDtTxt().substring(11, 16);
        hourTextView.setText("h " + time);

        // highlight the first row of a new day
        if (time.equals("00:00") && currentPosition != 0) {
            hourTextView.setTextColor(context.getResources().getColor(R.color.holo));
            dayTextView.setTextColor(context.getResources().getColor(R.color.holo));
            View dividerView = findViewById(R.id.divider_view);
            dividerView.setBackgroundColor(context.getResources().getColor(R.color.white));
            RelativeLayout.LayoutParams params = (LayoutParams) dividerView.getLayoutParams();
            params.height *= 2;
            dividerView.setLayoutParams(params);
        }

        temperatureTextView.setText(forecastManager.getTemperatureString(((ThreeHForecastLocation) forecastItem).getTemp()));
    }

    /**
     * Changes the temperature scale and wind scale accordingly
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("kmOrKts"))
            windTextView.setText(forecastManager.getWindSpeedString(forecastLocation.getSpeed(),
                    forecastLocation.getDeg()));

        if (key.equals("celsiusOrFahrenheit")) {
            if (forecastLocation instanceof ThreeHForecastLocation)
                temperatureTextView.setText(forecastManager.getTemperatureString(((ThreeHForecastLocation) forecastLocation).getTemp()));
            else
                setMinMaxTemperature();
        }


    }

    /**
     * Listens when a row is clicked and displays a pop-up window
     */
    @Override
    public void onClick(View v) {
        // inflate the root layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.forecast_details_view_layout, null);
        PopupWindow popWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popWindow.showAtLocation(popUpView, Gravity.CENTER, 0, 0);
        new ForecastDetailsView(popWindow, forecastLocation);
    }


}
