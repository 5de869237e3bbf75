/*
 * Fills a popup's content layout with the details of one forecast entry, and dismisses the popup
 * when its close button or its background is tapped. The constructor binds to the popup's content
 * view and takes the shared WindManager and ForecastManager instances. It then runs initUI for the
 * fields every entry has, and branches on the entry's runtime type to fill the hour or daily
 * temperatures. initUI must run first because it assigns temperatureTextView, which both branch
 * methods write to. initUI also switches the shared WindManager to FOREIGN location mode while it
 * works, then restores the earlier mode.
 */
package com.pelrodex.seawolf.forecast;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.forecast.location.DailyForecastLocation;
import com.pelrodex.seawolf.forecast.location.ForecastLocation;
import com.pelrodex.seawolf.forecast.location.ThreeHForecastLocation;
import com.pelrodex.seawolf.windmanager.WindManager;

public class ForecastDetailsView extends RelativeLayout implements OnClickListener {
	private PopupWindow popupWindow;
	private RelativeLayout forecastDetailsView;
	private TextView temperatureTextView;
	
	private WindManager windManager;
	private ForecastManager forecastManager;
	
	public ForecastDetailsView(PopupWindow popup, ForecastLocation forecastLocation) {
		// The popup content view's context becomes this view's context, so getResources and
		// getContext below resolve drawables from it.
		super(popup.getContentView().getContext());
		popupWindow = popup;
		forecastDetailsView = (RelativeLayout) popup.getContentView();
		windManager = WindManager.getInstance();
		forecastManager = ForecastManager.getInstance();
		
		initUI(forecastLocation);
		// Every entry that is not a ThreeHForecastLocation is cast to DailyForecastLocation in
		// initDailyUI, so any other subclass would throw ClassCastException there.
		if (forecastLocation instanceof ThreeHForecastLocation) {
			initThreeHUI(forecastLocation);
		} else {
			initDailyUI(forecastLocation);
		}
	}

	private void initDailyUI(ForecastLocation forecastLocation) {
		temperatureTextView.setText(forecastManager.getDayTempString(((DailyForecastLocation)forecastLocation).getTempDay()));
		
		forecastDetailsView.findViewById(R.id.mor_eve_nig_temperature_layout).setVisibility(View.VISIBLE);
		TextView morTemperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.mor_temperature_textview);
		morTemperatureTextView.setText(forecastManager.getMorningTempString(((DailyForecastLocation)forecastLocation).getTempMorn()));
		
