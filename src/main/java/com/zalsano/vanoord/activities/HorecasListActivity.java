/*
 * Shows the horecas module as one full-mode list fragment in a plain frame layout. The title comes
 * from the "title" extra, or from the module 30 title in the database when that extra is empty.
 * The activity keeps no list state of its own. It passes two kinds of events to whatever fragment
 * sits in the container: the search text typed in the action bar, and a redraw when a details
 * screen reports that an item was updated or removed.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.HorecasListFragment;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * The horecas module (action type 30): hosts a HorecasListFragment with the horecas by category.
 */
public class HorecasListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("title");
        // held for the screen's lifetime: the lists' cursors are read after their loaders
        // have released their own helpers
        SQLiteDataHelper helper = getHelper();
        setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(30, helper) : title);
        // Only on a fresh start; after recreation the fragment manager has already restored the
        // list into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container,
                    new HorecasListFragment().setMode(HorecasListFragment.Mode.FULL)).commit();
        }
    }

    /**
     * The list starts the details screens from this activity (request 10001), so their results
     * arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that carries neither flag leaves the list untouched.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        // The instanceof check is also false when the lookup returns null, so nothing is called
        // before a fragment is attached.
        if (fragment instanceof HorecasListFragment) {
            ((HorecasListFragment) fragment).update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addSearchAction(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSearchTextChanged(String text) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        // Each change of the search text is passed straight on, and the fragment does the
        // filtering.
        if (fragment instanceof HorecasListFragment) {
            ((HorecasListFragment) fragment).updateSearch(text);
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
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
