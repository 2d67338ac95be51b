// Stand-in for Google Maps Android API (play-services-maps): CameraUpdate.
// Written from the app's callers (MapFragment, TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}: a new target and/or zoom, or bounds to fit.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /**
     * The camera after this update is applied to {@code current}. Bounds centre the camera and
     * zoom to the level at which the larger span of the bounds fills one 256 px tile.
     */
    CameraPosition applyTo(CameraPosition current) {
        if (bounds != null) {
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double span = Math.max(Math.max(latSpan, lngSpan), 1e-6);
            // Unlike the real map, the view's size and the padding play no part here; e.g. a 10°
            // span gives log2(360 / 10) = log2(36) ≈ 5.17.
            float fitZoom = (float) Math.min(GoogleMap.MAX_ZOOM, Math.max(GoogleMap.MIN_ZOOM, Math.log(360 / span) / Math.log(2)));
            return new CameraPosition(bounds.getCenter(), fitZoom);
        }
        return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
    }
}
