/*
 * Shows a notification described by intent extras for mode, title, message, url and content page
 * id, on a screen without an action bar. With "show_dialog" set it builds a NotificationDialog,
 * and otherwise it calls NotificationDialog.showInfo. Cancelling the dialog closes the activity
 * through onBackPressed.
 */
package com.zalsano.vanoord.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.widgets.dialogs.NotificationDialog;

public class NotificationActivity extends BaseActivity {

    public static final String ARG_SHOW_DIALOG = "show_dialog";

    /**
     * Cancelling the dialog closes the activity as if back were pressed.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            onBackPressed();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing numeric extras default to -1.
        final boolean showDialog = getIntent().getBooleanExtra(ARG_SHOW_DIALOG, false);
        int mode = getIntent().getIntExtra("mode", -1);
        int contentPageId = getIntent().getIntExtra("contentPageId", -1);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        String linkUrl = getIntent().getStringExtra("url");

        if (showDialog) {
            new NotificationDialog(this, mode, title, message, linkUrl, contentPageId, cancelListener);
        } else {
            NotificationDialog.showInfo(this, mode, title, linkUrl, contentPageId, cancelListener);
            // Outside image mode the activity closes right after showInfo, while image mode keeps
            // it open until the dialog is cancelled.
            if (mode != NotificationDialog.MODE_IMAGE) {
                onBackPressed();
            }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

}
