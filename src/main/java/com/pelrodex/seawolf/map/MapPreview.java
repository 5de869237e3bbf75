package com.pelrodex.seawolf.map;

import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.windmanager.WindManager;

/**
 * Shows the basic version what the pro map does: it zooms on the local place and marks its wind,
 * as a long-press or a search would on the pro map
 */
public class MapPreview {

    public MapPreview(MapActivity activity, GoogleMap map) {
        WindManager windManager = WindManager.getInstance(activity);
        WindManager.LocationMode mode = windManager.getLocationMode();
        windManager.setLocationMode(WindManager.LocationMode.LOCAL);
        LatLng latLng = new LatLng(windManager.getLat(), windManager.getLng());
        windManager.findWind();
        String title = windManager.getWindStringFromWeatherApi() + " " + windManager.getWindSpeedString();
        windManager.setLocationMode(mode);

        map.clear();
        map.addMarker(new MarkerOptions().position(latLng).title(title));
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(12).build()));
        Toast.makeText(activity, R.string.map_activity_hint, Toast.LENGTH_LONG).show();
    }
}
