// Stand-in for Google Maps (not served, a renderer): a plain map that keeps its markers, camera,
// type and long-click listener, and whose snapshot is a bitmap of its view. It draws no tiles.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLongClickListener {
        void onMapLongClick(com.google.android.gms.maps.model.LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public final class UiSettings {
        public void setZoomControlsEnabled(boolean enabled) {
        }

        public void setCompassEnabled(boolean enabled) {
        }
    }

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * The camera jumps at once, whereas Google Maps moves it over the animation, so its
     * getCameraPosition changes gradually.
     */
    public void animateCamera(CameraPosition update) {
        cameraPosition = update;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return onMapLongClickListener;
    }

    /**
     * The callback runs before snapshot returns, with the view drawn as it is; Google Maps calls
     * it later with the rendered map.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
