// Stand-in for the ads SDK (not rebuilt): a banner that shows a plain "Ad" label.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
