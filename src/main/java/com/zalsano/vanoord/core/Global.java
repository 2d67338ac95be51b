/*
 * Holds compile-time constants and a few mutable static fields shared across the app: backend
 * configuration URLs chosen by an environment flag, the database name and version, layout limits
 * and feature switches.
 */
package com.zalsano.vanoord.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class Global {

    public static final boolean IS_LIVE_ENVIRONMENT = true;
    public static final String EO_EVENT_CODE = "819";


    public static final String DEV_CONFIG_URL = "http://api-dev.example/mobile.svc/v3/configurations";
    public static final String LIVE_CONFIG_URL = "http://api-live.example/mobile.svc/v3/configurations";


    /**
     * Resolved from IS_LIVE_ENVIRONMENT at compile time; with the flag set to true this is
     * LIVE_CONFIG_URL.
     */
    public static final String CONFIG_URL = IS_LIVE_ENVIRONMENT ? LIVE_CONFIG_URL : DEV_CONFIG_URL;

    public static boolean isDBInitialization;
    public static final ArrayList<String> availableLanguages = new ArrayList<>(Arrays.asList("en"));
    /**
     * Read from the device locale once, when the class first loads; a later locale change is
     * picked up only if code reassigns this field.
     */
    public static String currentLanguage = Locale.getDefault().getLanguage();

    public static final String LINKED_IN_STATE = "pd3Ldwpq32PwdwD";

    public static final String DB_NAME = "vanoord.db";
    public static final int DB_VERSION = 1;

    public static final int FULL_INFO_MAX_LINES = 5;

    public static final int HOME_BUTTONS_COUNT_ON_PAGE = 8;



    public static final boolean ALLOW_CROSS_NAV = true;

    public static final boolean ALLOW_CROSS_NAV_FOR_TRANSPARENT_AB = true;

    public static final boolean ALLOW_CROSS_NAV_IN_DETAILS = true;

    public static final boolean USE_TAB_COLOR_FROM_BACK_END = true;

    public static final boolean USE_FILTER_FUNCTIONALITY_IN_FLOORS = true;

    public static final boolean RATINGS_FOR_ALL_SCHEDULES_SAME = true; // bool to save only one rating for all type of sessions

    public static final boolean USE_USERS_FILTERING = false;


}
