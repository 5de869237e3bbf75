/*
 * Passes each location broadcast it receives straight to the single listener given at
 * construction, taking the Location from the LocationService extra.
 */
package com.pelrodex.seawolf.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class LocationReceiver extends BroadcastReceiver
{
    private OnLocationListener mOnLocationListener;

    public LocationReceiver(OnLocationListener onLocationListener)
    {
        mOnLocationListener = onLocationListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives null, which reaches the listener unchanged.
        Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
        mOnLocationListener.onLocationChanged(location);
    }

    public interface OnLocationListener
    {
        public void onLocationChanged(Location location);
    }
}
