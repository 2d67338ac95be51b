package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;

import org.json.JSONObject;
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
    public void logOutForgetsTheUserAndRestartsAtTheSplash() throws Exception {
        MainActivity home = app.toHomeLoggedIn(NetworkingLogins.EMAIL, NetworkingLogins.PASSWORD);
        assertTrue(Settings.get().getBoolean("externallyLoggedIn"));

        home.findViewById(R.id.base_drawer_log_out).performClick();
        AppStart.openNext(SplashActivity.class);

        assertFalse(Settings.get().getBoolean("externallyLoggedIn"));
        JSONObject device = app.device(AppStart.pushToken());
        assertTrue("device user still set: " + device, device.isNull("user-id"));
    }
}
