/*
 * One user posts on the message board, and the other account finds that post in the board list,
 * reads its text on the details screen and replies. After each message the backend store must hold
 * it once with the right author-id, and the reply's parentMessageId must equal the post's id.
 * Finally the post is removed from the store, and a further reply must leave the compose screen
 * open. post and send share the compose flow: each expects the compose activity to be the next one
 * started.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** the public message board (module 61): a post, read and answered by another user. */
@RunWith(RobolectricTestRunner.class)
public class PublicMessagesActivityTest {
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
    public void postIsReadAndAnsweredByTheOtherUser() {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        PublicMessagesActivity board = (PublicMessagesActivity) AppStart.openHomeButton(home, "Message board");
        // The click starts the compose screen, which post then picks up through openNext.
        board.findViewById(R.id.new_message).performClick();
        post("Who joins the dredger tour?");
        List<JSONObject> posts = app.backend.getStore().find("mm_messages", "text", "Who joins the dredger tour?");
        assertEquals(1, posts.size());
        assertEquals(TwoUsers.IRIS_ID, posts.get(0).optInt("author-id"));

        home = TwoUsers.switchUser(home, TwoUsers.JOOST, TwoUsers.JOOST_PASSWORD);
        board = (PublicMessagesActivity) AppStart.openHomeButton(home, "Message board");
        ListView list = (ListView) board.findViewById(android.R.id.list);
        // Rows of the board list are Cursors, so the lookup compares their "text" column rather
        // than a model field.
        int row = rowWithText(list.getAdapter(), "Who joins the dredger tour?");
        // The adapter's own item id for the row is passed as the click id.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        NetworkingMessageDetails details = AppStart.openNext(NetworkingMessageDetails.class);
        assertEquals("Who joins the dredger tour?",
                ((TextView) details.findViewById(R.id.networking_message_text)).getText().toString());

        details.findViewById(R.id.networking_message_reply).performClick();
        post("I will bring my boots.");
        List<JSONObject> replies = app.backend.getStore().find("mm_messages", "text", "I will bring my boots.");
        assertEquals(1, replies.size());
        assertEquals(TwoUsers.JOOST_ID, replies.get(0).optInt("author-id"));
        // The reply is linked to the post through the post's store id.
        assertEquals(posts.get(0).optInt("id"), replies.get(0).optInt("parentMessageId"));

        // a reply to a post removed meanwhile is refused, and the compose screen stays open
        app.backend.getStore().remove("mm_messages", posts.get(0).optInt("id"));
        // Clicking reply again on the same details screen starts a fresh compose screen for the
        // last send.
        details.findViewById(R.id.networking_message_reply).performClick();
        assertFalse("the compose screen closed", send("Count me in.").isFinishing());
    }

    /** Sends the text from the compose screen that was just started, which then closes. */
    private static void post(String text) {
        // post requires the compose screen to finish, while send returns it unchecked, which lets
        // the final step assert the opposite.
        assertTrue("the compose screen stayed open", send(text).isFinishing());
    }

    /** Types the text in the compose screen that was just started, sends it and returns the screen. */
    private static NetworkingNewMessageActivity send(String text) {
        NetworkingNewMessageActivity compose = AppStart.openNext(NetworkingNewMessageActivity.class);
        ((EditText) compose.findViewById(R.id.messageText)).setText(text);
        compose.findViewById(R.id.createMessageBtn).performClick();
        AppStart.settle();
        return compose;
    }

    /**
     * Returns the first row whose "text" column equals the text exactly. Instead of returning -1,
     * it throws AssertionError naming the missing text.
     */
    private static int rowWithText(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            if (text.equals(row.getString(row.getColumnIndex("text")))) {
                return i;
            }
        }
        throw new AssertionError("no board message " + text);
    }
}
