/*
 * Checks three password fields locally, then sends the old and new password with the self user's
 * id to the update-password URL through ChangePasswordTask. Only the first failing check marks its
 * field, so the user fixes one error at a time. The URL and user id are read from the database,
 * and the helper is released before the request starts. The helper is taken again only in the
 * success callback, to store the new password.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.ChangePasswordTask;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

/**
 * Changes the networking account's password: the old one, the new one and the new one again. The
 * server checks the old password; on success the stored password is replaced and the screen closes.
 */
public class NetworkingChangePasswordActivity extends BaseActivity {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.networking_change_password) : title);

        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        repeatPassword = (EditText) findViewById(R.id.repeat_password);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String oldValue = oldPassword.getText().toString();
        // Final because the task's callback stores it after a successful change.
        final String newValue = newPassword.getText().toString();
        if (TextUtils.isEmpty(oldValue)) {
            oldPassword.setError(getString(R.string.field_required));
            return;
        }
        if (TextUtils.isEmpty(newValue)) {
            newPassword.setError(getString(R.string.field_required));
            return;
        }
        // Compared exactly as typed with no trimming, so "abc" and "abc " count as a mismatch.
        if (!newValue.equals(repeatPassword.getText().toString())) {
            repeatPassword.setError(getString(R.string.change_password_mismatch));
            return;
        }
        // Checked after the fields, so input errors still show while offline.
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }

        // Both values are read while the helper is held and handed to the task as plain arguments.
        String url;
        int userId;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            url = ApiUrls.get(helper, ApiUrls.MB_USER_UPDATE_PASSWORD);
            userId = NetworkingUtils.ensureSelfUserExist(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        new ChangePasswordTask(this, url, oldValue, newValue, userId) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // A refused change has shown the server's error; the form stays for another try.
                if (result.getStatus() == RequestResult.Status.OK) {
                    SQLiteDataHelper helper = getHelperInternal(NetworkingChangePasswordActivity.this);
                    try {
                        // Replaces the stored password with the new one so it matches what the
                        // server now accepts.
                        LocalConfigUnits.saveToConfig(helper, "mbUserPassword", newValue);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    // RESULT_OK tells the caller the change went through; leaving by back keeps
                    // Android's default cancelled result.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_change_password;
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
