package com.pelrodex.seawolf.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelrodex.seawolf.CompassActivity;
import com.pelrodex.seawolf.tools.Utils;
import com.google.analytics.tracking.android.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

/**
 * Wraps a LocationClient for one Activity, which must be a CompassActivity because every callback
 * casts to it. When connected, the activity drops its location-manager fallback. When
 * disconnected, it asks for that fallback again.
 */
public class SWLocationClient implements LocationListener
{
	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int SECONDS_PER_MINUTE = 60;
	/**
	 * 120000 ms = 2 minutes, the same value initLocationRequest computes from the minute
	 * constants.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 120000L;
	public static final int UPDATE_INTERVAL_IN_MINUTES = 2;
	/**
	 * 1 minute, matching the 60000 ms fastest interval.
	 */
	public static final int UPDATE_INTERVAL_IN_MINUTES_FOR_FASTEST_INTERVAL = 1;
	// A fast frequency ceiling in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS_FOR_FASTEST_INTERVAL = 60000L;

    private static SWLocationClient instance;

    private static final String TAG = SWLocationClient.class.getSimpleName();

	private GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private LocationRequest locationRequest;
	private LocationClient locationClient;
	private Activity locationActivity;
    /**
     * The activity receives this request code in onActivityResult, both after a resolution attempt
     * and after the error dialog.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Error codes already shown to the user. Each code produces at most one dialog for the life of
     * this instance.
     */
    private ArrayList<Integer> mErrorCodes = new ArrayList<>();

	/**
	 * The callbacks and the request must exist before the client is built, because connection
	 * starts right away.
	 */
	public SWLocationClient(Activity locationActivity) {
		this.locationActivity = locationActivity;
		connectionCallbacks = initConnectionCallbacks();
		onConnectionFailedListener = initOnConnectionFailedListener();
		initLocationRequest();
		locationClient = new LocationClient(locationActivity, connectionCallbacks, onConnectionFailedListener);
		locationClient.connect();
	}

    /**
     * The same Activity gets the existing instance back. A different Activity gets a fresh client
     * that starts connecting.
     */
    public static SWLocationClient init(Activity locationActivity)
    {
        if (instance == null || instance.locationActivity != locationActivity)
        {
            instance = new SWLocationClient(locationActivity);
        }
        return instance;
    }

    /**
     * Define the needed values for requesting location updates
     */
    private void initLocationRequest()
    {
        locationRequest = LocationRequest.create();
		// 2 * 60 * 1000 = 120000 ms.
		locationRequest.setInterval(UPDATE_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE * MILLISECONDS_PER_SECOND);
		locationRequest.setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS_FOR_FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Initialize the OnConnectionFailedListener which tries to resolve the
     * error or shows an error dialog.
     *
     * @return The initialized {@code OnConnectionFailedListener}
     */
    private GooglePlayServicesClient.OnConnectionFailedListener initOnConnectionFailedListener()
    {
        GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
                Log.i("Google Play Service not connected");
                /*
                * Google Play services can resolve some errors it detects.
                * If the error has a resolution, try sending an Intent to
                * start a Google Play services activity that can resolve
                * error.
                */
                if (connectionResult.hasResolution())
                {
                    try
                    {
                        // Launches the Play services resolution UI over locationActivity, so that
                        // Activity must still be alive.
                        connectionResult.startResolutionForResult(locationActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                        /*
                         * Thrown if Google Play services canceled the original
                         * PendingIntent
                         */
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        // Log the error
                        e.printStackTrace();
                    }
                }
                else
                {
						/*
						 * If no resolution is available, display a dialog to the
						 * user with the error.
						 */
                    if (!mErrorCodes.contains(connectionResult.getErrorCode()))
                    {
                        // The code is recorded before the dialog is shown, so a repeated failure
                        // with the same code does not stack dialogs.
                        mErrorCodes.add(connectionResult.getErrorCode());
                        showErrorDialog(connectionResult.getErrorCode());
                    }
                }
            }
        };
        return onConnectionFailedListener;
    }

