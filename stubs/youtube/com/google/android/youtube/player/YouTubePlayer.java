// Stand-in for the YouTube Android Player API (not on any registry): YouTubePlayer.
// Written from the app's callers (ContentPageFragment).
package com.google.android.youtube.player;

/**
 * A video player handed out by {@link YouTubePlayerSupportFragment}.
 */
public interface YouTubePlayer {

    /** Something that initialises players. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Why a video could not be played. */
    enum ErrorReason {
        /**
         * The real ErrorReason has more values, such as NETWORK_ERROR and UNKNOWN.
         */
        NOT_PLAYABLE,
        INTERNAL_ERROR
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void loadVideo(String videoId);

    void pause();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
