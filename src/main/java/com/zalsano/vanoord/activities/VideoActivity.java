package com.zalsano.vanoord.activities;

import android.os.Bundle;

import com.zalsano.vanoord.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Plays the YouTube video whose id is the "identifier" extra, full screen; a player that cannot
 * start closes the screen.
 */
public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String identifier = getIntent().getStringExtra("identifier");
        YouTubePlayerSupportFragment player = new YouTubePlayerSupportFragment();
        player.initialize(getString(R.string.api_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
                if (!restored) {
                    youTubePlayer.setFullscreen(true);
                    youTubePlayer.loadVideo(identifier);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, player).commit();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
