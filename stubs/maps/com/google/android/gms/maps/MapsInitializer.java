// Stand-in for Google Maps Android API (play-services-maps): MapsInitializer.
// Written from the app's callers (TouristMapFragment); not served in a version that fits.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Readies the maps classes (BitmapDescriptorFactory ...) before a map is shown.
 */
public final class MapsInitializer {

    /** The result code for success, as in ConnectionResult.SUCCESS. */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    /**
     * Marks the maps classes ready. The stand-in needs no services, so this always succeeds.
     *
     * @return 0 (success)
     */
    public static int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return SUCCESS;
    }
}
