// Stand-in for Google Play services' fused location client (not served). It hands on to the
// platform's LocationManager: the last location is the newest of its providers', and updates
// come from every enabled provider but the passive one, which only repeats the others' fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connected, connecting;

    /**
     * failedListener is dropped and connect never reports a failure, whereas the Play services
     * client reports failures through that listener.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(listener);
        listeners.put(listener, platformListener);
        // Only the interval reaches the platform, with no minimum distance; the request's priority
        // and fastest interval are dropped, though the fused provider would honour them.
        for (String provider : locationManager.getProviders(true))
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) locationManager.removeUpdates(platformListener);
    }
}
