/*
 * Static helpers shared by SeaWolf's screens. They cover a dialog builder chosen by an integer
 * kind, checks of location and permissions that prompt the user, small time and URL helpers, the
 * ad banner, the camera check and bitmap rotation. The inner JSONParser reads a JSON object over
 * HTTP, with one optional retry; WindManager uses it to call OpenWeatherMap. Several helpers cast
 * the activity they receive to SeaWolfActivity or MapActivity, so they may only be called from
 * those screens.
 */
package com.pelrodex.seawolf.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.map.MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    /** the values of the "alpha" preference that the compass fluidity dialog offers, smoothest first */
    private static final String[] FLUIDITY_ALPHAS = {"0.05f", "0.10f", "0.20f", "0.35f", "0.50f"};

    /**
     * Shows a SeaWolf dialog
     *
     * @param editor the preferences editor that kinds 0 (to stop the tutorial) and 3 (fluidity) write with
     * @param kind   0 plain or tutorial, 3 compass fluidity, 4 not logged in Facebook, 5 not logged in
     *               Twitter, 6 get pro, 7 map preview, 8 update available
     */
    public static void showDialog(final Activity activity, String title, String message,
                                  final SharedPreferences.Editor editor, int kind) {
        // Every kind gets the title. The message is left out when null, for example for kind 3,
        // whose body is the list of choices.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
        if (message != null) builder.setMessage(message);
        // The listener of the OK button added at the end. It stays null for kind 0 and for unknown
        // kinds, so their OK button only dismisses the dialog.
        DialogInterface.OnClickListener action = null;
        switch (kind) {
            case 0:
                // Without an editor the plain dialog offers only OK, with no way to turn the
                // tutorial off.
                if (editor != null) {
                    builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("noMoreTutorial", true).commit();
                        }
                    });
                }
                break;
            case 3:
                String alpha = activity.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE).getString("alpha", "0.20f");
                // indexOf gives -1 when the saved value is not in the list, and then no item is
                // checked. The default "0.20f" is index 2, the middle level.
                int checked = java.util.Arrays.asList(FLUIDITY_ALPHAS).indexOf(alpha);
                builder.setSingleChoiceItems(R.array.fluidity_levels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes R.array.fluidity_levels, so FLUIDITY_ALPHAS must keep the
                        // same length and order. Kind 3 needs a non-null editor.
                        editor.putString("alpha", FLUIDITY_ALPHAS[which]).commit();
                        dialog.dismiss();
                    }
                });
                break;
            case 4:
            case 5:
                // Kinds 4 and 5 share one listener; the flag picks the Facebook or the Twitter
                // login layout.
                final boolean facebook = kind == 4;
                action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (facebook) ((SeaWolfActivity) activity).getShareManager().showFacebookLoginLayout();
                        else ((SeaWolfActivity) activity).getShareManager().showTwitterLoginLayout();
                    }
                };
                break;
            case 6:
                // Kind 6 brings its own Cancel and Buy buttons, so the OK button at the end skips
                // it.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SeaWolfActivity) activity).launchPurchaseFlow();
                    }
                });
                break;
            case 7:
                // Kind 7 must be shown from a MapActivity, because of the cast in this listener.
                action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MapActivity) activity).showPreview();
                    }
                };
                break;
            case 8:
                builder.setNegativeButton(R.string.cancel, null);
                action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: URI opens this app's listing, found through its package
                        // name.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                };
                break;
        }
        // Kind 3 has no OK button because picking a level already closes it, and kind 6 has Buy
        // instead.
        if (kind != 3 && kind != 6) builder.setPositiveButton("OK", action);
        builder.show();
    }

    /**
     * Tells the user when no location provider is on and the place is not known yet
     *
     * @param afterSettings true when the user comes back from the location settings
     */
    public static void CheckLocation(final Activity activity, String place, boolean afterSettings) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The method does nothing when the place is already known or when either the GPS or the
        // network provider is on.
        if (place != null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return;
        // Coming back from the settings with location still off gives only a toast, so the user is
        // not sent to the settings again in a loop.
        if (afterSettings) {
            Toast.makeText(activity, R.string.location_disabled, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.seawolf_alert).setMessage(R.string.location_disabled)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 1 identifies this return in the activity's
                        // onActivityResult.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * @return true when the location is newer than the coordinates saved last
     */
    public static boolean checkForSavedTime(Location location, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        // With nothing saved the default 0 makes any location count as newer. A location with the
        // same time as the saved one also counts.
        return location.getTime() >= preferences.getLong("savedTime", 0);
    }

    public static long getDeltaTime(long time) {
        // For example, a time taken 3000 ms ago gives 3000; a time in the future gives a negative
        // value.
        return System.currentTimeMillis() - time;
    }

    /**
     * @return the address of Google's reverse geocoding of a point
     */
    public static String getGoogleApi(double lat, double lng) {
        // The coordinates go in as Java's default double text; for example 45.5 and 9.2 give
        // latlng=45.5,9.2.
        return "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true";
    }

    /**
     * Puts a banner in the banner_include of the basic version's screens
     */
    public static void addBannerLayout(Activity activity) {
        ViewGroup bannerLayout = (ViewGroup) activity.findViewById(R.id.banner_include);
        // Screens without a banner_include, and the pro version, get no ad.
        if (bannerLayout == null || ((SeaWolfActivity) activity).isProVersion()) return;
        AdView adView = new AdView(activity);
        bannerLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static Bitmap rotateImage(Bitmap source, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The new bitmap fits the rotated image; for example a 640x480 source turned by 90 degrees
        // becomes 480x640. The true flag smooths the pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for a permission that has not been granted, telling the user why
     *
     * @return true when the permission is not granted
     */
    public static boolean showAlertIfPermissionNotGranted(final Activity activity, final String permission) {
        // A permission already granted needs no dialog and gives false.
        if (selfPermissionGranted(activity, permission)) return false;
        new AlertDialog.Builder(activity).setTitle(R.string.seawolf_alert)
                .setMessage(activity.getString(R.string.permission_not_granted, permission))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer arrives in the activity's onRequestPermissionsResult with
                        // request code 0.
                        activity.requestPermissions(new String[]{permission}, 0);
                    }
                }).show();
        // This returns at once while the dialog is still open, before the user answers.
        return true;
    }

    /**
     * An inner, non-static class, so each instance needs a Utils object, as in new Utils().new
     * JSONParser().
     */
    public class JSONParser {

        /**
         * Reads a JSON object from a web address
         *
         * @param retry true to try once more when the connection fails
         * @return the object, or null when it could not be read
         */
        public JSONObject getJSONFromUrl(String url, boolean retry) {
            // With retry there are two attempts in all; without it, one.
            int attempts = retry ? 2 : 1;
            for (int i = 0; i < attempts; i++) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each attempt waits at most 10 s to connect and 10 s for each read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // For a status of 400 or more the error body is read instead, so a JSON error
                    // reply still comes back as an object. getErrorStream can return null; the
                    // reader then throws a NullPointerException, which counts as a failed attempt.
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line).append('\n');
                    reader.close();
                    connection.disconnect();
                    // A body that is not a JSON object throws JSONException, which also counts as
                    // a failed attempt.
                    return new JSONObject(body.toString());
                } catch (IOException | JSONException | NullPointerException e) {
                    Log.e(TAG, "Error while reading " + url + ": " + e.toString());
                }
            }
            // Reached only after every attempt failed; each failure is logged with the URL.
            return null;
        }
    }
}
