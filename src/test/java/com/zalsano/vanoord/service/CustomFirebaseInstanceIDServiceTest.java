/*
 * Removes the device registered for the push token from the backend store, then starts
 * CustomFirebaseInstanceIDService with the token-refresh intent. It checks that the device is
 * registered again. The removal must come first and be confirmed, or the final check would pass on
 * the entry made at the start.
 */
package com.zalsano.vanoord.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.zalsano.vanoord.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.DeviceHandlers;

/** B6: a new push token is registered with the backend's devices. */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseInstanceIDServiceTest {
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
    public void tokenRefreshRegistersTheDevice() {
        app.toHome();
        String token = AppStart.pushToken();
        // The device's id is read from the stored entry, so the removal targets exactly the row
        // for this token.
        app.backend.getStore().remove(DeviceHandlers.DEVICES, app.device(token).optInt("id"));
        assertNull(app.device(token));

        Robolectric.buildService(CustomFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        AppStart.settle();

        assertNotNull("the refreshed token is not registered", app.device(token));
    }
}
