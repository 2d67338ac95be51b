/*
 * Hosts SelectLocationFragment and serves as its selection listener. The fragment reports a picked
 * location id, and the activity returns it to its caller and closes.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.SelectLocationFragment;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * Lets the user pick one of an item's locations ("location_ids" extra, shown by
 * SelectLocationFragment). The chosen id goes back as "selected_location_id" with RESULT_OK.
 */
public class SelectLocationActivity extends BaseActivity implements SelectLocationFragment.LocationSelectionListener {

    /**
     * Request code that callers can pass to startActivityForResult to recognise this screen's
     * result.
     */
    public static final int REQUEST_SELECT_LOCATION = 1854;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing or empty "title" extra falls back to the module 3 title.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(3, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The fragment is placed only on first creation, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, new SelectLocationFragment()).commit();
        }
    }

    @Override
    public void onLocationSelected(int id) {
        // RESULT_OK is returned only after a selection. Leaving any other way skips this call.
        setResult(RESULT_OK, new Intent().putExtra("selected_location_id", id));
        finish();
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
