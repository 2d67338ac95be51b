/*
 * Opens Settings from the home screen's drawer and toggles the notifications switch. Each change
 * is checked against both the backend's device registration for the app's push token and the
 * stored notifications_enabled flag.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the drawer: the notifications switch (un)registers the device at the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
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
    public void notificationsSwitchRegistersAndUnregistersTheDevice() {
        MainActivity home = app.toHome();
        home.findViewById(R.id.base_drawer_settings).performClick();
        SettingsActivity settings = AppStart.openNext(SettingsActivity.class);
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        SwitchCompat notifications = (SwitchCompat) settings.findViewById(R.id.notifications_switcher);
        // The push token must already exist, because registration is looked up at the backend
        // under it.
        String token = AppStart.pushToken();
        assertNotNull(token);

        // Two clicks make the switch end up on through a change the test made itself, so the
        // registration seen next comes from the switch.
        notifications.performClick(); // off
        notifications.performClick(); // on
        // Settling lets the registration reach the backend before it is looked up.
        AppStart.settle();
        assertTrue(notifications.isChecked());
        assertNotNull("device not registered", app.device(token));

        notifications.performClick(); // off
        AppStart.settle();
        assertFalse(notifications.isChecked());
        // The default of true means this passes only if false has actually been stored.
        assertFalse(Settings.get().getBoolean("notifications_enabled", true));
        // Switching off must also remove the device at the backend, not just change the setting.
        assertNull("device still registered", app.device(token));
    }
}
