/*
 * Widget configuration screen that asks nothing of the user: it reads the widget ID from the
 * launching intent and, if one is present, finishes at once with RESULT_OK and that ID.
 */
package com.pelrodex.seawolf.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.share.ShareManager;

public class SWAppWidgetConfigure extends SeaWolfActivity {

    /**
     * Stays INVALID_APPWIDGET_ID unless the extras carry an ID, so one check below catches both
     * missing extras and a missing key.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // No setResult call here, so the activity finishes with the default RESULT_CANCELED.
            finish();
            return;
        }

        // The result intent echoes the same widget ID back to the widget host.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        setResult(RESULT_OK, resultValue);
        finish();
    }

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

}
