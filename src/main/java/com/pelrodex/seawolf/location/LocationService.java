/*
 * Runs an Android service that connects a Play services location client and shares each fix with
 * the rest of the app. Callers use the static startService helper, which starts the service with
 * its update intervals and registers a LocationReceiver for ACTION_LOCATION_CHANGE. After
 * onStartCommand connects the client, onConnected sends the last known location and begins
 * periodic updates. Each fix goes through an AsyncTask that stores it in mLastLocation and
 * broadcasts it. Connection loss or failure broadcasts ACTION_LOCATION_ERROR and stops the
 * service, and stopService unregisters receivers, stopping the service once none are tracked.
 */
package com.pelrodex.seawolf.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.pelrodex.seawolf.SeaWolfApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public class LocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{

    public static final String ACTION_LOCATION_CHANGE = "location_change";
    public static final String ACTION_LOCATION_ERROR = "location_error";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_LOCATION = "location";
	public static final String EXTRA_UPDATE_INTERVAL = "update_interval";
	public static final String EXTRA_FAST_INTERVAL_CEILING = "fast_inserval_ceiling";
	/**
	 * 1000 * 60 * 5 gives 300000 ms (five minutes); the fast ceiling below gives 60000 ms (one
	 * minute).
	 */
	private static final long DEFAULT_UPDATE_INTERVAL = 1000 * 60 * 5;
	private static final long DEFAULT_FAST_INTERVAL_CEILING = 1000 * 60;
	private LocationRequest mLocationRequest;
	private Location mLastLocation;
	/**
	 * Static, so the start and stop helpers share it across service instances; it is created
	 * lazily in startService and is not reset to null.
	 */
	private static ArrayList<LocationReceiver> mReceivers;

    // Client connecting to the Location Services
    private LocationClient mLocationClient;

    // Whether the location client has already been asked to connect
    private boolean currentlyProcessingLocation = false;

    private final IBinder mBinder = new LocationBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(DEFAULT_UPDATE_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setFastestInterval(DEFAULT_FAST_INTERVAL_CEILING);
		// Create a new location client, using the enclosing class to
		// handle callbacks.
		mLocationClient = new LocationClient(this, this, this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Both intervals are read from every start intent, and the defaults apply when an extra is
		// absent.
		mLocationRequest.setInterval(intent.getLongExtra(EXTRA_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL));
		mLocationRequest.setFastestInterval(intent.getLongExtra(EXTRA_FAST_INTERVAL_CEILING, DEFAULT_FAST_INTERVAL_CEILING));
        // The flag stops repeated start commands from calling connect again; nothing clears it, so
        // one service instance asks to connect only once.
        if (!currentlyProcessingLocation)
        {
            currentlyProcessingLocation = true;
            mLocationClient.connect();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it; it runs
        // again only when started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Updates are removed only while connected, but disconnect is called in either case.
        if (mLocationClient.isConnected())
        {
            stopPeriodicUpdates();
        }
        mLocationClient.disconnect();
        super.onDestroy();
    }

	@Override
	public void onLocationChanged(Location location)
	{
		// Storing and broadcasting the fix are handed to an AsyncTask rather than done in this
		// callback.
		new NotifierLocationChangeAsync().execute(location);
	}

	private void startPeriodicUpdates()
	{
		try
		{
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		} catch (SecurityException e)
		{
		}
    }

	private void stopPeriodicUpdates()
	{
		if (mLocationClient.isConnected())
		{
			mLocationClient.removeLocationUpdates(this);
		}
	}

	@Override
	public void onConnected(Bundle dataBundle)
	{
		try
		{
			// The last location can be null; the task ignores null, so then the first broadcast
			// waits for the first periodic update.
			mLastLocation = mLocationClient.getLastLocation();
			new NotifierLocationChangeAsync().execute(mLastLocation);
			startPeriodicUpdates();
		} catch (SecurityException e)
		{
			// Every failure path broadcasts ACTION_LOCATION_ERROR and then stops the service.
			sendBroadcast(new Intent(ACTION_LOCATION_ERROR));
			stopSelf();
		}
    }

    @Override
    public void onDisconnected()
    {
        stopPeriodicUpdates();
		sendBroadcast(new Intent(ACTION_LOCATION_ERROR));
		stopSelf();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		stopPeriodicUpdates();
		sendBroadcast(new Intent(ACTION_LOCATION_ERROR));
		stopSelf();
    }

    /**
     * Bound clients read the most recent stored location through this binder; it is null until the
     * first non-null fix arrives.
     */
    public class LocationBinder extends Binder
    {
        public Location getLastLocation()
        {
            return mLastLocation;
        }
    }

    /**
     * An {@code AsyncTask} subclass that stores a non-null location as the
     * last known one and broadcasts it to the registered
     * {@link LocationReceiver}'s.
     */
    private class NotifierLocationChangeAsync extends AsyncTask<Location, Void, Void>
    {
        @Override
        protected Void doInBackground(Location... params)
        {
            Location location = params[0];
            if (location != null)
            {
                mLastLocation = location;
                Intent broadcast = new Intent(ACTION_LOCATION_CHANGE);
                // Limiting the intent to this package keeps the broadcast from reaching other
                // apps.
                broadcast.setPackage(getPackageName());
                broadcast.putExtra(EXTRA_LOCATION, location);

                sendBroadcast(broadcast);
            }
            return null;
        }
    }

    public static void startService(LocationReceiver receiver)
    {
        Context context = SeaWolfApplication.getApplication();
        Intent intent = new Intent(context, LocationService.class);
		// The helper passes 600000 ms (ten minutes) as the interval and 300000 ms (five minutes)
		// as the fastest interval, so these values replace the defaults in onStartCommand.
		intent.putExtra(EXTRA_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL * 2);
		intent.putExtra(EXTRA_FAST_INTERVAL_CEILING, DEFAULT_FAST_INTERVAL_CEILING * 5);
        context.startService(intent);
        // Add the receiver to the set of receiver if it is not already in the
        // set
        if (mReceivers == null)
        {
            mReceivers = new ArrayList<>();
        }
        // Duplicates are kept out of the list, but registerReceiver below still runs on every
        // call.
        if (!mReceivers.contains(receiver))
        {
            mReceivers.add(receiver);
        }
        // Register the receiver
        SeaWolfApplication.getApplication().registerReceiver(receiver,
                new IntentFilter(ACTION_LOCATION_CHANGE));
    }

	public static void stopService(LocationReceiver receiver)
	{
        Context context = SeaWolfApplication.getApplication();

		// Unregister the receiver
        try
        {
            // Only receivers tracked in the list are unregistered. If unregisterReceiver throws
            // IllegalArgumentException, the exception is swallowed and the receiver is not removed
            // from the list.
            if (mReceivers != null && mReceivers.contains(receiver))
            {
                // The receiver was registered with the application context in startService, so it
                // is unregistered from that same context here.
                context.unregisterReceiver(receiver);
                // Also remove the receiver from the set of receiver
                mReceivers.remove(receiver);
            }
        }
        catch (IllegalArgumentException ex)
        {

        }

        // Stop the service once no receiver is left
		if (mReceivers == null || mReceivers.isEmpty())
			context.stopService(new Intent(context, LocationService.class));
	}
}
