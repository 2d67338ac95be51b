// Stand-in for Google Maps Android API (play-services-maps): model.Marker.
// Written from the app's callers (MapFragment, TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps.model;

/**
 * A marker on a map, made by GoogleMap.addMarker. Markers compare by identity, so each one can
 * key a map.
 */
public final class Marker {

    /**
     * The map side of a marker's info window (stand-in internals: GoogleMap lives in another
     * package).
     */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final InfoWindowHost host;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float zIndex;

    public Marker(InfoWindowHost host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    /**
     * Opens this marker's info window on its map.
     */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
