package com.pelrodex.seawolf;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows who made SeaWolf and where its data comes from
 */
public class CreditsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
    }
}
