/*
 * Shows the FAQ list as a single full-mode FaqListFragment inside a ViewPager with its titles
 * strip hidden. Adapter callbacks for refreshing or restoring scroll position are passed straight
 * to that fragment, and a data update triggers the same refresh.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FaqExpandableListAdapter;
import com.zalsano.vanoord.adapters.FaqListAdapter;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.FaqListFragment;
import com.zalsano.vanoord.utils.LFUtils;

import java.util.ArrayList;

public class FaqActivity extends BaseActivity implements FaqExpandableListAdapter.UpdateFragmentListener,
        FaqListAdapter.UpdateFragmentListener {
    private FaqListFragment fullFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager holds exactly one page, the full list.
        ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>(1);
        final String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Uses the "title" extra when present, otherwise a title loaded from the database; the
            // helper is released in finally even on failure.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(36, helper) : title);
            helper.closeAllSections();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        fullFragment = new FaqListFragment().setMode(FaqListFragment.Mode.FULL);
        fragments.add(fullFragment);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        // With only one page, the titles strip is hidden.
        this.findViewById(R.id.titles).setVisibility(View.GONE);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateFragments() {
        fullFragment.update();
    }

    @Override
    public void updateCurrentScrollPosition() {
        fullFragment.updateCurrentScrollPosition();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // After the base update handling, the list fragment reloads its content.
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }
}
