/*
 * Checks the launcher flow against a fresh backend. Launching reaches a home screen whose first
 * page of buttons, and whose total button count, come from the backend's modules. With an app
 * password set, the login dialog refuses a wrong password by setting an error on its input and
 * starts MainActivity for the right one. Pressing back during the splash delay must start nothing.
 * The helpers look the dialog up by its "LOGIN_DIALOG" tag on every call instead of holding a
 * reference.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.fragments.LocalLoginDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** the launcher syncs with the backend and opens the home screen, behind the event password. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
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
    public void startOpensTheHomeScreenWithTheBackendsModules() {
        MainActivity home = app.toHome();

        // homeButtonTitles gives one list of titles per page. The first page must match these
        // eight titles in this order.
        List<List<String>> pages = AppStart.homeButtonTitles(home);
        assertEquals(Arrays.asList("Program", "Exhibitors", "Floor map", "Speakers", "News", "Sponsors",
                "Auctions", "Novelties"), pages.get(0));
        int buttons = 0;
        for (List<String> page : pages) {
            buttons += page.size();
        }
        // Only the total over all pages is checked, so a button that moves to another page still
        // passes, but an added or dropped button fails.
        assertEquals(29, buttons);
    }

    @Test
    public void eventPasswordRefusesAWrongOneAndOpensTheHomeScreenForTheRightOne() {
        // The password is set before launch, so the very first launch already runs against it.
        app.backend.getStore().setAppPassword("harbour");
        Activity splash = app.launch();

        enterPassword(splash, "dredger");
        // A null nextStarted means no activity was started after the wrong password.
        assertNull("opened with a wrong password", AppStart.nextStarted());
        EditText input = passwordInput(splash);
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals("Wrong code", String.valueOf(input.getError()));

        enterPassword(splash, "harbour");
        Intent next = AppStart.nextStarted();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothing() {
        Intent launcher = AppStart.app().getPackageManager().getLaunchIntentForPackage(AppStart.app().getPackageName());
        // The activity is built from the package's real launcher intent, as if it were opened from
        // the launcher.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash.get().onBackPressed();
        // The activity is destroyed before settle, so anything delayed that it queued runs only
        // after it is gone, and that must start nothing.
        splash.pause().stop().destroy();
        AppStart.settle();
        assertNull("the home screen opened after back", AppStart.nextStarted());
    }

    private static DialogFragment loginDialog(Activity splash) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) splash).getSupportFragmentManager()
                .findFragmentByTag("LOGIN_DIALOG");
        assertNotNull("no password dialog", dialog);
        // The exact class is compared, so another dialog under the same tag, or a subclass, fails.
        assertEquals(LocalLoginDialogFragment.class, dialog.getClass());
        return dialog;
    }

    private static EditText passwordInput(Activity splash) {
        // The first EditText in the dialog window's view tree is taken as the password field.
        return AppStart.findFirst(loginDialog(splash).getDialog().getWindow().getDecorView(), EditText.class);
    }

    private static void enterPassword(Activity splash, String password) {
        passwordInput(splash).setText(password);
        ((AlertDialog) loginDialog(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
    }
}
