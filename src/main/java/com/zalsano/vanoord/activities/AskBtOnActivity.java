/*
 * Shows a dialog on creation asking the user to turn Bluetooth on, and each of its outcomes closes
 * the activity. Only the positive button switches Bluetooth on through ViewUtils and sets
 * RESULT_OK, so a caller that started this activity for a result can tell consent apart from every
 * other exit, which leaves Android's default canceled result. The negative button also writes a
 * boolean to Settings. The activity's own layout is a bare frame with no action bar, so the dialog
 * is all the user sees.
 */
package com.zalsano.vanoord.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.utils.ViewUtils;

public class AskBtOnActivity extends BaseActivity {
    private final static int REQUEST_ENABLE_BT = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Being cancelable lets the back key dismiss the dialog, which ends in the cancel listener
        // below rather than in any button handler.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_turn_on_bluetooth_message))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dialog_turn_on_bluetooth_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is Settings.KEY_USER_NOT_DENIED_ASK_BLUETOOTH_ON_LOCATION, so false
                        // records the refusal.
                        Settings.get().putBoolean("user_denied_ask_turn_on_bluetooth", false);
                        finish();

                    }
                })
                .setPositiveButton(getString(R.string.dialog_turn_on_bluetooth_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtils.setBluetoothStatus(true);
                        // RESULT_OK is set only on this path, after the Bluetooth switch has been
                        // requested.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNeutralButton(getString(R.string.dialog_not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Not now" closes the activity without storing anything, unlike the
                        // negative button.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without this finish, cancelling the dialog would leave an empty activity
                        // on screen.
                        finish();
                    }
                })
                .create().show();

    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

}
