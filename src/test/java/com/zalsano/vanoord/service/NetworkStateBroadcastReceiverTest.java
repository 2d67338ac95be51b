/*
 * Swipes a like while the connectivity shadow reports no network, then commits it. It then reports
 * the network back and checks that the rating reaches the backend's swipes and is marked uploaded
 * locally. The reconnect leads to started services and a scheduled alarm. The test runs the
 * services, fires the next alarm's pending intent itself and runs the services again, because
 * Robolectric only records alarms and never fires them. setConnected changes the active network
 * info and sends the connectivity broadcast.
 */
package com.zalsano.vanoord.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import backend.NetworkingHandlers;

/** B9: ratings swiped while offline are uploaded once the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateBroadcastReceiverTest {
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
    public void backOnlineUploadsPendingSwipeRatings() throws Exception {
        app.toHomeLoggedIn("iris@example.com", "iris-pass");
        // Offline must be set before the rating is committed, so the commit cannot upload it right
        // away.
        setConnected(false);
        SQLiteDataHelper db = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
        try {
            // the swipe screen: a like for Joost, committed while offline
            MMUserRatingsModel rating = new MMUserRatingsModel(1601, 1602, 0);
            // The other user's row is loaded from the database and attached to the rating before
            // it is stored.
            rating.setOtherUserId(db.getMMUserDAO().queryForId(1602));
            db.getMMUserRatingsDAO().createIfNotExists(rating);
            // updateLikeStatusForSuggestion must return true, which means the rating for the pair
            // was found and updated to liked.
            assertTrue(db.getPreparedQueries().updateLikeStatusForSuggestion(1601, 1602, MMUserRatingsModel.LikeDislikeStatus.LIKED));
            db.getPreparedQueries().commitAllPreparedSuggestion(1601);

            // Going back online is what must trigger the upload.
            setConnected(true);
            AppStart.runStartedServices();
            // getNextScheduledAlarm returns null when nothing was scheduled, which the next
            // assertion turns into a clear failure.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) AppStart.app()
                    .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertNotNull("no upload scheduled", alarm);
            // send fires the pending intent as the alarm would at its time; the services it starts
            // are run on the following lines.
            alarm.operation.send();
            AppStart.settle();
            AppStart.runStartedServices();

            // Exactly one backend swipe for the pair, from user 1601 with state 1 for the like.
            List<JSONObject> swipes = app.backend.getStore().find(NetworkingHandlers.SWIPES, "otherId", 1602);
            assertEquals(1, swipes.size());
            assertEquals(1601, swipes.get(0).getInt("userId"));
            assertEquals(1, swipes.get(0).getInt("state"));
            // The rating's id is the two user ids joined by an underscore, e.g. 1601 and 1602 give
            // "1601_1602".
            assertTrue(db.getMMUserRatingsDAO().queryForId("1601_1602").wasLikeStatusUploaded());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) AppStart.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected flag sets both the detailed state and isConnected, while isAvailable is
        // always true and the type is Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast makes the app's receivers see the change; changing the shadow alone would
        // not notify them.
        AppStart.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle();
    }
}
