package com.zalsano.vanoord.activities;

import android.os.Bundle;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.widgets.dialogs.SelectTagsDialog;

/**
 * Full-screen tag choice for the module of extra "action_type" (and event "event_id"): the
 * SelectTagsDialog, which saves each choice in the database. The screen closes with the dialog;
 * the caller reads the saved tags itself.
 */
public class SelectTagsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SelectTagsDialog(this, R.style.SelectTagsDialog, getIntent().getIntExtra("action_type", 0),
                             new SelectTagsDialog.SelectListener() {
                                 @Override
                                 public void selected() {
                                     setResult(RESULT_OK);
                                     finish();
                                 }

                                 @Override
                                 public void cancel() {
                                     finish();
                                 }
                             }, getIntent().getIntExtra("event_id", 0), true);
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
