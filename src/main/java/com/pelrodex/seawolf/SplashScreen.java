package com.pelrodex.seawolf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher activity: shows the app name for a moment, then opens the compass
 */
public class SplashScreen extends Activity {

    private static final long SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, CompassActivity.class));
                finish();
            }
        }, SPLASH_TIME);
    }
}
