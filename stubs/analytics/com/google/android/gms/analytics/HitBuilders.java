// Stand-in for Google Analytics (play-services-analytics-impl, not served): HitBuilders.
// Written from the app's callers (ActivityUnits.sendGoogleAnalytics).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps handed to {@link Tracker#send(Map)}.
 */
public class HitBuilders {

    /**
     * A screen view hit ("&t" = "screenview").
     */
    public static class AppViewBuilder {

        private final Map<String, String> params = new HashMap<>();

        /**
         * No setters such as set or setCustomDimension, unlike the library's builder.
         */
        public AppViewBuilder() {
            params.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
