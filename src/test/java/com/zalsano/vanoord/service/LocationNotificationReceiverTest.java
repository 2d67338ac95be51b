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

/** B10: entering a geolocation raises its action's local notification and keeps it in the list. */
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
        MainActivity home = app.toHome();
        // the user leaves the app
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        // what the location service sends when the device enters geolocation 2001 ("Welcome")
        String action = AppStart.app().getPackageName() + ".ACTION_LOCATION_UPDATE";
        AppStart.app().sendBroadcast(new Intent(action).setPackage(AppStart.app().getPackageName())
                .putExtra("geo_location_id", 2001).putExtra("prev_in_range", false).putExtra("curr_in_range", true));
        AppStart.settle();

        NotificationManager manager = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2001);
        assertNotNull("no notification for the geolocation", notification);
        assertEquals("Welcome", shadowOf(notification).getContentTitle());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NotificationActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());

        SQLiteDataHelper db = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
        try {
            assertEquals(1, db.getPushNotificationDao().queryForEq("title", "Welcome").size());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
