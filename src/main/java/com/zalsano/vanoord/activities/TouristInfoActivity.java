package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.adapters.TouristCursorAdapter;
import com.zalsano.vanoord.adapters.TouristExpandableAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.TouristListFragment;
import com.zalsano.vanoord.fragments.TouristMapFragment;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.utils.LFUtils;

import java.util.ArrayList;

/**
 * The tourist info module (action type 15): the points of interest by category and on a map, as
 * two tabs. A details screen that asks for the map ("show_map" with the item's "id", as its result
 * or as extras when it came from another module) opens the map tab on that item.
 * The list's adapters (one category or grouped by category) need this host as their listener: a
 * favorite toggled in a row reloads the list.
 */
public class TouristInfoActivity extends BaseActivity implements TouristCursorAdapter.UpdateFragmentListener,
        TouristExpandableAdapter.UpdateFragmentListener {

    private static final int LIST = 0;
    private static final int MAP = 1;

    private ViewPager viewPager;
    private TabLayout tabs;
    private TouristListFragment listFragment;
    private TouristMapFragment mapFragment;

    private UpdateInterface updateSubTitle = new UpdateInterface() {
        @Override
        public void update() {
            updateSubTitle(viewPager.getCurrentItem());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("title");
        // held for the screen's lifetime: the lists' cursors are read after their loaders
        // have released their own helpers
        SQLiteDataHelper helper = getHelper();
        setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(15, helper) : title);

        listFragment = new TouristListFragment().setMode(TouristListFragment.Mode.FULL, updateSubTitle);
        mapFragment = new TouristMapFragment().setData(updateSubTitle);
        ArrayList<BaseFragment> fragments = new ArrayList<>(2);
        fragments.add(listFragment);
        fragments.add(mapFragment);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_list));
        tabs.addTab(tabs.newTab().setText(R.string.tab_map));
        LFUtils.prepareTabsView(this, tabs, 0);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                updateSubTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (getIntent().getBooleanExtra("show_map", false)) {
            showOnMap(getIntent().getIntExtra("id", -1));
        }
    }

    private void showOnMap(int touristId) {
        viewPager.setCurrentItem(MAP);
        tabs.getTabAt(MAP).select();
        mapFragment.focusOnTourist(touristId);
    }

    private void updateSubTitle(int position) {
        setSubTitle(position == LIST ? listFragment.getSubTitle() : mapFragment.getSubTitle());
    }

    /**
     * TouristInfoDetailsActivity answers with "show_map" (its address was tapped) and
     * "favorite_is_changed"; updated / removed results reload the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (data.getBooleanExtra("favorite_is_changed", false)) {
            listFragment.update();
        }
        if (data.getBooleanExtra("show_map", false)) {
            showOnMap(data.getIntExtra("id", -1));
        }
    }

    @Override
    public void updateFragments() {
        listFragment.update();
    }

    @Override
    public void updateExpandableFragments() {
        listFragment.update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        listFragment.update();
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
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
