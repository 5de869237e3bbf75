// Stand-in for Google Analytics v3 (not served): its log writes to the platform's log.
package com.google.analytics.tracking.android;

public class Log {

    public static void i(String message) {
        android.util.Log.i("GAV3", message);
    }
}
