/*
 * Manages an inline YouTube player inside a scrolling details view. instantiateYoutube must run
 * first: it stores the fragment manager, root view and link, shows the thumbnail, sizes the frame
 * and wires the start button, which swaps the preview for a YouTubePlayerSupportFragment. When the
 * player initializes, onInitializedListener attaches the fullscreen and state listeners and loads
 * the id parsed from the link. hideYoutubePlayer removes the fragment and restores the preview.
 * tubePlayer, tubeFullScreen and the two hide flags are shared across these callbacks and decide
 * whether the player stays after a video ends.
 */
package com.zalsano.vanoord.holders;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.utils.ImageUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The YouTube block of a details screen (ContentPageFragment and the DetailsYouTubeActivity
 * screens): the video's preview with a start button, replaced by a player fragment on a tap, with
 * its fullscreen handling.
 */
public class YouTubeHolder {
    /**
     * Set by instantiateYoutube and used for every later add or remove of the player fragment.
     */
    private FragmentManager fragmentManager;
    private View view;
    /**
     * Id of the ScrollView that is scrolled to the bottom after fullscreen ends; it is looked up
     * lazily in onInitializationSuccess.
     */
    private int mainScrollId;
    private ScrollView vMainScroll;

    /**
     * hideTubePlayerAtTheEnd comes from the link's query. tubeFullScreen holds the last fullscreen
     * callback or the value set by exitFullScreen.
     */
    private boolean hideTubePlayerAtTheEnd, tubeFullScreen;
    private boolean hidePlayerAfterReturnFromFullscreen;
    private View youtubeStartButton;
    private ImageView youtubePreview;
    private String mTubeLink;

    /**
     * The fragment now in the frame; each start-button tap that finds no player creates a new one.
     */
    private YouTubePlayerSupportFragment youTubePlayerFragmentSet;
    /**
     * Null until a player initializes and again after hideYoutubePlayer; the start button checks
     * it before creating a player.
     */
    private YouTubePlayer tubePlayer;

