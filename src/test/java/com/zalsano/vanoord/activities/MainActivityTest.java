/*
 * Checks that home-screen buttons go through a login gate. A public module opens straight away. A
 * private one shows the networking login dialog and starts nothing. Each test gets a fresh backend
 * and a home screen opened before it, and the backend is stopped afterwards.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the home screen's buttons open their modules through the login gate. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppStart app;
    private MainActivity home;

    @Before
    public void startTheApp() {
        app = AppStart.withBackend();
        home = app.toHome();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void publicButtonOpensItsModule() {
        // FAQ needs no login, so the tap leads straight to FaqActivity, and the title check shows
        // the button's label became the screen's title.
        Activity module = AppStart.openHomeButton(home, "FAQ");

        assertEquals(FaqActivity.class, module.getClass());
        assertEquals("FAQ", module.getTitle().toString());
    }

    @Test
    public void privateButtonAsksForTheNetworkingLoginFirst() {
        // The button is only tapped here, not opened, so any started intent stays queued and
        // nextStarted can show that there was none.
        AppStart.tapHomeButton(home, "Messages");

        assertNull("opened without a login", AppStart.nextStarted());
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        assertTrue(dialog instanceof ExternalLoginDialogFragment);
        // The flag stays false because the dialog was only shown and never submitted.
        assertFalse(Settings.get().getBoolean("externallyLoggedIn"));
    }
}
