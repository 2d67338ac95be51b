// Stand-in for Google Maps Android API (play-services-maps): OnMapReadyCallback.
// Written from the app's callers (MapFragment, TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps;

/**
 * Told once the map of a {@link SupportMapFragment} can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
