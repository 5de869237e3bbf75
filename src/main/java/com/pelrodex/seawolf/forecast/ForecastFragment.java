/*
 * Shows one location's current weather in a list header above a list of forecast rows, either
 * three-hour or daily. newInstance packs the construction values into arguments, onCreate reads
 * them back, and onCreateView uses them to find the current weather, fill the header and attach
 * the list adapter. From onStart to onStop a receiver for the system time tick refreshes the date
 * line. From onResume to onPause a preference listener rewrites the wind and temperature text when
 * the unit settings change.
 */
package com.pelrodex.seawolf.forecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.location.DailyForecastLocation;
import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.tools.TimeZoneMapper;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class ForecastFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String EXTRA_FAVOURITE = "EXTRA_FAVOURITE";
	private static final String EXTRA_THREEH = "EXTRA_THREEH";
	private static final String EXTRA_LOCATION_MODE = "EXTRA_LOCATION_MODE";
	private static final String EXTRA_POSITION = "EXTRA_POSITION";
	/**
	 * Basic (non-pro) builds show only this many three-hour rows; with ten upcoming rows, only
	 * those at indexes 0 to 3 are kept.
	 */
	private static final int SHOWABLE_FORECAST_FOR_BASIC_VERSION = 4;
	
	private SharedPreferences preferences;
	
	private BroadcastReceiver broadcastReceiver;
	private WindManager windManager;
	
	private ForecastManager forecastManager;
	private FavouriteLocation favouriteLocation;
	private WindManager.LocationMode locationMode;
	private int position;
	private boolean isThreeHForecat;
	
	private FavouriteCurrentWeather favouriteCurrentWeather;
	private ListView listView;
	private TextView currentDayTextView;
	private TextView currentWindTextView;
	private TextView currentTemperatureTextView;
	
	/**
	 * Cleared after the first view is built, so a view rebuilt while this instance lives shows the
	 * wind arrow without animation.
	 */
	private boolean shouldAnimate = true;
	
	/**
	 * Values go into the arguments bundle so they survive when the system recreates the fragment;
	 * onCreate reads them back under the same keys.
	 */
	public static final ForecastFragment newInstance(FavouriteLocation favouriteLocation, boolean isThreeH, WindManager.LocationMode locationMode, int position) {
		ForecastFragment forecastFragment = new ForecastFragment();
		Bundle bundle = new Bundle(4);
		bundle.putParcelable(EXTRA_FAVOURITE, favouriteLocation);
		bundle.putBoolean(EXTRA_THREEH, isThreeH);
		bundle.putSerializable(EXTRA_LOCATION_MODE, locationMode);
		bundle.putInt(EXTRA_POSITION, position);
		forecastFragment.setArguments(bundle);
		return forecastFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windManager = WindManager.getInstance(getActivity());
		forecastManager = ForecastManager.getInstance(getActivity());
		
		// onCreateView calls methods on favouriteLocation without a null check, so the caller must
		// supply a location.
		favouriteLocation = (FavouriteLocation) getArguments().getParcelable(EXTRA_FAVOURITE);
		locationMode = (WindManager.LocationMode) getArguments().getSerializable(EXTRA_LOCATION_MODE);
		position = getArguments().getInt(EXTRA_POSITION);
		isThreeHForecat = getArguments().getBoolean(EXTRA_THREEH);
		preferences = getActivity().getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Stays 0 in basic builds, so forecasts are filtered and the date is shown in the device's
		// own time.
		int gmtOffset = 0;
		View rootView = inflater.inflate(R.layout.fragment_forecast, container, false);
		View headerView = inflater.inflate(R.layout.forecast_fragment_header, null);
		
		((ForecastActivity) getActivity()).setSidebarAnchor(headerView.findViewById(R.id.current_weather_imageviews_container));
		
		if (!forecastManager.isFavourite(favouriteLocation.getLocationId())) {
			WindManager.LocationMode mode = windManager.getLocationMode();
			windManager.setLocationMode(locationMode);
			favouriteCurrentWeather = new FavouriteCurrentWeather(windManager.getLocationId(), windManager.getLocationName(), 
																  windManager.getLat(), windManager.getLng(), windManager.getTemp(), windManager.getPressure(),
																  windManager.getHumidity(), windManager.getMain(), windManager.getDescription(), windManager.getIcon(),
																  windManager.getSunrise(), windManager.getSunset(), windManager.getDegreeFromWeatherApi(false),
																  windManager.getWindSpeed(), windManager.getGustSpeed());
			windManager.setLocationMode(mode);
		} else {
			favouriteCurrentWeather = windManager.getCurrentWeatherById(favouriteLocation.getLocationId());
		}
		
		// With no current weather the host activity is finished and a null view is returned, so
		// nothing is drawn.
		if (favouriteCurrentWeather == null) {
			getActivity().finish();
			rootView = null;
		} else {
			if (((SeaWolfActivity)getActivity()).isProVersion()) {
				TimeZone forecastLoctimeZone = TimeZone.getTimeZone(TimeZoneMapper.latLngToTimezoneString(favouriteCurrentWeather.getLat(), favouriteCurrentWeather.getLon()));
				TimeZone localtimeZone = TimeZone.getDefault();
				// Gives the difference in milliseconds between the two zones; a location at UTC+2
				// on a device at UTC+0 gives 7200000. Raw offsets leave out daylight saving.
				gmtOffset = forecastLoctimeZone.getRawOffset() - localtimeZone.getRawOffset();
			}
			// Stored on the location so that setDayTime, which runs right after this and on every
			// tick, shows the location's own date.
			favouriteLocation.setGMTOffset(gmtOffset);
			
			Vector<ThreeHForecastLocation> threeHForecastLocations;
			// Both lists are fetched here, but the adapter uses only one of them, chosen by
			// isThreeHForecat.
			threeHForecastLocations =  forecastManager.getNotPastThreeHForecastLocations(forecastManager.getForecastLocationId(favouriteLocation), gmtOffset);
			
			Vector<DailyForecastLocation> dailyForecastLocations;
			dailyForecastLocations =  forecastManager.getNotPastDailyForecastLocations(forecastManager.getForecastLocationId(favouriteLocation), gmtOffset);
			
			((ForecastActivity)getActivity()).setFavouriteCurrentWeather(favouriteCurrentWeather, position);
			
			currentDayTextView = (TextView)headerView.findViewById(R.id.current_weather_day);
			setDayTime();
			
			currentWindTextView = (TextView)headerView.findViewById(R.id.current_wind_textview);
			currentWindTextView.setText(windManager.getWindSpeedAccordingUnit(favouriteCurrentWeather.getWindSpeed()) + " " + 
						          		windManager.getSpeedUnitString() + windManager.getMiddleWind(favouriteCurrentWeather.getDegreeByUrl()));
			
			TextView currentBeaufortTextView = (TextView)headerView.findViewById(R.id.current_beaufort_textview);
			currentBeaufortTextView.setText(windManager.getWindIntensityWithoutComma(favouriteCurrentWeather.getWindSpeed()));
			
			currentTemperatureTextView = (TextView)headerView.findViewById(R.id.current_temperature_textview);
			currentTemperatureTextView.setText(forecastManager.getTemperatureString(favouriteCurrentWeather.getTemp()));
			
			TextView currentWeatherDescriptionTextView = (TextView)headerView.findViewById(R.id.current_description_weather_textview);
			currentWeatherDescriptionTextView.setText(forecastManager.getWeatherDescriptionString(favouriteCurrentWeather.getMain(), favouriteCurrentWeather.getDescription()));
			
			TextView currentHumidityTextView = (TextView)headerView.findViewById(R.id.current_humidity_textview);
			currentHumidityTextView.setText(forecastManager.getHumidityString(favouriteCurrentWeather.getHumidity()));
			
			TextView currentPressureTextView = (TextView)headerView.findViewById(R.id.current_pressure_textview);
			currentPressureTextView.setText(forecastManager.getPressureString(favouriteCurrentWeather.getPressure()));
			
			listView = (ListView) rootView.findViewById(R.id.listview);
			
			// The false flag makes the header not selectable. The header and footer are added
			// before setAdapter, which older Android versions require.
			listView.addHeaderView(headerView, "Header", false);
			
			View footerView = inflater.inflate(R.layout.forecast_fragment_footer, null);
			
			if(!((SeaWolfActivity)getActivity()).isProVersion()) {
				Vector<ThreeHForecastLocation> basicThreeHForecastLocations = new Vector<ThreeHForecastLocation>();
				// A row is kept when the index of its first equal entry is below the limit.
				for(ThreeHForecastLocation forecastLocation : threeHForecastLocations) {
					if(threeHForecastLocations.indexOf(forecastLocation) < SHOWABLE_FORECAST_FOR_BASIC_VERSION) {
						basicThreeHForecastLocations.add(forecastLocation);
					}
				}
				threeHForecastLocations = basicThreeHForecastLocations;
				// The footer hint is shown only in basic builds, next to the shortened list.
				footerView.findViewById(R.id.basic_hint_textview).setVisibility(View.VISIBLE);
			}
			listView.addFooterView(footerView, "Footer", false);
			
			ForecastAdapter adapter;
			if (isThreeHForecat) {
				adapter = new ForecastAdapter(getActivity(), threeHForecastLocations);
			} else {
				adapter = new ForecastAdapter(getActivity(), dailyForecastLocations, false);
			}
			listView.setAdapter(adapter);
			
			ImageView currentWindArrowImageView = (ImageView) rootView.findViewById(R.id.current_wind_arrow_imageview);
			currentWindArrowImageView.setImageDrawable(getResources().getDrawable(windManager.getIntensityArrowImageID()));
			// The arrow animates only while shouldAnimate is still true, which is only during the
			// first view this instance builds.
			favouriteCurrentWeather.startWindArrowAnimation(false, currentWindArrowImageView, shouldAnimate);
			if(shouldAnimate) {
				shouldAnimate = false;
			}
			
			ImageView currentIconImageView = (ImageView) rootView.findViewById(R.id.current_weather_icon);
			String icon = favouriteCurrentWeather.getIcon();
			// If the icon is null or "0", the image keeps the default from the layout.
			if (icon != null && !icon.equals("0")) {
				currentIconImageView.setImageDrawable(getActivity().getResources().getDrawable(forecastManager.getIconFromId(favouriteCurrentWeather.getIcon())));
			}
		}
		return rootView;
	}
	
	/**
	 * Builds the text "Day, part0 part1, part2" from the date parts for the current time plus the
	 * location's offset. It lowercases the day name, then uppercases the first letter, so "MONDAY"
	 * becomes "Monday". The day name must not be empty, because charAt(0) is read.
	 */
	private void setDayTime() {
		String[] literalDate = windManager.getLiteralDateFormat(System.currentTimeMillis() + favouriteLocation.getGMTOffset());
		String dayOfTheWeek = literalDate[3];
		dayOfTheWeek = dayOfTheWeek.toLowerCase(Locale.getDefault());
		dayOfTheWeek = Character.toString(dayOfTheWeek.charAt(0)).toUpperCase(Locale.getDefault())+dayOfTheWeek.substring(1);
        // The null check covers calls from onResume or the time tick when onCreateView took the
        // no-weather path and never set this view.
        if (currentDayTextView != null) {
        	currentDayTextView.setText(dayOfTheWeek + ", " + literalDate[0] + " " + literalDate[1] + ", " + literalDate[2]);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on resume because ticks sent while the fragment was stopped were not received.
		setDayTime();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here balances the registration in onResume, so no change events arrive
		// while the fragment is paused.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // A new receiver is created on each start, and onStop unregisters it, so each registration
        // has one matching unregistration.
        broadcastReceiver = new BroadcastReceiver() {
    		@Override
			public void onReceive(Context ctx, Intent intent) {
    			// The system sends ACTION_TIME_TICK once a minute, so the date line can lag by up
    			// to a minute after midnight.
    			if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
    				setDayTime();
    			}
			}
        };
        
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these two keys trigger updates. The views used here are set in onCreateView, so the
		// listener relies on that method having built them.
		if(key.equals("kmOrKts")) {
			currentWindTextView.setText(windManager.getWindSpeedAccordingUnit(favouriteCurrentWeather.getWindSpeed()) + " " + 
	          		                    windManager.getSpeedUnitString() + 
	          		                    windManager.getMiddleWind(favouriteCurrentWeather.getDegreeByUrl()));
		}
		if(key.equals("celsiusOrFahrenheit")) {
			currentTemperatureTextView.setText(forecastManager.getTemperatureString(favouriteCurrentWeather.getTemp()));
		}
	}
	
}
