/*
 * Tests the login dialog that launch shows when the backend config asks for it. Before each test
 * the config value is set, the app is launched, and the account login view of the dialog is
 * chosen. The right password must start MainActivity, set the externallyLoggedIn setting and store
 * self user 1601. A wrong one must keep the dialog up with an error text and leave the setting
 * false. The lost-password dialog must send a recovery mail, and a second request must still reach
 * the backend when the activity is destroyed before the answer comes back. Helpers fetch the
 * dialog by tag on every call.
 */
package com.zalsano.vanoord.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.NetworkingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountHandlers;

/** the networking login the launcher asks for (config "displayExternalLoginOnStartUp"). */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginDialogFragmentTest {
    /** An account of the backend stand-in (stubs/backend/data/users.json: user 1601). */
    private static final String EMAIL = "iris@example.com";
    private AppStart app;
    private Activity splash;

    @Before
    public void startAtTheLoginDialog() {
        app = AppStart.withBackend();
        // The config value is set before launch, so it is in place when the launcher starts.
        app.backend.getStore().setConfigValue("api.displayloginpageonstartup", "true");
        splash = app.launch();
        // loginDialog returns null both when the tag is missing and when it holds another fragment
        // type.
        assertNotNull("no login dialog at the start", loginDialog());
        // Every test starts from the account login view that this click opens.
        click(R.id.login_with_account);
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void rightPasswordLogsInAndOpensTheHomeScreen() {
        logIn(EMAIL, "iris-pass");

        // openNext fails unless MainActivity was the next activity started.
        AppStart.openNext(MainActivity.class);
        assertTrue(Settings.get().getBoolean("externallyLoggedIn"));
        SQLiteDataHelper helper = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
        try {
            // ensureSelfUserExist must return the backend id of the account just used;
            // releaseHelper in the finally block balances the getHelper call above.
            assertEquals(1601, NetworkingUtils.ensureSelfUserExist(helper));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        logIn(EMAIL, "not-the-password");

        // No activity may be started after a refused login.
        assertNull("logged in with a wrong password", AppStart.nextStarted());
        assertNotNull(loginDialog());
        // The error text is looked for anywhere on the splash activity.
        assertTrue(AppStart.shows(splash, "Wrong e-mail or password"));
        // A refused login must leave the setting false.
        assertFalse(Settings.get().getBoolean("externallyLoggedIn"));
    }

    @Test
    public void lostPasswordAsksTheBackendForARecoveryMail() {
        click(R.id.main_lost_password);
        // The lost-password dialog is a separate fragment under its own tag.
        Fragment lost = ((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("LOST_PASSWORD_DIALOG");
        assertNotNull(lost);
        ((TextView) lost.getView().findViewById(R.id.email)).setText(EMAIL);
        lost.getView().findViewById(R.id.send).performClick();
        AppStart.settle();

        // After a successful request, the dialog shows the success text and a visible back button.
        assertEquals(splash.getString(R.string.lost_password_success),
                ((TextView) lost.getView().findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, lost.getView().findViewById(R.id.back).getVisibility());
        // Exactly one recovery mail must be recorded for this address.
        assertEquals(1, app.backend.getStore().find(AccountHandlers.RECOVERY_MAILS, "email", EMAIL).size());

        // the screen goes (as on rotation) while the request runs: the answer has nothing to show in
        click(R.id.main_lost_password);
        // The dialog is fetched again because the tag may now hold a new instance.
        lost = ((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("LOST_PASSWORD_DIALOG");
        ((TextView) lost.getView().findViewById(R.id.email)).setText(EMAIL);
        lost.getView().findViewById(R.id.send).performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The activity is paused, stopped and destroyed while the request is still pending, and
        // only then does settle let the answer arrive.
        instrumentation.callActivityOnPause(splash);
        instrumentation.callActivityOnStop(splash);
        instrumentation.callActivityOnDestroy(splash);
        AppStart.settle();
        // A second recorded mail shows the request still reached the backend although its screen
        // was gone.
        assertEquals(2, app.backend.getStore().find(AccountHandlers.RECOVERY_MAILS, "email", EMAIL).size());
    }

    private Fragment loginDialog() {
        Fragment dialog = ((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        // The instanceof check makes every caller see null unless the tag holds an
        // ExternalLoginDialogFragment.
        return dialog instanceof ExternalLoginDialogFragment ? dialog : null;
    }

    private void click(int id) {
        // performClick must return true, meaning the view had a click listener; settle then lets
        // the click's work run.
        assertTrue(loginDialog().getView().findViewById(id).performClick());
        AppStart.settle();
    }

    /**
     * Fills both fields of the current login view and submits them with the login button.
     */
    private void logIn(String email, String password) {
        View view = loginDialog().getView();
        ((TextView) view.findViewById(R.id.login_username)).setText(email);
        ((TextView) view.findViewById(R.id.login_password)).setText(password);
        click(R.id.main_login_login);
    }
}
