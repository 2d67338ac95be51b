/*
 * Hosts the news lists in a ViewPager with synced tabs: All, Favorites, and a Filters page added
 * only when tags are visible. updateFragments refreshes the current page at once and marks the
 * other pages stale. A stale page refreshes when its tab is next selected. Action bar search text
 * goes only to the page that was showing when the search field opened; switching tabs collapses
 * the search. A diff update re-checks tag visibility, adds or removes the Filters page and tab as
 * needed, and then refreshes the pages.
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
import com.zalsano.vanoord.adapters.NewsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.NewsListFragment;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.SearchViewStyle;

import java.util.ArrayList;

/**This is root activity for managing news fragments by {@link com.zalsano.vanoord.fragments.NewsListFragment}*/
public class NewsActivity extends BaseActivity implements NewsCursorAdapter.UpdateFragmentListener {

    private ArrayList<BaseFragment> fragments;

    private NewsListFragment filterFragment;
    private ViewPager viewPager;
    private TabLayout tabs;
    private FragmentPageAdapter mFragmentPageAdapter;
    private boolean isTagsAvailable;
    private String title;

    /**
     * Page and tab positions; FILTERS exists only while isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private int currentSearchVisibility = -1;        //negative value to instant update views
    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Page showing when the search field became visible; search text reaches only this page.
     */
    private int currentFragmentForSearch = 0;

    /**
     * Sized for three pages even when the Filters page is absent, so any page index can be used.
     */
    private int countOfFragments = 3;  //full, fav, filters
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            this.title = TextUtils.isEmpty(title) ? LFUtils.getTitle(5, helper) : title;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);

        // Whether tags are visible decides if the Filters page and tab are created.
        isTagsAvailable = getHelper().getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false);
        // Starts with no pages pending an update.
        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<>();

        // Fragments are added in the same order as the tabs below, because tab positions index
        // both this list and isNeedUpdateFragments.
        fragments.add(new NewsListFragment().setMode(NewsListFragment.Mode.FULL));
        fragments.add(new NewsListFragment().setMode(NewsListFragment.Mode.FAVORITE));
        if (isTagsAvailable) {
            filterFragment = new NewsListFragment().setMode(NewsListFragment.Mode.FILTERS);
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
        LFUtils.prepareTabsView(this, tabs, 0);
        // Swiping a page selects its tab, and tabsListener moves the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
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
    public boolean isHidingActionBar() {
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);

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
                // Collapsing sends a null query to the page where search began; updateSearch
                // forwards it only while currentSearchVisibility is still VISIBLE.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Reacts only when the search frame's visibility changes; oldVisibility starts at -1, so
        // the first layout always counts. Opening records the current page, and closing hides the
        // progress bar.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Changes are forwarded while search is open or the text is non-empty; updateSearch
            // drops them unless the page matches the one where search began.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated or removed child is passed up as updated and the lists reload; the 10001 pair
        // reloads only when the favourite flag is true.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            setResultUpdated();
            updateFragments();
        } else if (requestCode == 10001 && resultCode == 10001) {
            //if favorite changed
            if (data.getBooleanExtra("favorite_is_changed", false)) {
                updateFragments();
            }

        }
    }

    /**
     * For example, on page 1 with three pages the flags become [true, false, true] and page 1
     * reloads at once.
     */
    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }


    /**
     * The cast requires every pager item to be a NewsListFragment.
     */
    private void updateFragment(int position) {
        ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    private void updateSearch(String newText, int position) {
        if (currentSearchVisibility == View.VISIBLE) {
            if (position == currentFragmentForSearch) {
                ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(newText);
            }
        }
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int currentTab = tab.getPosition();
            viewPager.setCurrentItem(currentTab);
            if (isTagsAvailable) {
                setSubTitle(currentTab == FILTERS ? filterFragment.getSubTitle() : null);
            }
            if (isNeedUpdateFragments[currentTab]) {
                isNeedUpdateFragments[currentTab] = false;
                updateFragment(currentTab);
            }
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            //do nothing
        }
    };

    /**
     * Sets every slot, including the Filters slot when that page does not exist.
     */
    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i=0; i< countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // When visibility has changed, a new Filters fragment and tab are appended at the end,
            // or the existing ones are removed.
            boolean newTagsVisible = helper.getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false);
            if (newTagsVisible != isTagsAvailable) {
                if (newTagsVisible) {
                    filterFragment = null;
                    filterFragment = new NewsListFragment().setMode(NewsListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    tabs.addTab(tabs.newTab().setText(R.string.filter));
                } else {
                    // The adapter is told about the removal before the last tab is removed, so the
                    // pager's page count has already dropped.
                    fragments.remove(filterFragment);
                    mFragmentPageAdapter.notifyDataSetChanged();
                    // the filter tab is always the last one
                    tabs.removeTab(tabs.getTabAt(tabs.getTabCount() - 1));
                }
                isTagsAvailable = newTagsVisible;
                // Wakes any thread waiting on the tabs object's monitor once the tab set has
                // changed.
                synchronized (tabs) {
                    tabs.notifyAll();
                }
                mFragmentPageAdapter.notifyDataSetChanged();
            }
        }finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Runs whether or not the tabs changed, so the current page reloads and the other pages
        // are marked stale.
        updateFragments();



    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
