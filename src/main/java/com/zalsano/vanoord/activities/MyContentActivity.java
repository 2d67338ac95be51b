/*
 * Shows the collected items in one full-mode MyContentListFragment, limited to the event_id extra.
 * The title comes from the extra, or from module 71 when the extra is empty. The activity keeps a
 * reference to that fragment so that both the adapter's callback and every finished background
 * task can make it reload.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.MyContentCursorAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.MyContentListFragment;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * "My content" (module 71): the items the user collected (links and PDFs, e.g. through their QR
 * codes) in a MyContentListFragment. ActivityUnits refreshes them (GetMyContentTask) before it
 * opens this screen; an item is opened or removed from its row.
 */
public class MyContentActivity extends BaseActivity implements MyContentCursorAdapter.UpdateFragmentListener {

    private MyContentListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(71, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Looking the fragment up first reuses the one restored after recreation instead of adding
        // a second list. The field must be set on both paths, because updateFragments uses it
        // without a null check.
        fragment = (MyContentListFragment) getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        if (fragment == null) {
            // event_id is 0 when the extra is absent.
            fragment = new MyContentListFragment().setData(MyContentListFragment.Mode.FULL, getIntent().getIntExtra("event_id", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.top_content_container, fragment).commit();
        }
    }

    /**
     * After an item is removed, and when a PDF download ends (its row shows whether the file is on
     * the device).
     */
    @Override
    public void updateFragments() {
        fragment.update();
    }

    @Override
    public void onTaskCompleted(int taskId, boolean success, String fileLink) {
        // Every completed task reloads the list whatever its id or outcome, so a failed download
        // also redraws its row.
        super.onTaskCompleted(taskId, success, fileLink);
        updateFragments();
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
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
