// Stand-in for Google Maps Android API (play-services-maps): model.BitmapDescriptor.
// Written from the app's callers (TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The real BitmapDescriptor exposes no bitmap getter.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
