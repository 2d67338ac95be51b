/*
 * Sends the location-update broadcast for a geolocation id while the home screen is paused. It
 * then checks the local notification posted under that id: its title, the screen it opens, and
 * whether a row with its title is stored. enter brings the app home, pauses it, broadcasts and
 * returns the posted notification. storedWithTitle counts stored rows by title with its own
 * helper. Geolocation 2001 must be posted and stored, 2002 only posted.
 */
package com.zalsano.vanoord.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.activities.NotificationActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B10: entering a geolocation raises its action's local notification and keeps it in the list when the action says so. */
@RunWith(RobolectricTestRunner.class)
public class LocationNotificationReceiverTest {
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
    public void enteringAGeolocationPostsItsNotification() {
        Notification notification = enter(2001);
        assertEquals("Welcome", shadowOf(notification).getContentTitle());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent of the notification's stack must target NotificationActivity.
        assertEquals(NotificationActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        // Exactly one stored row for the title, so the notification was kept once in the list.
        assertEquals(1, storedWithTitle("Welcome"));
    }

    /** Geolocation 2002's action ("Keynote") is not displayed in the list: posted, not stored. */
    @Test
    public void aNotificationNotDisplayedInTheListIsPostedButNotStored() {
        // Posting still happens for this geolocation; only the stored row is absent, which the
        // next line checks.
        assertEquals("Keynote", shadowOf(enter(2002)).getContentTitle());
        assertEquals(0, storedWithTitle("Keynote"));
    }

    /** Enters the geolocation with the app in the background; its posted notification. */
    private Notification enter(int geoLocationId) {
        // The home screen must be reached before the pause, since the pause is applied to that
        // activity.
        MainActivity home = app.toHome();
        // the user leaves the app
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        // what the location service sends when the device enters the geolocation
        String action = AppStart.app().getPackageName() + ".ACTION_LOCATION_UPDATE";
        // Setting the package makes the broadcast go only to this app's receivers; prev_in_range
        // false with curr_in_range true marks the change from outside to inside the range.
        AppStart.app().sendBroadcast(new Intent(action).setPackage(AppStart.app().getPackageName())
                .putExtra("geo_location_id", geoLocationId).putExtra("prev_in_range", false).putExtra("curr_in_range", true));
        // Settles so the receiver's work has posted the notification before it is looked up.
        AppStart.settle();

        NotificationManager manager = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the geolocation id itself, so that id is also the
        // notification id.
        Notification notification = shadowOf(manager).getNotification(geoLocationId);
        assertNotNull("no notification for the geolocation", notification);
        return notification;
    }

    private static int storedWithTitle(String title) {
        SQLiteDataHelper db = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
        try {
            // Rows are matched on the title column, so two stored notifications with the same
            // title would both count.
            return db.getPushNotificationDao().queryForEq("title", title).size();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
