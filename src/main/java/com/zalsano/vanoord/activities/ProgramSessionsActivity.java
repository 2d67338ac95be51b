/*
 * Hosts ScheduleSessionsFragment in the top content container under a title taken from the intent
 * or from module 1. The fragment is added only on first creation. Results saying data was updated
 * or removed trigger the base class's diff-update handling.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ScheduleSessionsFragment;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * The programs that have sessions, by day (ScheduleSessionsFragment); a program opens its
 * details, which list its sessions.
 */
public class ProgramSessionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing or empty "title" extra falls back to the module 1 title.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(1, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.top_content_container, new ScheduleSessionsFragment())
                                       .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that report updated or removed data start a refresh; all other results are
        // ignored.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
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
