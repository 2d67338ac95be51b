/*
 * Feeds one push per metadata type into CustomFirebaseMessagingService after a login. For each
 * push it checks the intent its notification opens and what the local database keeps. push builds
 * the message JSON, starts the service and joins its worker thread. It then polls the shadow
 * notification manager until a notification with that push's title appears. Pushes 1 to 3 (chat,
 * invitation, match) must not be stored as push notifications, while pushes 7 and 8 must be. One
 * database helper serves all checks and is released in finally.
 */
package com.zalsano.vanoord.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.activities.ContentPageActivity;
import com.zalsano.vanoord.activities.MessagesActivity;
import com.zalsano.vanoord.activities.SuggestAndSwipeActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** B7: a push of each metadata type is stored as the app stores it and notified with the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {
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
    public void pushesOfEachTypeAreStoredAndOpenTheirScreen() throws Exception {
        app.toHomeLoggedIn("iris@example.com", "iris-pass");
        // One helper is held across all five pushes and released once in the finally block.
        SQLiteDataHelper db = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
        try {
            // The third argument is the notification id push expects to find; the returned intent
            // is the one the notification opens.
            Intent chat = push(1, "{\"type\":1,\"userId\":1602}", 2001602);
            assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(1602, chat.getIntExtra("user_id", 0));

            Intent invitation = push(2, "{\"type\":2,\"userId\":1602,\"invitationId\":77}", 3001602);
            assertTrue(invitation.getBooleanExtra("open_invitations", false));
            // The invitation is looked up by the invitationId 77 from the metadata and must carry
            // the new flag.
            assertTrue("the invitation is stored as new", db.getInvitationsDao().queryForId(77).isNew());

            Intent match = push(3, "{\"type\":3,\"userId\":1602}", 4001602);
            assertEquals(SuggestAndSwipeActivity.class.getName(), match.getComponent().getClassName());
            assertTrue(match.getBooleanExtra("show_matches", false));
            // Exactly one match row for the other user 1602 must exist after the match push.
            assertEquals(1, db.getMMUserMatchesDAO().queryForEq("other_user", 1602).size());

            // The metadata holds val as the string "1101", which must arrive as the int extra id
            // 1101 on the content page intent.
            Intent content = push(7, "{\"type\":5,\"at\":19,\"val\":\"1101\"}", 6000007);
            assertEquals(ContentPageActivity.class.getName(), content.getComponent().getClassName());
            assertEquals(1101, content.getIntExtra("id", 0));
            assertNotNull("a content push is kept in the list", db.getPushNotificationDao().queryForId(7));

            // Null metadata leaves the message without a metadata key, and a null notification id
            // makes push skip the id check; such a push opens the notification list.
            Intent plain = push(8, null, null);
            assertTrue(plain.getBooleanExtra("open_notifications", false));
            assertNotNull(db.getPushNotificationDao().queryForId(8));
            // Push ids 1 to 3 are the chat, invitation and match pushes above, none of which may
            // appear in the push notification table.
            for (int networkingPush = 1; networkingPush <= 3; networkingPush++) {
                assertNull("chat, invitation and match pushes are not listed", db.getPushNotificationDao().queryForId(networkingPush));
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Hands a push to the app's messaging service as the push service does and returns the
     * screen its notification opens.
     */
    private static Intent push(int id, String metadata, Integer notificationId) throws Exception {
        // The title "Title <id>" is what the polling matches on, so each push in one test needs a
        // distinct id.
        JSONObject message = new JSONObject().put("title", "Title " + id).put("message", "Message " + id)
                .put("notificationId", id);
        if (metadata != null) {
            message.put("metadata", metadata);
        }
        // The whole message is handed over as one JSON string extra under the key message.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message.toString());
        // The push id doubles as the service start id.
        Robolectric.buildService(CustomFirebaseMessagingService.class, intent).create().startCommand(0, id);
        // Waits for every live thread named FirebaseMessagingService to end, so the service's
        // background work is done before notifications are read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FirebaseMessagingService")) {
                thread.join();
            }
        }
        NotificationManager manager = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to ten rounds of settling and scanning; if no notification with the title shows up,
        // the AssertionError below is thrown.
        for (int wait = 0; wait < 10; wait++) {
            AppStart.settle();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (("Title " + id).equals(shadowOf(notification).getContentTitle())) {
                    if (notificationId != null) {
                        // When an id is expected, a notification must also exist under that id,
                        // not only one with the matching title.
                        assertNotNull(shadowOf(manager).getNotification(notificationId));
                    }
                    // The pending intent can hold a stack of intents; the last one is the screen
                    // shown on top when the notification is opened.
                    Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
                    return stack[stack.length - 1];
                }
            }
        }
        throw new AssertionError("no notification for push " + id);
    }
}
