/*
 * Shows suggested users one card at a time and records a like or dislike for each. load runs
 * FetchMMUserRatingsTask to replace suggestions and resets current to 0, and showCard renders the
 * entry at current. choose writes the status to the database, commits it, starts the upload
 * service and advances current, calling load again once the list is used up. loadTask also serves
 * as a guard so only one fetch runs at a time, and it is cancelled when the view goes away. The
 * card's touch listener turns a horizontal drag into the same choose call the buttons make.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.service.UploadSuggestAndSwipeService;
import com.zalsano.vanoord.tasks.FetchMMUserRatingsTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Suggest and swipe: the suggested users one card at a time. Swiping the card right or tapping
 * like marks the user liked, left or dislike marks it disliked. Each choice is committed at once
 * and uploaded by UploadSuggestAndSwipeService; the server makes a match of two likes.
 */
public class SuggestAndSwipeFragment extends BaseFragment {

    /**
     * Bundle key written only by newInstance and read in onCreate, so the fragment must be created
     * through newInstance or getArguments is null there.
     */
    private static final String ARG_USER_ID = "user_id";
    /** Cards asked for at a time. */
    private static final int MAX_SUGGESTIONS = 20;

    private int userId;
    /**
     * Starts empty so showCard and choose can compare current with size before the first load
     * finishes.
     */
    private List<MMUserRatingsModel> suggestions = new ArrayList<>();
    /**
     * Index of the shown card. A value equal to or beyond suggestions.size() means no card is
     * left.
     */
    private int current;
    /**
     * Non-null while a fetch is running, and load returns early in that case.
     */
    private FetchMMUserRatingsTask loadTask;
    private boolean scoreEnabled;
    private String scorePattern;

    private View card;
    private ImageView image;
    private TextView name;
    private TextView subTitle;
    private TextView score;
    private View noData;
    private View progress;
    /**
     * Raw X of the touch that started the drag; every translation is measured from it.
     */
    private float downX;

