// Stand-in for Google Analytics (play-services-analytics-impl, not served): GoogleAnalytics.
// Written from the app's callers (CoreApplication.getTracker).
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Makes the app's trackers. Nothing is sent anywhere: each {@link Tracker} keeps its hits.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A tracker configured by an XML resource ({@code <resources>} with
     * {@code <string name="ga_trackingId">}); its tracking id goes with every hit.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(readTrackingId(configResId));
    }

    private String readTrackingId(int configResId) {
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(configResId);
            // Only the ga_trackingId string is read here; the library's tracker configuration also
            // accepts keys such as ga_sampleFrequency and ga_autoActivityTracking, which this stub
            // ignores.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText().trim();
                }
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            // a tracker without a valid configuration still takes hits, without a tracking id
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }
}
