package com.zalsano.vanoord.activities;

import com.zalsano.vanoord.holders.YouTubeHolder;

/**
 * Base of the details screens that can show a YouTube video: the subclass inflates the youtube
 * layout into its items and calls instantiateYoutube with the link; it names the views through the
 * id getters.
 */
public abstract class DetailsYouTubeActivity extends BaseActivity {
    private YouTubeHolder youTube = new YouTubeHolder();

    protected abstract int getMainScrollId();

    protected abstract int getYoutubeFrameContainerId();

    protected abstract int getYoutubePreviewImageId();

    protected abstract int getYoutubeStartButtonId();

    public void instantiateYoutube(String link) {
        youTube.instantiateYoutube(getSupportFragmentManager(), getView(), link, getYoutubeFrameContainerId(),
                getYoutubePreviewImageId(), getYoutubeStartButtonId(), getMainScrollId(), getActionBarBgColor());
    }

    /**
     * While a video is full screen, back leaves full screen instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (youTube.getTubeFullScreen()) {
            youTube.exitFullScreen();
        } else {
            super.onBackPressed();
        }
    }
}