    public static SuggestAndSwipeFragment newInstance(int userId) {
        SuggestAndSwipeFragment fragment = new SuggestAndSwipeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getInt(ARG_USER_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suggest_and_swipe_card, container, false);
        card = view.findViewById(R.id.suggest_card);
        image = (ImageView) view.findViewById(R.id.image);
        name = (TextView) view.findViewById(R.id.title);
        subTitle = (TextView) view.findViewById(R.id.sub_title);
        score = (TextView) view.findViewById(R.id.score);
        noData = view.findViewById(R.id.no_data);
        progress = view.findViewById(R.id.progress);
        view.findViewById(R.id.suggest_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(MMUserRatingsModel.LikeDislikeStatus.LIKED);
            }
        });
        view.findViewById(R.id.suggest_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            }
        });
        // Only the card takes swipes; the like and dislike buttons call choose directly.
        card.setOnTouchListener(swipeListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here, then showCard formats every rating with it.
        scorePattern = getString(R.string.invite_score);
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // Whether the score line shows is read from config once per activity creation.
            scoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The first fetch starts only after the score settings are read, so the first card is
        // formatted with them.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late result from touching views that no longer exist. Clearing
        // loadTask lets a later load start again.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Loads the next cards: the server's ratings first, then the suggestions not yet committed.
     */
    private void load() {
        if (loadTask != null) {
            return;
        }
        // While loading, only the progress view is visible.
        progress.setVisibility(View.VISIBLE);
        card.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        loadTask = new FetchMMUserRatingsTask(getActivity(), MAX_SUGGESTIONS, false, true) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                // Cleared before the view check, so a result arriving after the view was destroyed
                // does not block the next load.
                loadTask = null;
                if (getView() == null) {
                    return;
                }
                // The list is replaced, not appended to, and current restarts at 0 to match.
                suggestions = (List<MMUserRatingsModel>) result.get(RESULT_SUGGESTIONS);
                current = 0;
                progress.setVisibility(View.GONE);
                showCard();
            }

            @Override
            protected void onCancelled(Map<String, Object> result) {
                super.onCancelled(result);
                // Clearing it here too lets a later load start after a cancel.
                loadTask = null;
            }
        };
        loadTask.safeExecute();
    }

    private void showCard() {
        // An index past the end, or an entry with no other user, shows the no-data view instead of
        // a card.
        MMUserModel user = current < suggestions.size() ? suggestions.get(current).getOtherUserId() : null;
        if (user == null) {
            card.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            return;
        }
        noData.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);
        // Resets any offset left on the card from a drag.
        card.setTranslationX(0);
        // Clears the previous user's picture so it is not shown while the new one loads.
        image.setImageBitmap(null);
        AsyncImageLoader.displayImage(image, user.getImageId());
        name.setText(user.getCurrentName(true));
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(user.getPosition())) {
            text.append(user.getPosition());
        }
        if (!TextUtils.isEmpty(user.getCompany())) {
            // Example: position P and company C give "P, C", and a company alone gives "C" with no
            // leading comma.
            text.append(text.length() != 0 ? ", " : "").append(user.getCompany());
        }
        subTitle.setText(text);
        // The rating is formatted even when scoreEnabled hides the view.
        score.setText(String.format(scorePattern, suggestions.get(current).getRating()));
        score.setVisibility(scoreEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the choice on the shown card, commits and uploads it, and turns to the next card; after
     * the last one the next cards are loaded.
     */
    private void choose(MMUserRatingsModel.LikeDislikeStatus status) {
        // Ignores taps and swipes once no card is shown, such as after the last card or before the
        // first load.
        if (current >= suggestions.size()) {
            return;
        }
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // The status for this pair is written first. commitAndUpload then commits every
            // prepared suggestion for userId, not only this one.
            helper.getPreparedQueries().updateLikeStatusForSuggestion(userId,
                    suggestions.get(current).getOtherUserId().getId(), status);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        commitAndUpload();
        // current advances only after the write, so the index used above is the card that was on
        // screen.
        current++;
        if (current < suggestions.size()) {
            showCard();
        } else {
            // A used-up list triggers a new fetch that replaces it; load does nothing if a fetch
            // is already running.
            load();
        }
    }

    private void commitAndUpload() {
        // When detached, nothing is committed and no service starts, since both need the activity.
        if (getActivity() == null) {
            return;
        }
        int committed;
        SQLiteDataHelper helper = getHelperInternal();
        try {
            committed = helper.getPreparedQueries().commitAllPreparedSuggestion(userId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The upload service is started only when at least one row was committed, with
        // START_SOURCE_MANUAL as its start source.
        if (committed > 0) {
            getActivity().startService(new Intent(getActivity(), UploadSuggestAndSwipeService.class)
                    .putExtra(UploadSuggestAndSwipeService.ARG_START_SOURCE, UploadSuggestAndSwipeService.START_SOURCE_MANUAL));
        }
    }

    /**
     * A drag of a third of the card's width to the right likes the user, to the left dislikes it;
     * a shorter drag puts the card back.
     */
    private View.OnTouchListener swipeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // getRawX is in screen coordinates, so the card's own translation does not
                    // move the reference point during the drag.
                    downX = event.getRawX();
                    // Returning true claims the gesture so the MOVE and UP events reach this
                    // listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The card follows the finger by the distance moved since the touch began.
                    v.setTranslationX(event.getRawX() - downX);
                    return true;
                case MotionEvent.ACTION_UP:
                    float dx = event.getRawX() - downX;
                    // The card snaps back before choose, which then shows the next card or the
                    // no-data view.
                    v.setTranslationX(0);
                    // Example: on a 900 px wide card the threshold is 300, so a drag of 350 likes,
                    // one of -320 dislikes, and one of 200 only snaps back.
                    if (dx > v.getWidth() / 3f) {
                        choose(MMUserRatingsModel.LikeDislikeStatus.LIKED);
                    } else if (dx < -v.getWidth() / 3f) {
                        choose(MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture resets the card and never makes a choice.
                    v.setTranslationX(0);
                    return true;
                default:
                    return false;
            }
        }
    };
}
