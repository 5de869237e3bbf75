// Stand-in for the ads SDK (not rebuilt): a full-screen ad, shown as a plain dialog.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;

public final class InterstitialAd {

    private final Activity activity;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows at once; real ads show nothing until loaded.
     */
    public void show() {
        new AlertDialog.Builder(activity).setTitle("Ad").setPositiveButton("Close", null).show();
    }
}
