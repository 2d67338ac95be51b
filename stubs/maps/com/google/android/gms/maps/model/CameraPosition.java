// Stand-in for Google Maps Android API (play-services-maps): model.CameraPosition.
// Written for GoogleMap.getCameraPosition(), which tells where the app put the camera.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: a target and a zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * No tilt or bearing here, unlike the real four-argument constructor.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
