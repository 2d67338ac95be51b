/*
 * Wraps one private SharedPreferences file, named after the app package, behind a lazily created
 * singleton, and defines the key names the app stores values under. The instance must first be
 * created with get(Context); after that the no-argument get() returns it from anywhere. Getters
 * return the supplied or a fixed default when a key is absent, and every put writes through
 * apply().
 */
package com.zalsano.vanoord.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * Prefix added to most keys below. Changing it changes those stored key names, so values saved
     * under the old names would no longer be read.
     */
    private static final String EVENT_NUMBER = "";
    public static final String KEY_USER_TURNED_LOCATION_ON = EVENT_NUMBER + "user_turned_location_on";
    public static final String KEY_LAST_TIME_NOTIFICATION_POSTED = EVENT_NUMBER + "last_time_notif_posted";
    public static final String KEY_USER_NOT_DENIED_LOCATION = EVENT_NUMBER + "user_not_denied_location";
    public static final String KEY_USER_NOT_DENIED_POI_LOCATION = EVENT_NUMBER + "user_not_denied_poi_location";
    public static final String KEY_LAST_TIME_GPS_USED = EVENT_NUMBER + "last_time_gps_used";
    public static final String KEY_EXTERNALLY_LOGGED_IN = EVENT_NUMBER + "externallyLoggedIn";
    public static final String KEY_LOGGED_IN_TO_APP = EVENT_NUMBER + "loggedInToApp";
    public static final String KEY_EVER_STARTED_MANUALLY = EVENT_NUMBER + "ever_started_manually";
    public static final String KEY_USER_NOT_DENIED_ASK_BLUETOOTH_ON_LOCATION = EVENT_NUMBER + "user_denied_ask_turn_on_bluetooth";
    public static final String KEY_USER_NOT_DENIED_ASK_TURN_ON_LOCATION_FOR_TOURIST_MAP = EVENT_NUMBER + "user_denied_ask_turn_on_location_for_tourist_map";
    /**
     * Not built with EVENT_NUMBER, unlike the keys around it, so its stored name stays the same
     * whatever the prefix is.
     */
    public static final String KEY_LAST_LANGUAGE_SENT_TO_SERVER = "lastLanguageSentToServer";
    public static final String KEY_LOCAL_LOGGED_IN = EVENT_NUMBER + "loggedIn";
    public static final String KEY_PARTICIPANTS_LOGGED_IN = EVENT_NUMBER + "participantsLoggedIn";
    public static final String KEY_APP_STARTED_IN_AREA = EVENT_NUMBER + "app_started_in_area";
    public static final String KEY_PREVIOUSLY_IN_AREA = EVENT_NUMBER + "was_previously_in_area";
    public static final String KEY_TIMELINE_FILTER_FIRST_TIME = EVENT_NUMBER + "timeline_filter_first_start";
    public static final String KEY_USERS_FILTER_FIRST_TIME = EVENT_NUMBER + "users_filter_first_start";
    public static final String KEY_DECOR_TIMESTAMP = EVENT_NUMBER + "decor_timestamp";
    public static final String KEY_CONFIG_TIMESTAMP = EVENT_NUMBER + "config_timestamp";
    public static final String KEY_USER_GALLERY_TIMESTAMP = EVENT_NUMBER + "user_gallery";
    public static final String KEY_STATISTIC_SEND = EVENT_NUMBER + "statistic_send";
    public static final String KEY_LAST_TIME_RATINGS_LOADED = EVENT_NUMBER + "load_ratings_timestamp";

    public static final String KEY_TUTORIAL_SHOWN = EVENT_NUMBER + "tutorial_shown";
    public static final String KEY_NOTIFICATIONS_ENABLED = EVENT_NUMBER + "notifications_enabled";
    public static final String KEY_USER_SHARED_GALLERY_TIMESTAMP = EVENT_NUMBER + "user_shared_gallery";
    public static final String KEY_USER_TOKEN = EVENT_NUMBER + "user_token";
    public static final String KEY_NETWORKING_FIRST_TIME = EVENT_NUMBER + "firsttime";
    public static final String KEY_SCHEDULE_FIRST_TIME = EVENT_NUMBER + "schedule_firsttime";
    public static final String KEY_NETWORKING_FAVORITE_SENT = EVENT_NUMBER + "favoritesSent";
    public static final String KEY_GCM_REG_ID = EVENT_NUMBER + "fcm regId";

    public static final String KEY_LANGUAGE = "app_language";
    // The following keys are not prefixed with the event number
    public static final String KEY_TIME_LINE_MESSAGE_TIMESTAMP =  "time_line_messages_timestamp";
    public static final String KEY_NETWORKING_MESSAGES_PRIVATE_VERSION_KEY = "mm_private_version";
    public static final String KEY_NETWORKING_MESSAGES_CLIENT_VERSION_KEY = "mm_client_version";
    public static final String KEY_NETWORKING_CURRENT_USER_DOWNLOADED = "networkingCurrentUserDownloaded";
    public static final String KEY_IS_IN_AREA = "is_in_area";
    public static final String KEY_USER_ATTACH_IN_BEACON_DEVICE = "user_attach_in_beacon_device"; //if user attach to the device in beacons



    private final SharedPreferences preferences;

    private static Settings instance;

    /**
     * Only the context from the first call is used; contexts passed later are ignored once the
     * instance exists.
     */
    public static Settings get(Context context) {
        if (instance == null) {
            synchronized (Settings.class) {
                if (instance == null) {
                    instance = new Settings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until get(Context) has run at least once in this process.
     */
    public static Settings get() {
        if (instance == null) {
            throw new IllegalStateException("The instance of Settings is not initialised. Call get(Context) first.");
        }
        return instance;
    }
    private Settings(Context context) {
        // The file is named after the package and opened in MODE_PRIVATE, so only this app can
        // read it.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) { return preferences.getBoolean(key, false); }

    public boolean getBoolean(String key, boolean defVal) { return preferences.getBoolean(key, defVal); }

    /**
     * apply() updates the in-memory values at once and saves to disk in the background, so a read
     * right after sees the new value, but a failed disk write is not reported.
     */
    public void putBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }

    /**
     * A missing key reads as null.
     */
    public String getString(String key) { return preferences.getString(key, null); }

    public String getString(String key, String defaultValue) { return preferences.getString(key, defaultValue); }

    public void putString(String key, String value) { preferences.edit().putString(key, value).apply(); }

    /**
     * A missing key reads as 0, returned boxed as a Long.
     */
    public Long getLong(String key) { return preferences.getLong(key, 0); }

    /**
     * The Long is unboxed for putLong and written in the background through apply().
     */
    public void putLong(String key, Long value) { preferences.edit().putLong(key, value).apply(); }
}
