/*
 * Shows the speakers of the whole app or of one event as pages in a tabbed pager: all speakers,
 * favourites, and a filter page only when tags are visible. onCreate reads the title and event id
 * from the intent, queries the database once, and builds the fragment list and the tabs in the
 * same order, so a tab position is also a page index. Selecting a tab moves the pager and
 * refreshes a page only if updateFragments marked it stale. Search queries go only to the page
 * that was current when the search field opened. After a diff update, a background task checks the
 * event and tag visibility again, then adds or removes the filter page, or leaves for another
 * module when the event is gone.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.adapters.SpeakersCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.SpeakersListFragment;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

/**
 * Class for showing speakers list.
 *
 */
public class SpeakersActivity extends BaseActivity implements SpeakersCursorAdapter.UpdateFragmentListener {
    /**
     * The same list is handed to FragmentPageAdapter, so adding or removing a fragment here and
     * then calling notifyDataSetChanged changes the pages shown.
     */
    private ArrayList<BaseFragment> fragments;
    private FragmentPageAdapter mFragmentPageAdapter;
    private ViewPager viewPager;

    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Page indices; only FILTERS is compared, against a tab position, because the filter page is
     * appended third when tags are available.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    /**
     * Holds -1 until the first layout pass of the search edit frame; after that it holds a View
     * visibility constant.
     */
    private int currentSearchVisibility = -1;
    /**
     * The page the search is attached to, captured when the edit frame becomes visible;
     * updateSearch ignores queries for any other page.
     */
    private int currentFragmentForSearch = 0;

    private int countOfFragments = 3;
    /**
     * One stale flag per possible page, sized for three even when the filter page is absent.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private int eventId;
    private SpeakersListFragment filterFragment;
    private TabLayout tabs;
    private boolean isTagsAvailable;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleExtra = getIntent().getStringExtra("title");
        // Zero means no event; every later call derives its event flag from eventId != 0.
        eventId = getIntent().getIntExtra("event_id", 0);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The title from the database is used only when the extra is null or empty.
            title = TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(4, helper) : titleExtra;
            setTitle(title);
            // This decides whether the third page and its tab are created below.
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(4, eventId, eventId != 0, Global.currentLanguage, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<>();
        // Pages are added in tab order: full list at 0, favourites at 1, filters at 2.
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FULL, eventId, eventId != 0));
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FAVORITES, eventId, eventId != 0));
        if (isTagsAvailable) {
            filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId, eventId != 0);
            fragments.add(filterFragment);
        }

        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);
        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }
        LFUtils.prepareTabsView(this, tabs, eventId);

        // Swipes select the matching tab here, and tab selection moves the pager through
        // tabsListener, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speakers_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView).setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Passing null lets the attached page drop its query, but it reaches the page only
                // while currentSearchVisibility is still VISIBLE.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Global layout fires on every layout pass; comparing with the last seen visibility
            // acts only on real changes.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        // Pins the search to the page shown when the field opened.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        // Closing the search field hides any progress bar the search left showing.
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results flagged as updated or removed start the same background recheck a diff update
        // does.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        // A result with request and result code 10001 and the favourite flag set means a favourite
        // changed, so every page must be refreshed.
        if (requestCode == 10001 && resultCode == 10001) {
            if (data.getBooleanExtra("favorite_is_changed", false)) {
                updateFragments();
            }
        }
    }

    /**
     * The cast assumes every page in the adapter is a SpeakersListFragment, which holds for each
     * page built in this class.
     */
    private void updateFragment(int pageNumber) {
        ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(pageNumber)).update();
    }

    /**
     * Queries are dropped unless the field is visible and the page is the one pinned when it
     * opened.
     */
    private void updateSearch(String query, int pageNumber) {
        if (currentSearchVisibility == View.VISIBLE && pageNumber == currentFragmentForSearch) {
            ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(pageNumber)).updateSearch(query);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeed;
        }
    }

    @Override
    public void updateFragments() {
        // Marks every page stale, then clears and refreshes only the current one; for example on
        // page 1 the flags become true, false, true, and pages 0 and 2 refresh when their tabs are
        // next selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The flag is set here in the background and checked in onPostExecute before any
                // change is applied.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(SpeakersActivity.this, SQLiteDataHelper.class);
                try {
                    // Null is the signal that the event has vanished; otherwise the result is the
                    // current tag visibility.
                    if (eventId != 0 && !helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    } else {
                        return helper.getPreparedQueries().tagsIsVisible(4, eventId, eventId != 0, Global.currentLanguage, false);
                    }
                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // With the event gone, the screen leaves for module action 27 with the
                    // clear-top flag.
                    if (result == null) {
                        Bundle b = new Bundle();
                        b.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, SpeakersActivity.this, "", b);
                    } else if (result != isTagsAvailable) {
                        if (result) {
                            filterFragment = null;
                            // The new filter page is appended, so it lands at index 2, matching
                            // the tab added after it.
                            filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId, eventId != 0);
                            fragments.add(filterFragment);
                            tabs.addTab(tabs.newTab().setText(R.string.filter));
                        } else {
                            // Removal is by reference, so it removes exactly the filter page
                            // stored in filterFragment.
                            fragments.remove(filterFragment);
                            mFragmentPageAdapter.notifyDataSetChanged();
                            // the filter tab is always the last one
                            tabs.removeTab(tabs.getTabAt(tabs.getTabCount() - 1));

                        }
                        isTagsAvailable = result;
                        // Wakes any thread waiting on the tabs object once the page set has
                        // changed.
                        synchronized (tabs) {
                            tabs.notifyAll();
                        }
                        mFragmentPageAdapter.notifyDataSetChanged();
                    }
                    // The current page is refreshed and the others marked stale whether or not the
                    // filter page changed.
                    updateFragments();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text changes are passed on while the field is visible, or whenever the text is not
            // empty.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            if (isTagsAvailable) {
                // The subtitle is managed only when a filter page exists: page 2 shows the filter
                // page's subtitle and any other page clears it.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }
            // Lazy refresh: a page marked stale by updateFragments updates once, on its first
            // selection afterwards.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            if (currentSearchVisibility == View.VISIBLE) {
                // Switching tabs closes the search, and the collapse listener then clears the
                // query on the page it was pinned to.
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
}