		TextView eveTemperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.eve_temperature_textview);
		eveTemperatureTextView.setText(forecastManager.getEveningTempString(((DailyForecastLocation)forecastLocation).getTempEve()));
		
		TextView nigTemperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.nig_temperature_textview);
		nigTemperatureTextView.setText(forecastManager.getNightTempString(((DailyForecastLocation)forecastLocation).getTempNight()));
	}
	
	private void initThreeHUI(ForecastLocation forecastLocation) {
		TextView hourTextView = (TextView) forecastDetailsView.findViewById(R.id.hour_textview);
		// For a timestamp laid out as yyyy-MM-dd HH:mm:ss, indices 11 to 15 are the HH:mm part, so
		// "12:00" shows as "h 12:00". A string shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		hourTextView.setText("h " + ((ThreeHForecastLocation)forecastLocation).getDtTxt().substring(11,16));
		
		temperatureTextView.setText(forecastManager.getTemperatureString(((ThreeHForecastLocation)forecastLocation).getTemp()));
	}
	
	private void initUI(ForecastLocation forecastLocation) {
		forecastDetailsView.findViewById(R.id.close_details_button).setOnClickListener(this);
		forecastDetailsView.findViewById(R.id.popup_view).setOnClickListener(this);
		
		String[] literalDate = windManager.getLiteralDateFormat(forecastLocation.getDt());
		
		TextView dayTextView = (TextView) forecastDetailsView.findViewById(R.id.day_textview);
		// Elements 3, 0 and 1 of the returned array are joined as "[3], [0] [1]".
		dayTextView.setText(literalDate[3] + ", " + literalDate[0] + " " + literalDate[1]);
		
		//Wind
		TextView windNameTextView = (TextView) forecastDetailsView.findViewById(R.id.wind_name_textview);
		TextView windDescriptionTextView = (TextView) forecastDetailsView.findViewById(R.id.wind_intensity_textview);
		
		// The caller's location mode is saved here and put back at the end of initUI. If any step
		// in between throws, the shared WindManager is left in FOREIGN mode.
		WindManager.LocationMode mode = windManager.getLocationMode();
		windManager.setLocationMode(WindManager.LocationMode.FOREIGN);
		// The direction is converted by from2PiToPi before lookup, and findWind's return value is
		// ignored. The wind name and the arrow image are read back from WindManager with no
		// arguments after this call, so they depend on it running first.
		windManager.findWind(windManager.from2PiToPi(forecastLocation.getDeg()), false);
		windNameTextView.setText(windManager.getWindStringFromWeatherApi());
		windDescriptionTextView.setText(forecastManager.getWindSpeedString(forecastLocation.getSpeed(), forecastLocation.getDeg()) + ", " + 
										windManager.getWindIntensityWithoutComma(forecastLocation.getSpeed()));
		
		//Weather
		TextView descriptionWeatherTextView = (TextView) forecastDetailsView.findViewById(R.id.description_weather_textview);
		descriptionWeatherTextView.setText(forecastManager.getWeatherDescriptionString(forecastLocation.getWeatherMain(), 
																					   forecastLocation.getWeatherDescription()));
		
		TextView humidityWeatherTextView = (TextView) forecastDetailsView.findViewById(R.id.humidity_textview);
		humidityWeatherTextView.setText(forecastManager.getHumidityString(forecastLocation.getHumidity()));
		
		TextView pressureTextView = (TextView) forecastDetailsView.findViewById(R.id.pressure_textview);
		pressureTextView.setText(forecastManager.getPressureString(forecastLocation.getPressure()));
		
		//Other
		TextView cloudnessTextView = (TextView) forecastDetailsView.findViewById(R.id.cloudness_textview);
		cloudnessTextView.setText(forecastManager.getCloudnessString(forecastLocation.getCloud()));
		
		TextView minTemperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.min_temperature_textview);
		minTemperatureTextView.setText(forecastManager.getMinTempString(forecastLocation.getTempMin()));
		
		TextView maxTemperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.max_temperature_textview);
		maxTemperatureTextView.setText(forecastManager.getMaxTempString(forecastLocation.getTempMax()));
		
		TextView rainTextView = (TextView) forecastDetailsView.findViewById(R.id.rain_textview);
		// Rain and snow text is set only for nonzero amounts. A view whose amount is zero keeps
		// its layout text.
		if (forecastLocation.getRain() != 0) {
			rainTextView.setText(forecastManager.getRainString(forecastLocation.getRain()));
		}
		
		TextView snowTextView = (TextView) forecastDetailsView.findViewById(R.id.snow_textview);
		if (forecastLocation.getSnow() != 0) {
			snowTextView.setText(forecastManager.getSnowString(forecastLocation.getSnow()));
		}
		
		// The whole row is hidden only when both amounts are zero. If just one is zero, the row
		// stays visible.
		if (forecastLocation.getRain() == 0 && forecastLocation.getSnow() == 0) {
			forecastDetailsView.findViewById(R.id.snow_rain_row).setVisibility(View.GONE);
		}
		
		//Wind Arrow
		ImageView windArrowImageView = (ImageView) forecastDetailsView.findViewById(R.id.wind_arrow_imageview);
		// Read while the mode is still FOREIGN, so the arrow matches the wind found above.
		windArrowImageView.setImageDrawable(getResources().getDrawable(windManager.getIntensityArrowImageID()));
		
		forecastManager.startWindArrowAnimation(windArrowImageView, forecastLocation, true);
		
		//Weather icon
		ImageView iconImageView = (ImageView) forecastDetailsView.findViewById(R.id.weather_icon);
		int iconID = forecastManager.getSmallIconFromId(forecastLocation.getWeatherIcon());
		// An id of 0 means no small icon is mapped, and the layout's default image stays.
		if (iconID != 0) {
			iconImageView.setImageDrawable(getContext().getResources().getDrawable(iconID));
		}
		
		//Temperature
		temperatureTextView = (TextView) forecastDetailsView.findViewById(R.id.temperature_textview);
		windManager.setLocationMode(mode);
	}

	@Override
	public void onClick(View v) {
		// Both the close button and the popup background dismiss the popup; clicks on any other
		// view do nothing.
		switch (v.getId()) {
		case R.id.close_details_button:
		case R.id.popup_view:
			popupWindow.dismiss();
			break;
		}
	}

}
