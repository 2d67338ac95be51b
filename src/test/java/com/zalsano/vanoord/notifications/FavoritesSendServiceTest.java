/*
 * Checks two things about the favourites after a login. First, they are sent and the push-token
 * device carries the user id. Second, when FavoritesSendService is started again, it leaves alone
 * a change made in the backend store after the first send. The order matters: the store is changed
 * after the login and before the service runs.
 */
package com.zalsano.vanoord.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.core.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.PersonalHandlers;

/** B8: the favourite messages and the device go to the backend once, after the networking login. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSendServiceTest {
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
    public void favouritesAreSentOnce() throws Exception {
        app.toHomeLoggedIn("iris@example.com", "iris-pass");
        assertTrue(Settings.get().getBoolean("favoritesSent"));
        // The device stored under the push token must hold the user id as the string "1601".
        assertEquals("1601", app.device(AppStart.pushToken()).optString("user-id"));
        // a later change on the server side stays: nothing is sent again
        JSONObject favorites = app.backend.getStore().get(PersonalHandlers.FAVORITES, 1601);
        // A copy of the stored favourites, with favoriteMessages set to [3], replaces the entry;
        // the copy is made through toString so the object read from the store is not changed in
        // place.
        app.backend.getStore().put(PersonalHandlers.FAVORITES, new JSONObject(favorites.toString())
                .put("favoriteMessages", new JSONArray().put(3)));

        AppStart.app().startService(new Intent(AppStart.app(), FavoritesSendService.class));
        // Runs the service started just above; the [3] still being there afterwards shows it sent
        // nothing that replaced the entry.
        AppStart.runStartedServices();

        assertEquals("[3]", app.backend.getStore().get(PersonalHandlers.FAVORITES, 1601).getJSONArray("favoriteMessages").toString());
    }
}
