/*
 * Lets the user pick a background colour, a wind speed unit and a temperature unit for one
 * home-screen widget, and previews each colour as a ViewPager page built by WidgetSettingsAdapter.
 * The five selector frames and the pager stay in step: tapping a frame moves the pager, and each
 * page change highlights the matching frame and records that page's drawable in mWidgetColor. Unit
 * taps only change which label is highlighted and a pending field. Nothing is stored until Save,
 * which writes both units to their managers and the colour under WIDGET_COLOR, sends an update
 * broadcast for the widget, and closes; Close drops the pending choices.
 */
package com.pelrodex.seawolf.widget;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrodex.achaeanslib.common.Converter;
import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.share.ShareManager;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.ArrayList;

public class WidgetSettingsActivity extends SeaWolfActivity implements View.OnClickListener{

    /**
     * Preference key whose stored value is a drawable resource id from mBackgroundColors, not a
     * colour value.
     */
    public static final String WIDGET_COLOR = "WIDGET_COLOR";
    private WindManager mWindManager;
    private ForecastManager mForecastManager;
    private TextView mKmHTextView;
    private TextView mKtsTextView;
    private WindManager.SpeedUnit mSpeedUnit;
    private WidgetSettingsAdapter mWidgetSettingsAdapter;
    private ViewPager mViewPager;
    private FrameLayout selectorOne;
    private FrameLayout selectorTwo;
    private FrameLayout selectorThree;
    private FrameLayout selectorFour;
    private FrameLayout selectorFive;
    /**
     * Filled in onCreate in the order one to five, so index i here matches pager page i and
     * mBackgroundColors[i]; setSelector depends on that order.
     */
    ArrayList<FrameLayout> mSelectorList = new ArrayList<>();
    private TextView mCelsiusTextView;
    private TextView mFahrenheitTextView;
    private ForecastManager.TemperatureUnit mTemperatureUnit;
    private int mWidgetColor;

