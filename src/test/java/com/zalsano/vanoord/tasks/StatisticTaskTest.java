/*
 * Starts the app twice against the same backend, first to the home screen and then with a second
 * launch. It checks that the statistics list holds exactly one entry and that its app-version
 * equals the installed package's versionName. The second launch is what would reveal a duplicate
 * send for the same version.
 */
package com.zalsano.vanoord.tasks;

import static org.junit.Assert.assertEquals;

import com.zalsano.vanoord.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import org.json.JSONObject;

import backend.SyncHandlers;

/** B5: the start sends the device statistics once per app version. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTaskTest {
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
    public void statisticsAreSentOncePerAppVersion() throws Exception {
        app.toHome();
        app.launch();

        List<JSONObject> statistics = app.backend.getStore().list(SyncHandlers.STATISTICS);
        // One entry after two starts shows the second start sent nothing for the same version.
        assertEquals(1, statistics.size());
        // versionName is read from the package manager, so the check follows whatever version the
        // app is built with.
        String version = AppStart.app().getPackageManager().getPackageInfo(AppStart.app().getPackageName(), 0).versionName;
        assertEquals(version, statistics.get(0).optString("app-version"));
    }
}
