/*
 * Holds the two networking accounts known to the backend and the steps the networking tests share.
 * switchUser logs out from MainActivity's drawer, follows the queued SplashActivity, logs in
 * through its login dialog and returns the new home screen, just as AppStart.toHomeLoggedIn does.
 * openProfile opens the attendee list from the home screen and then one user's profile, and db
 * hands out the app's database helper.
 */
package com.zalsano.vanoord;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.activities.ParticipantsUsersActivity;
import com.zalsano.vanoord.activities.SplashActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;

/**
 * The stand-in's networking accounts (README "Backend stand-in") and, for the networking tests,
 * one user signing out on the home screen and the other signing in on the same app.
 */
public final class TwoUsers {
    /**
     * Each e-mail and password pair is one account; the id constants are the user ids that
     * openProfile compares with the attendee list's item ids.
     */
    public static final String IRIS = "iris@example.com";
    public static final String IRIS_PASSWORD = "iris-pass";
    public static final int IRIS_ID = 1601;
    public static final String JOOST = "joost@example.com";
    public static final String JOOST_PASSWORD = "joost-pass";
    public static final int JOOST_ID = 1602;

    private TwoUsers() {
    }

    /**
     * Logs out through the home screen's drawer and logs the other account in at the splash screen
     * the log-out opens (the config asks for the login at the start, as AppStart.toHomeLoggedIn set).
     */
    public static MainActivity switchUser(MainActivity home, String email, String password) {
        home.findViewById(R.id.base_drawer_log_out).performClick();
        // The log-out must start SplashActivity; any other class fails the exact-class check.
        FragmentActivity splash = AppStart.openNext(SplashActivity.class);
        Fragment login = splash.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        assertNotNull("no networking login after the log-out", login);
        View view = login.getView();
        view.findViewById(R.id.login_with_account).performClick();
        ((TextView) view.findViewById(R.id.login_username)).setText(email);
        ((TextView) view.findViewById(R.id.login_password)).setText(password);
        view.findViewById(R.id.main_login_login).performClick();
        AppStart.settle();
        MainActivity next = AppStart.openNext(MainActivity.class);
        AppStart.runStartedServices();
        // Discards the tutorial intent the new home screen may queue, so the caller's next
        // openNext does not open it.
        AppStart.nextStarted();
        return next;
    }

    /** Opens the attendee list (module 62) from the home screen and there the user's profile. */
    public static NetworkingProfileActivity openProfile(MainActivity home, int userId) {
        ParticipantsUsersActivity attendees = (ParticipantsUsersActivity) AppStart.openHomeButton(home, "Attendees");
        ListView list = (ListView) attendees.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by adapter item id, not by position or displayed name.
            if (adapter.getItemId(i) == userId) {
                // Clicks with no row view, passing the user id as the row id.
                list.performItemClick(null, i, userId);
                return AppStart.openNext(NetworkingProfileActivity.class);
            }
        }
        throw new AssertionError("user " + userId + " is not in the attendee list");
    }

    /** The app's database helper; release with {@link OpenHelperManager#releaseHelper()}. */
    public static SQLiteDataHelper db() {
        // Each call should be paired with releaseHelper, since OpenHelperManager counts the
        // helper's users.
        return OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
    }
}
