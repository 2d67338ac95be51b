// Stand-in for the YouTube Android Player API (not on any registry): YouTubePlayerSupportFragment.
// Written from the app's callers (ContentPageFragment).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment that hosts a player. Initialisation happens once its view exists: with a developer
 * key the listener gets a player, without one it gets {@link
 * YouTubeInitializationResult#DEVELOPER_KEY_INVALID}. The player plays nothing: its view shows
 * the id of the video it was asked to load.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;
    private TextView videoView;
    private Player player;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        if (videoView != null) {
            initializePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the real fragment, which shows a player view, this stub returns a plain TextView.
        videoView = new TextView(inflater.getContext());
        return videoView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            initializePlayer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView = null;
    }

    /**
     * The id of the video the player was asked to load, or null (not part of the real API).
     */
    public String getVideoId() {
        return player == null ? null : player.videoId;
    }

    private void initializePlayer() {
        YouTubePlayer.OnInitializedListener l = listener;
        listener = null;
        if (TextUtils.isEmpty(developerKey)) {
            l.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        boolean wasRestored = player != null;
        if (player == null) {
            player = new Player();
        }
        l.onInitializationSuccess(this, player, wasRestored);
    }

    private class Player implements YouTubePlayer {

        private String videoId;
        private boolean fullscreen;
        private int fullscreenControlFlags;
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;

        @Override
        public void loadVideo(String id) {
            if (stateListener != null) {
                stateListener.onLoading();
            }
            if (TextUtils.isEmpty(id)) {
                if (stateListener != null) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
                return;
            }
            videoId = id;
            if (videoView != null) {
                videoView.setText(id);
            }
            if (stateListener != null) {
                stateListener.onLoaded(id);
            }
        }

        @Override
        public void pause() {
            // nothing plays, so there is nothing to pause
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            // The flags are stored but never read, so they change nothing here. The real player
            // uses them to control how fullscreen behaves.
            fullscreenControlFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
