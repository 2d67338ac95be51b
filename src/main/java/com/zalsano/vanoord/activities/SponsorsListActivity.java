/*
 * Shows the sponsor list as a tabbed pager. Page 0 is always a full-mode SponsorsListFragment, and
 * a filter-mode page is added only when the tags query reports tags visible. Picking a tab moves
 * the pager and sets the subtitle. The action-bar SearchView sends its text only to the page that
 * was current when its edit frame became visible; a layout listener keeps currentSearchVisibility
 * and currentFragmentForSearch up to date for that check. When a launched screen returns an
 * updated or removed result, onPerformDiffUpdatedResult reruns the tags query, adds or removes the
 * filter tab to match, and reloads the current page.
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
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.SponsorsListFragment;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.SearchViewStyle;

import java.util.ArrayList;

public class SponsorsListActivity extends BaseActivity {

    private String title;
    private ArrayList<BaseFragment> fragments;
    private ViewPager viewPager;
    private TabLayout tabs;
    private SponsorsListFragment filterFragment;
    private FragmentPageAdapter mFragmentPageAdapter;
    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Pager positions: the full list is page 0 and the filter list, when present, is page 1,
     * matching the order fragments and tabs are added in onCreate.
     */
    private final int FULL = 0;
    private final int FILTERS = 1;
    /**
     * Last result of the tags-visibility query; it decides whether the filter page and tab exist
     * and whether tab changes touch the subtitle.
     */
    private boolean isTagsAvailable;
    /**
     * Visibility of the SearchView edit frame as last seen by the layout listener; it stays -1
     * until that listener first runs, so search text is not forwarded before then.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page that was current when the search field last became visible; updateSearch only filters
     * this page.
     */
    private int currentFragmentForSearch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String titleTemp = getIntent().getStringExtra("title");
        final SQLiteDataHelper helper = getHelperInternal(this);
        // The helper is released in finally even if a query throws; a non-empty title extra takes
        // priority over the stored module title.
        try {
            // 6 is the sponsors module, 0 means no reference id
            title = TextUtils.isEmpty(titleTemp) ? LFUtils.getTitle(6, helper) : titleTemp;
            setTitle(title);
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        fragments = new ArrayList<BaseFragment>();
        //add SponsorsList fragment
        fragments.add(new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FULL));
        // Fragments and tabs are added in the same order, so a tab's position is also its pager
        // position.
        if (isTagsAvailable) {
            filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }

        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }

        LFUtils.prepareTabsView(this, tabs, 0);
        // Links both ways: a page swipe selects the matching tab, and tabsListener moves the pager
        // when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);

        (((View) tabs.getParent())).setVisibility(tabs.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            final int pos = tab.getPosition();
            viewPager.setCurrentItem(pos);

            // Skipped when there is no filter page, because filterFragment is only created
            // together with it; on other pages the subtitle is cleared with null.
            if (isTagsAvailable) {
                setSubTitle(pos == FILTERS ? filterFragment.getSubTitle() : null);
            }
            // Changing tabs during a search collapses it, and the collapse listener then clears
            // the search on the page where it started.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sponsors_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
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
                // Null text clears the filter on the page that owned the search; updateSearch
                // still applies its visibility and page checks.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener memory of the last visibility, so the work below runs only when
            // visibility changes, not on every layout pass.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        // Opening the search pins the page that is current at that moment as the
                        // search target.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results reporting an update or a removal trigger the refresh; any other result
        // leaves the screen as it is.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            //refresh view pager and tags (checking tags for visibility)
            onPerformDiffUpdatedResult();
            return;
        }
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is forwarded while the field is visible or whenever it is non-empty;
            // updateSearch checks visibility again along with the page.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    private void updateSearch(String newText, int fragmentPosition) {
        // Example: the search is opened on page 0, then the user swipes to page 1 and types;
        // fragmentPosition 1 differs from currentFragmentForSearch 0, so no list is filtered.
        if (currentSearchVisibility == View.VISIBLE && fragmentPosition == currentFragmentForSearch) {
            final FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
            // The cast holds because every page this activity puts in the adapter is a
            // SponsorsListFragment.
            final SponsorsListFragment fragment = (SponsorsListFragment) adapter.getItem(fragmentPosition);
            fragment.updateSearch(newText);
        }
    }

    private void updateFragment(int position) {
        final FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
        final SponsorsListFragment fragment = (SponsorsListFragment) adapter.getItem(position);
        fragment.update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        boolean tagsIsVisible;
        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            tagsIsVisible = helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false);
            // Pages change only when the fresh flag differs from the stored one; for example,
            // false then true appends a filter fragment and tab at position 1.
            if (tagsIsVisible != isTagsAvailable) {
                if (tagsIsVisible) {
                    //add tab
                    filterFragment = null;
                    filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    tabs.addTab(tabs.newTab().setText(R.string.filter));
                } else {
                    //remove tab
                    fragments.remove(filterFragment);
                    mFragmentPageAdapter.notifyDataSetChanged();
                    tabs.removeTab(tabs.getTabAt(tabs.getChildCount()));
                }
                // The stored flag is updated so the tab listener's subtitle check follows the new
                // page set.
                isTagsAvailable = tagsIsVisible;

                synchronized (tabs) {
                    tabs.notifyAll();
                }

                // The adapter is notified after the fragment list changes, so the pager picks up
                // the added or removed page.
                mFragmentPageAdapter.notifyDataSetChanged();
                (((View) tabs.getParent())).setVisibility(tabs.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Runs even when tag visibility did not change, so the visible list always reloads after a
        // returned result.
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

}
