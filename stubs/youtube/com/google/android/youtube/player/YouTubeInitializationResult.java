// Stand-in for the YouTube Android Player API (not on any registry): YouTubeInitializationResult.
// Written from the app's callers (ContentPageFragment).
package com.google.android.youtube.player;

/**
 * Why a player could not be initialised.
 */
public enum YouTubeInitializationResult {
    /**
     * The real enum has more values, such as SERVICE_MISSING.
     */
    SUCCESS,
    DEVELOPER_KEY_INVALID,
    INTERNAL_ERROR
}