    /**
     * Initialize the callbacks called when the LocationClient is connected or disconnected
     *
     * @return The initialized ConnectionCallbacks
     */
    private GooglePlayServicesClient.ConnectionCallbacks initConnectionCallbacks()
    {

        GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks()
        {
			// This throws ClassCastException if locationActivity is not a CompassActivity.
			public void onDisconnected()
			{
                // Fall back to the location manager
                ((CompassActivity) locationActivity).requestLocationManager();
            }

			// The activity is switched from the location manager to fused location and told to
			// read the current fix once.
			public void onConnected(Bundle dataBundle)
			{
                ((CompassActivity) locationActivity).removeLocationManager();
				/**
				 * Use the last known location with fused location
				 */
				((CompassActivity) locationActivity).onFusedLocationChanged();
			}
		};
		return connectionCallbacks;
	}

    /**
	 * Use the location provider to refresh location updates
	 */
	public void requestLocationUpdate()
	{
		// Does nothing until the client is connected, so call it after onConnected. Only the
		// fine-location permission is checked.
		if (locationClient != null && locationClient.isConnected() && locationRequest != null)
		{
			try
			{
				// The catch also covers a permission revoked between this check and the request.
				if (Utils.selfPermissionGranted(locationActivity, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					locationClient.requestLocationUpdates(locationRequest,
							this);
				}
			} catch (SecurityException e)
			{
				android.util.Log.e(TAG, "Error while requesting LastLocation: " + e.toString());
			}
		}
	}

	/**
	 * Stop receiving location updates from the location provider
	 */
	public void removeLocationUpdate()
	{
        if (locationClient != null && locationClient.isConnected())
        {
            locationClient.removeLocationUpdates(this);
        }
    }

    /**
     * Show a dialog returned by Google Play services for the connection error
     * code
     *
     * @param errorCode An error code returned from onConnectionFailed
     */
    private void showErrorDialog(int errorCode)
    {

        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, locationActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // If Google Play services can provide an error dialog
        if (errorDialog != null)
        {

            // Both Exception and Error are caught so that a failed show, for example with a
            // finished Activity's window, does not crash the caller.
            try
            {
                // Show the dialog
                errorDialog.show();
            } catch (Exception e)
            {
                android.util.Log.e(TAG, "Error while showing the error dialog of the Google Play services: " + e.toString(), e);
            } catch (Error e)
            {
                android.util.Log.e(TAG, "Error while showing the error dialog of the Google Play services: " + e.toString(), e);
            }
        }
    }

	/**
	 * The Location argument is not forwarded. The activity is only told that a fix arrived.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		((CompassActivity) locationActivity).onFusedLocationChanged();
    }

    /**
     * Returns null when the client is not connected, the fine-location permission is missing, or
     * the lookup throws.
     */
    public Location getLastLocation()
    {
        Location lastLocation = null;
        if (locationClient.isConnected())
        {
            try
            {
                if (Utils.selfPermissionGranted(locationActivity, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    lastLocation = locationClient.getLastLocation();
                }
            }
            catch (NullPointerException e)
            {
                android.util.Log.e(TAG, "Errore while getting LastLocation: " + e.toString());
            }
            catch (SecurityException e)
            {
                android.util.Log.e(TAG, "Errore while getting LastLocation: " + e.toString());
            }
        }
        return lastLocation;
    }

	/**
	 * Define a DialogFragment to display the error dialog generated in
	 * showErrorDialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment
	{

		// Global field to contain the error dialog
		private Dialog mDialog = null;

		/**
		 * Set the dialog to display
		 *
		 * @param dialog An error dialog
		 */
		public void setDialog(Dialog dialog)
		{
			// Must be set before the fragment is shown, since onCreateDialog returns exactly this
			// value.
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return mDialog;
		}
	}

    /**
     * An IllegalStateException from disconnect is logged and not rethrown.
     */
    public void disconnect()
    {
        try
        {
            locationClient.disconnect();
        } catch (IllegalStateException e)
        {
            android.util.Log.e(TAG, e.getMessage());
        }
    }

    public boolean isConnected()
    {
        return locationClient.isConnected();
    }

    public void connect()
    {
        locationClient.connect();
    }

    public boolean isConnecting()
    {
        return locationClient.isConnecting();
    }

}