    private YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                            YouTubePlayer player, boolean wasRestored) {
            // Looked up on the first successful initialization, after instantiateYoutube has
            // stored view and mainScrollId.
            if(vMainScroll == null) {
                vMainScroll = (ScrollView) view.findViewById(mainScrollId);
            }
            // On a restored player, no listeners are attached and no video is loaded, and
            // tubePlayer keeps whatever value it already had.
            if (!wasRestored) {
                // Kept so exitFullScreen, onVideoEnded and hideYoutubePlayer can reach the player.
                tubePlayer = player;

                tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        // Stored first so a later onVideoEnded sees the current state.
                        tubeFullScreen = b;

                        // After leaving fullscreen the layout changes, so the scroll to the bottom
                        // waits for the next global layout pass. The listener then removes itself
                        // so it fires only once.
                        if (!b) {
                            vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    vMainScroll.fullScroll(View.FOCUS_DOWN);
                                    // removeOnGlobalLayoutListener only exists from Jelly Bean on.
                                    // Older releases need the deprecated name.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        //noinspection deprecation
                                        vMainScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                            // Only close player if the returned from a request to go out of fullscreen mode,
                            // not a request to exit the activity
                            if (hidePlayerAfterReturnFromFullscreen) {
                                // hideYoutubePlayer clears tubePlayer, so the next start-button
                                // tap builds a fresh player.
                                hideYoutubePlayer();
                            }
                        }
                    }
                });
                tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String id) {

                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onVideoStarted() {
                        // Clears the request from a previous fullscreen ending, so leaving
                        // fullscreen during a new playback keeps the player.
                        hidePlayerAfterReturnFromFullscreen = false;
                    }

                    @Override
                    public void onVideoEnded() {
                        // When the link has no rel=0, the player stays after the video ends.
                        if (hideTubePlayerAtTheEnd) {
                            if (!tubeFullScreen) {
                                // if the video ended and it was NOT fullscreen, remove the player
                                hideYoutubePlayer();
                            } else {
                                // video ended and the player was fullscreen so exit fullscreen
                                tubePlayer.setFullscreen(false);
                                // Exiting fullscreen raises onFullscreen(false) later. This flag
                                // lets that callback hide the player. onVideoStarted clears it, so
                                // a replay is not hidden by a stale flag.
                                hidePlayerAfterReturnFromFullscreen = true;
                            }
                        }
                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {

                    }
                });
                // Sets the player's fullscreen control flags to the literal value 2 and clears any
                // others.
                tubePlayer.setFullscreenControlFlags(2);
                // Reads what the caller passed to instantiateYoutube, so it only runs after that
                // method has set mTubeLink and a start-button tap has created the player.
                String videoId = getYouTubeId(Uri.parse(mTubeLink));
                // getYouTubeId can return a last path segment that still has its query string,
                // e.g. "abc123?rel=0" from "youtu.be/abc123?rel=0"; the '?' marks where the id
                // ends.
                int parameterStart = videoId.indexOf('?');
                // The player is removed at the end only when the link carries "rel=0" after a '?',
                // matched case-insensitively. A link with "v=..." has its query consumed by
                // getQueryParameter, so it never sets this flag.
                hideTubePlayerAtTheEnd = parameterStart >= 0 && videoId.toLowerCase().contains("rel=0");
                // loadVideo gets the bare id: "abc123?rel=0" becomes "abc123".
                tubePlayer.loadVideo(parameterStart >= 0 ? videoId.substring(0, parameterStart) : videoId);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider,
                                            YouTubeInitializationResult result) {
            // If initialization fails, tubePlayer is still null, so the player fragment is removed
            // here and the preview with its start button is shown again for another try.
            fragmentManager.beginTransaction().remove(youTubePlayerFragmentSet).commit();
            ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reports the last state from onFullscreen or exitFullScreen.
     */
    public boolean getTubeFullScreen() {
        return tubeFullScreen;
    }

    /**
     * Leaves fullscreen and pauses the video.
     */
    public void exitFullScreen() {
        // Precondition: a player exists, since tubePlayer is used without a null check.
        tubePlayer.pause();
        tubePlayer.setFullscreen(false);
        // Set here too, so the state reads false before onFullscreen(false) arrives.
        tubeFullScreen = false;
    }

    /**
     * A "v" query parameter wins. Otherwise the text after the last '/' is used, and it may still
     * carry "?...".
     */
    private String getYouTubeId(Uri youTubeUrl) {
        // Example: a link whose query holds v=abc123 gives abc123 directly.
        String pathSegment = youTubeUrl.getQueryParameter("v");
        if (pathSegment == null) {
            String arr[] = youTubeUrl.toString().split("/");
            // With no '/' the whole link is returned. split drops trailing empty strings, so a
            // link ending in '/' returns the segment before that slash.
            pathSegment = arr[arr.length - 1];
        }
        return pathSegment;
    }

    public void hideYoutubePlayer() {

        // This does nothing until a player exists and the preview views have been set up by
        // instantiateYoutube.
        if (tubePlayer == null || youTubePlayerFragmentSet == null || youtubeStartButton == null || youtubePreview == null) {
            return;
        }

        // Undoes the start-button tap: the fragment goes and the preview with its button returns.
        fragmentManager.beginTransaction().remove(youTubePlayerFragmentSet).commit();
        ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
        youtubePreview.setVisibility(View.VISIBLE);
        // Clearing tubePlayer lets the start button create a new player fragment on the next tap.
        tubePlayer = null;
    }

    /**
     * Shows the video's preview with the start button in the screen's youtube layout (inflated
     * into view); the start button puts a player in the frame container.
     */
    public void instantiateYoutube(FragmentManager fragmentManager, View view, String query, int frameContainerId,
                                   int previewImageId, int startButtonId, int mainScrollId, int actionBarColor) {
        // These fields are stored before the empty-link check, so they are set even when it
        // throws.
        this.fragmentManager = fragmentManager;
        this.view = view;
        this.mainScrollId = mainScrollId;

        // Callers must check for an empty link first. setData only calls this when
        // isVisible(youtube) is true.
        if(TextUtils.isEmpty(query)) {
            throw new IllegalArgumentException("Youtube link can not be empty");
        }

        mTubeLink = query;

        // Parsed the same way as in onInitializationSuccess and cut at '?', so a link that ends in
        // ?rel=0 still names the right thumbnail.
        String tUri = getYouTubeId(Uri.parse(mTubeLink));
        int separatorIndex = tUri.indexOf('?');
        String youtubeId = separatorIndex >= 0 ? tUri.substring(0, separatorIndex) : tUri;
        youtubePreview = (ImageView) view.findViewById(previewImageId);
        // The thumbnail is fetched by video id from YouTube's image host and shows until a player
        // replaces it.
        ImageLoader.getInstance().displayImage(String.format("http://img.youtube.com/vi/%s/maxresdefault.jpg", youtubeId), youtubePreview);

        // getDimension returns pixels, truncated to int here.
        int margin = (int) view.getResources().getDimension(R.dimen.youtube_margin);
        // The player spans the window width minus a margin on each side. For example, a 1080 px
        // window with a 40 px margin gives a size of 1000.
        int size = (int) (ImageUtils.getXWindowSize(view.getContext()) - margin * 2);
        // player height as a fixed fraction of its width
        LinearLayout.LayoutParams fm = new LinearLayout.LayoutParams(
                size, (int) (0.5620689655172414 * size));
        // All four sides get the margin, which matches the two margins taken off size.
        fm.setMargins(margin, margin, margin, margin);
        ViewGroup frame = (ViewGroup) view.findViewById(frameContainerId);
        frame.setLayoutParams(fm);
        // The frame shows now and holds the preview until a player is added.
        frame.setVisibility(View.VISIBLE);

        GradientDrawable drawable = (GradientDrawable) view.findViewById(R.id.youtube_start_background).getBackground();
        // Tints the start button's background with the caller's action bar color; the background
        // must be a GradientDrawable for this cast.
        drawable.setColor(actionBarColor);

        // The button's parent is stretched over the frame and centered, and that parent is what is
        // hidden and shown along with the preview.
        youtubeStartButton = view.findViewById(startButtonId);
        ((View) youtubeStartButton.getParent()).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        youtubeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null player means one is already showing, so repeated taps do not stack
                // fragments.
                if (tubePlayer == null) {
                    ((View) youtubeStartButton.getParent()).setVisibility(View.GONE);
                    youtubePreview.setVisibility(View.GONE);

                    // initialize reports back through onInitializedListener, which loads the video
                    // once the player is ready.
                    youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
                    youTubePlayerFragmentSet.initialize(view.getContext().getString(R.string.api_key), onInitializedListener);
                    // replace puts the player into the frame container in place of any fragment
                    // already there.
                    fragmentManager.beginTransaction().replace(frameContainerId, youTubePlayerFragmentSet).commit();
                }
            }
        });
    }
}
