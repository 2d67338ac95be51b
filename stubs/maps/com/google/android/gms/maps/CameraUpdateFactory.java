// Stand-in for Google Maps Android API (play-services-maps): CameraUpdateFactory.
// Written from the app's callers (MapFragment, TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes the camera moves handed to {@link GoogleMap#moveCamera} and {@link GoogleMap#animateCamera}.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, null);
    }

    /**
     * @param padding space in px kept free around the bounds; the stand-in draws nothing, so it
     *                doesn't change the camera
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, bounds);
    }

    /** As above, for a map of the given size in px, which needs no layout of the map yet. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, bounds);
    }
}
