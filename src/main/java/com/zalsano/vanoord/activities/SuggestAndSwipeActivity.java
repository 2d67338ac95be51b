/*
 * Hosts a two-page pager, with suggestions at position 0 and matches at position 1, kept in step
 * with a two-tab strip by the standard pager and tab listeners. The user id from the intent is
 * passed to both fragments. Each time the matches page is selected, it is reloaded and its matches
 * are marked read in the database. An intent flag can open the screen on the matches page.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.MatchedUsersListFragment;
import com.zalsano.vanoord.fragments.SuggestAndSwipeFragment;
import com.zalsano.vanoord.utils.LFUtils;

import java.util.ArrayList;

/**
 * Screen for suggest-and-swipe, with its layout given by getContentViewId: the suggestion cards
 * and the matched users, as two tabs over a pager.
 */
public class SuggestAndSwipeActivity extends BaseActivity {

    /**
     * Intent extra keys; a missing user id defaults to -1 in onCreate, and a missing start flag
     * means starting on the suggestions page.
     */
    public static final String ARG_CURRENT_USER_ID = "current_user_id";
    public static final String ARG_START_FROM_MATCHES = "show_matches";
    private static final int N_FRAGMENTS = 2;
    /**
     * Page and tab positions, which follow the order fragments and tabs are added in onCreate.
     */
    private final int TAB_SUGGEST_AND_SWIPE = 0;
    private final int TAB_MATCHES = 1;

    private ViewPager pager;
    private MatchedUsersListFragment matchesFragment;
    private int currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = getIntent().getIntExtra(ARG_CURRENT_USER_ID, -1);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        // The helper is released in finally even if the title lookup throws; a non-empty title
        // extra overrides the stored title.
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(55, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Kept in a field so showMatches can reload this same instance later.
        matchesFragment = MatchedUsersListFragment.newInstance(currentUserId);
        ArrayList<BaseFragment> fragments = new ArrayList<>(N_FRAGMENTS);
        fragments.add(SuggestAndSwipeFragment.newInstance(currentUserId));
        fragments.add(matchesFragment);

        pager = (ViewPager) findViewById(R.id.suggest_pager);
        pager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        TabLayout tabs = (TabLayout) findViewById(R.id.suggest_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.suggest_tab_suggestions));
        tabs.addTab(tabs.newTab().setText(R.string.suggest_tab_matches));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        // Every arrival on the matches page, by swipe or by tab tap, reloads the matches and marks
        // them read.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == TAB_MATCHES) {
                    showMatches();
                }
            }
        });

        // Done last, after all listeners are attached, so the jump to the matches page goes
        // through the same listeners as a user's choice.
        if (getIntent().getBooleanExtra(ARG_START_FROM_MATCHES, false)) {
            pager.setCurrentItem(TAB_MATCHES);
        }
    }

    /**
     * Reloads the matches (the choices made meanwhile may have made new ones) and marks them seen.
     */
    private void showMatches() {
        matchesFragment.update();
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            helper.readAllMatches(currentUserId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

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