    /**
     * Background drawables in page order. The order must match the switch in
     * WidgetSettingsAdapter.instantiateItem, so that page 2 is red in both places; the length also
     * sets the offscreen page limit.
     */
    private final int[] mBackgroundColors = {R.drawable.holo_rounded_background_corner_15,
            R.drawable.green_rounded_background_corner_15,
            R.drawable.red_rounded_background_corner_15,
            R.drawable.purple_rounded_background_corner_15,
            R.drawable.amber_rounded_background_corner_15};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Falls back to INVALID_APPWIDGET_ID when the launching intent has no id; the value is
        // only passed on to the adapter and to the update broadcast.
        final int idWidget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final int widgetLayoutId = getIntent().getIntExtra(SWAppWidgetProvider.WIDGET_LAYOUT_ID_EXTRA, 0);
        // The adapter fills temperature only for the 4x2 layout, so for 4x1 the temperature unit
        // row is hidden.
        if (widgetLayoutId == R.layout.seawolf_appwidget_4x1) {
            findViewById(R.id.temperature_container).setVisibility(View.GONE);
        }
        mWidgetSettingsAdapter = new WidgetSettingsAdapter(this, widgetLayoutId, idWidget);
        mViewPager.setAdapter(mWidgetSettingsAdapter);
        mViewPager.setPageMargin((int)Converter.convertDpToPixel(10.0f, this));
        // A limit of 5 with 5 pages keeps every page alive once it is created, so swiping does not
        // inflate previews again.
        mViewPager.setOffscreenPageLimit(mBackgroundColors.length);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for setCurrentItem calls, keeping the frame highlight and
                // mWidgetColor in step with the visible page.
                setSelector(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        selectorOne = (FrameLayout) findViewById(R.id.selector_one);
        selectorTwo = (FrameLayout) findViewById(R.id.selector_two);
        selectorThree = (FrameLayout) findViewById(R.id.selector_three);
        selectorFour = (FrameLayout) findViewById(R.id.selector_four);
        selectorFive = (FrameLayout) findViewById(R.id.selector_five);
        selectorOne.setOnClickListener(this);
        mSelectorList.add(selectorOne);
        selectorTwo.setOnClickListener(this);
        mSelectorList.add(selectorTwo);
        selectorThree.setOnClickListener(this);
        mSelectorList.add(selectorThree);
        selectorFour.setOnClickListener(this);
        mSelectorList.add(selectorFour);
        selectorFive.setOnClickListener(this);
        mSelectorList.add(selectorFive);
        // This must run after the list is filled, because get(0) would fail on an empty list. It
        // highlights the first frame as the default.
        setSelector(0);

        mKmHTextView =  (TextView) findViewById(R.id.km_h_textview);
        mKmHTextView.setOnClickListener(onSpeedUnitClick);
        mKtsTextView =  (TextView) findViewById(R.id.kts_textview);
        mKtsTextView.setOnClickListener(onSpeedUnitClick);
        mWindManager = WindManager.getInstance(this);
        // Shows the stored unit. From here on, mSpeedUnit holds only the pending choice.
        setSpeedUnit(mWindManager.getSpeedUnit());


        mForecastManager = ForecastManager.getInstance(this);
        mCelsiusTextView = (TextView) findViewById(R.id.celsius_textview);
        mCelsiusTextView.setOnClickListener(onTemperatureUnitClick);
        mFahrenheitTextView = (TextView) findViewById(R.id.fahrenheit_textview);
        mFahrenheitTextView.setOnClickListener(onTemperatureUnitClick);
        setTemperatureUnit(mForecastManager.getTemperatureUnit());

        findViewById(R.id.close_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save settings
                mWindManager.setSpeedUnit(mSpeedUnit);
                mForecastManager.setTemperatureUnit(mTemperatureUnit);
                // commit() writes synchronously, so the colour is stored before the broadcast
                // below is sent.
                preferences.edit().putInt(WIDGET_COLOR, mWidgetColor).commit();

                SWAppWidgetProvider.sendUpdateBroadcast(WidgetSettingsActivity.this, widgetLayoutId, idWidget);

                finish();
            }
        });

        // Overwrites the value set by setSelector(0), defaulting to the holo drawable. A matching
        // index moves the pager, and the page listener then highlights that frame. If the stored
        // id matches none of the five, no page is moved: frame 0 stays highlighted while
        // mWidgetColor keeps the unmatched stored id.
        mWidgetColor = preferences.getInt(WIDGET_COLOR, R.drawable.holo_rounded_background_corner_15);
        for (int i = 0; i < mBackgroundColors.length; i++) {
            if (mWidgetColor == mBackgroundColors[i]) {
                mViewPager.setCurrentItem(i, false);
            }
        }

    }

    /**
     * The base-activity hooks below are left empty or return null or false for this screen.
     */
    @Override
    protected void handleNoAdsPurchase() {

    }

    @Override
    protected void setupSidebar() {

    }

    @Override
    public ShareManager getShareManager() {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected boolean shouldShowIntertitial() {
        return false;
    }

    /**
     * The chosen label is drawn at full opacity and the other at half. Any unit other than KM_H is
     * shown as knots. Only the pending field changes here.
     */
    private void setSpeedUnit(WindManager.SpeedUnit speedUnit) {
        if (speedUnit.equals(WindManager.SpeedUnit.KM_H)) {
            mKmHTextView.setAlpha(1.0f);
            mKtsTextView.setAlpha(0.5f);
        } else {
            mKmHTextView.setAlpha(0.5f);
            mKtsTextView.setAlpha(1.0f);
        }
        mSpeedUnit = speedUnit;
    }

    /**
     * Works the same way as setSpeedUnit: any unit other than CELSIUS highlights Fahrenheit.
     */
    private void setTemperatureUnit(ForecastManager.TemperatureUnit temperatureUnit) {
        if (temperatureUnit.equals(ForecastManager.TemperatureUnit.CELSIUS)) {
            mCelsiusTextView.setAlpha(1.0f);
            mFahrenheitTextView.setAlpha(0.5f);
        } else {
            mCelsiusTextView.setAlpha(0.5f);
            mFahrenheitTextView.setAlpha(1.0f);
        }
        mTemperatureUnit = temperatureUnit;
    }

    /**
     * position must be 0 to 4, or the list and the array lookups throw. For example, position 3
     * clears frames 0, 1, 2 and 4 to transparent, borders frame 3, and sets mWidgetColor to the
     * purple drawable.
     */
    private void setSelector(int position) {
        for (int i = 0; i < mSelectorList.size(); i++) {
            if (i != position)
                mSelectorList.get(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        mSelectorList.get(position).setBackgroundResource(R.drawable.black_rounded_border_background_corner_5);
        mWidgetColor = mBackgroundColors[position];
    }

    /**
     * A field initializer runs when the object is constructed, so this listener already exists
     * when onCreate assigns it.
     */
    private View.OnClickListener onSpeedUnitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.km_h_textview)
                setSpeedUnit(WindManager.SpeedUnit.KM_H);
            else
                setSpeedUnit(WindManager.SpeedUnit.KTS);
        }
    };

    /**
     * Each frame jumps straight to its page without scrolling. The page listener then updates the
     * highlight and the colour. Clicks from other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selector_one:
                mViewPager.setCurrentItem(0, false);
                break;
            case R.id.selector_two:
                mViewPager.setCurrentItem(1, false);
                break;
            case R.id.selector_three:
                mViewPager.setCurrentItem(2, false);
                break;
            case R.id.selector_four:
                mViewPager.setCurrentItem(3, false);
                break;
            case R.id.selector_five:
                mViewPager.setCurrentItem(4, false);
                break;
        }
    }

    private View.OnClickListener onTemperatureUnitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.celsius_textview)
                setTemperatureUnit(ForecastManager.TemperatureUnit.CELSIUS);
            else
                setTemperatureUnit(ForecastManager.TemperatureUnit.FAHRENHEIT);
        }
    };

    /**
     * Maps a background drawable to the colour resource used for the location text. Any other id
     * gives 0; the adapter only passes the five drawables.
     */
    public static int getColorFromBackground(int background) {
        int color = 0;
        if (background == R.drawable.holo_rounded_background_corner_15)
            color = R.color.holo;
        else if (background == R.drawable.green_rounded_background_corner_15)
            color = R.color.green;
        else if (background == R.drawable.red_rounded_background_corner_15)
            color = R.color.red;
        else if (background == R.drawable.purple_rounded_background_corner_15)
            color = R.color.purlpe;
        else if (background == R.drawable.amber_rounded_background_corner_15)
            color = R.color.amber;
        return color;
    }
}
