/*
 * Drives a private chat end to end against the local backend. The TwoUsers.IRIS account opens the
 * profile of TwoUsers.JOOST_ID and types a message that must stay in the input through two failed
 * sends: an unreachable API host, then a recipient missing from the backend store. On the third
 * send the message must be stored exactly once. The test then switches to the other account, finds
 * the conversation in the chat list fragment of the Messages screen and checks that the text is
 * shown. Finally it logs out and checks that the local database has no self user and no chat
 * messages. The API host is changed by rewriting a Config row, so it must be restored before the
 * next send.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.NetworkingChatListFragment;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.utils.NetworkingUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import backend.UserData;

/** private chat (from a profile, read in Messages, module 63) and log-out clearing it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingChatActivityTest {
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
    public void chatMessageArrivesOnTheOtherSideAndLogOutClearsIt() throws Exception {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        NetworkingProfileActivity profile = TwoUsers.openProfile(home, TwoUsers.JOOST_ID);
        profile.findViewById(R.id.chat).performClick();
        NetworkingChatActivity chat = AppStart.openNext(NetworkingChatActivity.class);
        EditText input = (EditText) chat.findViewById(R.id.messageText);
        input.setText("Lunch at one?");
        // the API host doesn't answer: the typed message stays
        int closedPort;
        // Binding port 0 lets the OS pick a free port, and try-with-resources closes the socket at
        // once, so nothing should be listening there when the send runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        setApiHost(app.backend.getBaseUrl().replace(":" + app.backend.getPort() + "/", ":" + closedPort + "/"));
        chat.findViewById(R.id.networking_chat_send).performClick();
        AppStart.settle();
        // The host is restored straight after the failed send so that the next two sends reach the
        // backend again.
        setApiHost(app.backend.getBaseUrl());
        assertEquals("Lunch at one?", input.getText().toString());
        // nor when the server refuses it: Joost's account is gone for a moment
        JSONObject joost = app.backend.getStore().get(UserData.ACCOUNTS, TwoUsers.JOOST_ID);
        app.backend.getStore().remove(UserData.ACCOUNTS, TwoUsers.JOOST_ID);
        chat.findViewById(R.id.networking_chat_send).performClick();
        AppStart.settle();
        app.backend.getStore().put(UserData.ACCOUNTS, joost);
        assertEquals("Lunch at one?", input.getText().toString());

        chat.findViewById(R.id.networking_chat_send).performClick();
        AppStart.settle();
        // A count of exactly one also shows that neither failed attempt left a stored message
        // behind.
        List<JSONObject> sent = app.backend.getStore().find("mm_private_messages", "text", "Lunch at one?");
        assertEquals(1, sent.size());
        assertEquals(TwoUsers.JOOST_ID, sent.get(0).optInt("recipient-id"));

        home = TwoUsers.switchUser(home, TwoUsers.JOOST, TwoUsers.JOOST_PASSWORD);
        MessagesActivity messages = (MessagesActivity) AppStart.openHomeButton(home, "Messages");
        ListView chats = null;
        // The Messages screen can hold several fragments, so the chat list is picked by type; if
        // none matches, chats stays null and assertNotNull fails.
        for (Fragment fragment : messages.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NetworkingChatListFragment) {
                chats = (ListView) fragment.getView().findViewById(R.id.list_view);
            }
        }
        assertNotNull(chats);
        int row = -1;
        // Every row is cast to MMUserModel, so each row of this list is one chat partner. When
        // several rows match, the last one wins.
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (((MMUserModel) chats.getAdapter().getItem(i)).getId() == TwoUsers.IRIS_ID) {
                row = i;
            }
        }
        assertTrue("no chat with Iris in the list", row != -1);
        // The click is made with a null view and the position also passed as the id.
        chats.performItemClick(null, row, row);
        chat = AppStart.openNext(NetworkingChatActivity.class);
        ListAdapter lines = ((ListView) chat.findViewById(android.R.id.list)).getAdapter();
        boolean shown = false;
        // With |= a single matching line is enough for the message to count as shown.
        for (int i = 0; i < lines.getCount(); i++) {
            shown |= "Lunch at one?".equals(((MMBasemodel) lines.getItem(i)).getText());
        }
        assertTrue("the message is not in Joost's chat", shown);

        // Log-out goes through the drawer button on the home screen and must lead to the splash
        // screen being started next.
        home.findViewById(R.id.base_drawer_log_out).performClick();
        AppStart.openNext(SplashActivity.class);
        SQLiteDataHelper db = TwoUsers.db();
        try {
            // After log-out, ensureSelfUserExist must return -1 and the chat message table must be
            // empty.
            assertEquals(-1, NetworkingUtils.ensureSelfUserExist(db));
            assertEquals(0, db.getMessageChatDAO().countOf());
        } finally {
            // Each TwoUsers.db() call is paired with releaseHelper in a finally block, so the
            // OrmLite helper's reference count is balanced even when an assertion throws.
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Rewrites the apiHost row of the app's Config table, passing the URL as a bound SQL
     * parameter. The sends above rely on the app reading the host from this row.
     */
    private static void setApiHost(String url) {
        SQLiteDataHelper db = TwoUsers.db();
        try {
            db.getWritableDatabase().execSQL("UPDATE Config SET value = ? WHERE key = ?", new Object[]{url, "apiHost"});
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
