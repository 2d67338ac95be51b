/*
 * Drives a log-out through the navigation drawer against a backend that is started before the test
 * and stopped after it. Iris is logged in, and then home is opened again so that the device's push
 * token gets linked to her user id 1601. The drawer's log-out entry is then clicked, and the test
 * checks both the app's stored login flag and the backend's device record for that token.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log-out from the navigation drawer (BaseActivity): the backend forgets the device's user, the app its login. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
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
    public void logOutForgetsTheUserAndRestartsAtTheSplash() {
        app.toHomeLoggedIn("iris@example.com", "iris-pass");
        // the next start registers the device for pushes to the logged-in user
        MainActivity home = app.toHome();
        String token = AppStart.pushToken();
        assertEquals("1601", app.device(token).optString("user-id"));

        View logOut = home.findViewById(R.id.base_drawer_log_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        logOut.performClick();
        // The click starts the splash screen, and opening it here makes the checks below run once
        // the app is back at its start.
        AppStart.openNext(SplashActivity.class);

        assertFalse(Settings.get().getBoolean("externallyLoggedIn"));
        // isNull passes only if the backend cleared user-id on the same device record, looked up
        // by the push token read before log-out.
        assertTrue("device still linked to the user", app.device(token).isNull("user-id"));
    }
}
