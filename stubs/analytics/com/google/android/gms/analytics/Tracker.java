// Stand-in for Google Analytics (play-services-analytics-impl, not served): Tracker.
// Written from the app's callers (CoreApplication, ActivityUnits.sendGoogleAnalytics).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id. The stand-in keeps every hit it is sent, with the screen name
 * ("&cd") and tracking id ("&tid") set at the time.
 */
public final class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * The screen name sent with the following hits.
     */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        // Only &cd and &tid are added to the hit here, whereas the library's tracker also fills in
        // fields such as the client id (&cid) before dispatching.
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (trackingId != null) {
            hit.put("&tid", trackingId);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }

    /**
     * The hits sent so far, oldest first (not part of the real API).
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
