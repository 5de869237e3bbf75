// Stand-in for Google Analytics v3 (not served): the tracker keeps the hits it is sent in HITS,
// where the analytics server would receive them.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EasyTracker {

    public static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<>();
    private static final EasyTracker instance = new EasyTracker();

    /**
     * Ignores context, unlike the real tracker.
     */
    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    public void send(Map<String, String> hit) {
        HITS.add(hit);
        Log.i("hit " + hit);
    }
}
