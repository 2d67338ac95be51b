package com.zalsano.vanoord.activities;

import com.zalsano.vanoord.R;

/**
 * Screen for suggest-and-swipe, with its layout given by getContentViewId.
 */
public class SuggestAndSwipeActivity extends BaseActivity {

    /**
     * Intent extra keys; the current user id and a flag to open on matches.
     */
    public static final String ARG_CURRENT_USER_ID = "current_user_id";
    public static final String ARG_START_FROM_MATCHES = "show_matches";
    /**
     * Two pages: the suggest-and-swipe page at index 0 and matches at index 1.
     */
    private static final int N_FRAGMENTS = 2;
    private final int TAB_SUGGEST_AND_SWIPE = 0;
    private final int TAB_MATCHES = 1;

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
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
    public int getContentViewId() {
        return R.layout.layout_suggest_and_swipe;
    }

}
