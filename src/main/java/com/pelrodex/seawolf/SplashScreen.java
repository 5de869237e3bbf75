package com.pelrodex.seawolf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;

/**
 * The launcher activity: shows the app name for a moment, then opens the compass. Meanwhile the
 * billing service is asked whether the pro version is owned: the saved PRO_VERSION counts only then.
 */
public class SplashScreen extends Activity {

    private static final long SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final IabHelper iabHelper = new IabHelper(this, SeaWolfActivity.BASE64_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (!result.isSuccess() || !inventory.hasPurchase(SeaWolfActivity.NO_ADS_SKU))
                            getSharedPreferences("SeaWolfPreferences", MODE_PRIVATE).edit().putBoolean("PRO_VERSION", false).commit();
                        iabHelper.dispose();
                    }
                });
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, CompassActivity.class));
                finish();
            }
        }, SPLASH_TIME);
    }
}
