// Stand-in for the ads SDK (not rebuilt): a request for an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
