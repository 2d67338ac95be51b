/*
 * Covers the networking account flows, with a fresh backend for each test. The first test turns on
 * the login page at startup and goes from the splash's login dialog to the register form. It
 * submits the form, hands the form's result back to the splash by hand, and checks the new
 * account, the login flag and the local self user. The second test edits Iris's company and
 * changes her password from her profile, checking the backend's records after each save. The
 * helpers type into fields and fill the three password fields before saving.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.NetworkingUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** registering a networking account, editing the profile and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingRegisterActivityTest {
    private AppStart app;

    @Before
    public void startBackend() {
        app = AppStart.withBackend();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void registrationCreatesTheAccountAndLogsIn() {
        // Set before launch, so the splash shows the login dialog tagged LOGIN_DIALOG that the
        // next line looks up.
        app.backend.getStore().setConfigValue("api.displayloginpageonstartup", "true");
        FragmentActivity splash = (FragmentActivity) app.launch();
        splash.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG").getView()
                .findViewById(R.id.register).performClick();
        // The intent is kept because the form's result is delivered against this same request
        // further down.
        Intent request = AppStart.nextStarted();
        NetworkingRegisterActivity form = (NetworkingRegisterActivity) AppStart.open(request);
        // no look-and-feel yet: the theme's bar colour under the white title
        assertEquals(form.getResources().getColor(R.color.action_bar_and_top_cel), BaseActivityTest.actionBarBackground(form).getColor());
        type(form, R.id.reg_first_name, "Lotte");
        type(form, R.id.reg_last_name, "de Boer");
        type(form, R.id.reg_email, "lotte@example.com");
        type(form, R.id.reg_password, "lotte-pass");
        form.findViewById(R.id.reg_save).performClick();
        AppStart.settle();
        assertTrue("the form stayed open", form.isFinishing());
        // The form's result code is delivered to the splash explicitly, with no data intent, and
        // the splash then moves on to MainActivity.
        shadowOf(splash).receiveResult(request, shadowOf(form).getResultCode(), null);
        AppStart.openNext(MainActivity.class);

        List<JSONObject> accounts = app.backend.getStore().find("userAccounts", "email", "lotte@example.com");
        assertEquals(1, accounts.size());
        assertTrue(Settings.get().getBoolean("externallyLoggedIn"));
        SQLiteDataHelper db = TwoUsers.db();
        try {
            // The local self user must carry the id the backend gave the new account.
            assertEquals(accounts.get(0).optInt("id"), NetworkingUtils.ensureSelfUserExist(db));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void profileEditAndPasswordChangeReachTheStandIn() {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        home.findViewById(R.id.base_drawer_user_profile).performClick();
        NetworkingProfileActivity profile = AppStart.openNext(NetworkingProfileActivity.class);

        profile.findViewById(R.id.edit).performClick();
        NetworkingRegisterActivity edit = AppStart.openNext(NetworkingRegisterActivity.class);
        type(edit, R.id.reg_company, "Dredging Works");
        edit.findViewById(R.id.reg_save).performClick();
        AppStart.settle();
        assertTrue("the edit form stayed open", edit.isFinishing());
        // RESULT_OK tells the profile that the edit was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Dredging Works", app.backend.getStore().get("networkingUsers", TwoUsers.IRIS_ID).optString("company"));

        profile.findViewById(R.id.change_password).performClick();
        NetworkingChangePasswordActivity change = AppStart.openNext(NetworkingChangePasswordActivity.class);
        // A wrong old password must leave the screen open and the stored password unchanged, which
        // is why the same screen is used again for the correct attempt.
        changePassword(change, "not-my-password", "new-pass");
        assertFalse("a wrong old password was taken", change.isFinishing());
        assertEquals(TwoUsers.IRIS_PASSWORD, password());
        changePassword(change, TwoUsers.IRIS_PASSWORD, "new-pass");
        assertTrue(change.isFinishing());
        assertEquals("new-pass", password());
    }

    /**
     * Reads Iris's password as stored in the backend's userAccounts record, which shares its id
     * with her networking user.
     */
    private String password() {
        return app.backend.getStore().get("userAccounts", TwoUsers.IRIS_ID).optString("password");
    }

    /**
     * The new password goes into both the new and the repeat fields, so a mismatch is never why a
     * save is refused; settling lets the request finish before the caller checks the outcome.
     */
    private static void changePassword(Activity screen, String oldPassword, String newPassword) {
        type(screen, R.id.old_password, oldPassword);
        type(screen, R.id.new_password, newPassword);
        type(screen, R.id.repeat_password, newPassword);
        screen.findViewById(R.id.save).performClick();
        AppStart.settle();
    }

    /**
     * The cast throws ClassCastException if the id does not belong to an EditText, so a wrong id
     * shows up at once.
     */
    private static void type(Activity screen, int id, String text) {
        View field = screen.findViewById(id);
        ((EditText) field).setText(text);
    }
}
