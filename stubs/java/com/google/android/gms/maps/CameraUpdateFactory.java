// Stand-in for Google Maps (not served, a renderer): a camera move is the position it goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    /**
     * Returns the position, not a CameraUpdate like Maps.
     */
    public static CameraPosition newCameraPosition(CameraPosition cameraPosition) {
        return cameraPosition;
    }
}
