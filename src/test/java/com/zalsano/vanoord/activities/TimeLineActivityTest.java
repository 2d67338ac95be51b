/*
 * Exercises the timeline screen against a local backend. @Before logs in and opens the timeline
 * from its home button, and keeps the activity in a field shared by each test. The first test
 * follows one post through creation with a photo, listing, cheering, reacting, editing and
 * deletion, checking the backend store after each step. The second test flags a post already in
 * the backend data. The third checks that posts left out because of an unparseable date show up
 * after the date is fixed. Helpers read posts straight from the store and find rows by forcing a
 * layout of the first list fragment.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TestPhotos;
import com.zalsano.vanoord.fragments.TimeLineListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.TimelineHandlers;

/** the timeline, from its home button, as Iris (1601). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeLineActivityTest {
    private AppStart app;
    private TimeLineActivity timeline;

    @Before
    public void openTimeline() {
        app = AppStart.withBackend();
        MainActivity home = app.toHomeLoggedIn("iris@example.com", "iris-pass");
        timeline = (TimeLineActivity) AppStart.openHomeButton(home, "Timeline");
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void postWithPhotoIsListedCheeredReactedEditedAndDeleted() throws Exception {
        // The new post is started from the options menu item, not from a button in the layout.
        shadowOf(timeline).clickMenuItem(R.id.action_new_message);
        TimeLineNewMessageActivity compose = AppStart.openNext(TimeLineNewMessageActivity.class);
        ((TextView) compose.findViewById(R.id.timeline_message_text)).setText("Dredger at the quay");
        // TestPhotos picks an image through the add-photo control, so the post goes out with a
        // photo.
        TestPhotos.pickFromGallery(compose, R.id.timeline_message_add_photo);
        compose.findViewById(R.id.timeline_message_post).performClick();
        AppStart.settle();
        assertTrue(compose.isFinishing());
        JSONObject post = post("Dredger at the quay");
        assertNotNull(post);
        // A positive imageId shows that the stored post has an image linked to it.
        assertTrue(post.optInt("imageId") > 0);

        // The lists are refreshed so the new post appears as a row.
        timeline.updateFragments(false);
        View row = row("Dredger at the quay");
        // Visibility is checked on the image's parent container, not on the image view itself.
        assertEquals(View.VISIBLE, ((View) row.findViewById(R.id.message_image).getParent()).getVisibility());

        row.findViewById(R.id.cheers).performClick();
        AppStart.settle();
        // One cheer must leave the likes array holding exactly the logged-in user's id 1601; a
        // second entry or another id changes the string.
        assertEquals("[1601]", post("Dredger at the quay").getJSONArray("likes").toString());

        // The row is looked up again, since the list may have rebuilt its child views after the
        // cheer.
        row("Dredger at the quay").findViewById(R.id.reaction).performClick();
        AppStart.settle();
        TimeLineMessageDetailsActivity details = AppStart.openNext(TimeLineMessageDetailsActivity.class);
        ((TextView) details.findViewById(R.id.reaction_edit_text)).setText("Impressive!");
        details.findViewById(R.id.send).performClick();
        AppStart.settle();
        // Exactly one reaction must be stored for this post's id.
        assertEquals(1, app.backend.getStore().find(TimelineHandlers.REACTIONS, "messageId", post.getInt("id")).size());
        assertTrue(AppStart.texts(details.findViewById(R.id.reactions_container)).contains("Impressive!"));
        // The cheers label shows only because the post was cheered earlier in this test, so the
        // order of steps matters here.
        assertTrue(AppStart.texts(details.findViewById(R.id.items_container)).contains(details.getString(R.string.timeline_cheers)));

        // Menu option 2 must open the editor already filled with the post's text.
        menu(details.findViewById(R.id.message_menu), R.id.action_menu_option_2);
        TimeLineNewMessageActivity edit = AppStart.openNext(TimeLineNewMessageActivity.class);
        assertEquals("Dredger at the quay", ((TextView) edit.findViewById(R.id.timeline_message_text)).getText().toString());
        ((TextView) edit.findViewById(R.id.timeline_message_text)).setText("Two dredgers at the quay");
        edit.findViewById(R.id.timeline_message_post).performClick();
        AppStart.settle();
        // The same id shows that the edit updated the existing post instead of adding a new one.
        assertEquals(post.getInt("id"), post("Two dredgers at the quay").getInt("id"));

        menu(details.findViewById(R.id.message_menu), R.id.action_menu_option_3);
        // Menu option 3 deletes the post, after which the store returns null for its id.
        assertNull(app.backend.getStore().get(TimelineHandlers.POSTS, post.getInt("id")));
    }

    @Test
    public void anotherUsersPostIsFlagged() {
        // This post is already in the backend data when the test starts, so it is not one created
        // by the logged-in user.
        String text = "The harbour tour leaves at 14:00 from the main entrance.";
        menu(row(text).findViewById(R.id.message_menu), R.id.action_menu_option_1);
        // The flags array must hold just the flagging user's id.
        assertEquals("[1601]", post(text).optJSONArray("flags").toString());
    }

    @Test
    public void postsLeftOutByABadDateComeWithTheNextUpdate() throws Exception {
        // The date is copied from an existing post, so it has a format the app accepts.
        Object goodDate = post("Great opening keynote!").get("postedAtUtc");
        // The post with the bad date is a copy of an existing post under a new id with "soon" as
        // its date. The next store write adds a second copy whose date is valid.
        JSONObject bad = new JSONObject(post("The harbour tour leaves at 14:00 from the main entrance.").toString())
                .put("id", 10).put("message", "Ferry delayed").put("postedAtUtc", "soon");
        app.backend.getStore().put(TimelineHandlers.POSTS, bad);
        app.backend.getStore().put(TimelineHandlers.POSTS, new JSONObject(bad.toString())
                .put("id", 11).put("message", "Ferry back on time").put("postedAtUtc", goodDate));
        // The first update runs with the bad date in place and asserts nothing; it only lets the
        // app fetch while that post is present.
        timeline.updateFragments(true);
        AppStart.settle();

        // JSONObject.put changes bad itself and returns it, so the store gets the same post back
        // with the valid date.
        app.backend.getStore().put(TimelineHandlers.POSTS, bad.put("postedAtUtc", goodDate));
        timeline.updateFragments(true);
        AppStart.settle();
        // Both posts must show after the second update: the one whose date was fixed and the one
        // fetched alongside it.
        assertNotNull(row("Ferry delayed"));
        assertNotNull(row("Ferry back on time"));
    }

    /**
     * Returns the first stored post whose message equals the text exactly, or null when none does;
     * some callers dereference the result straight away.
     */
    private JSONObject post(String message) {
        for (JSONObject post : app.backend.getStore().list(TimelineHandlers.POSTS)) {
            if (post.optString("message").equals(message)) {
                return post;
            }
        }
        return null;
    }

    /** The row of the post in the "All" tab. */
    private View row(String message) {
        ListView list = null;
        for (Fragment fragment : timeline.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, and list == null keeps the first match, so
            // later list fragments are ignored.
            if (fragment instanceof TimeLineListFragment && fragment.getView() != null && list == null) {
                list = (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        assertNotNull(list);
        // A ListView creates its child rows only when laid out, so it is measured and laid out at
        // 1080 by 20000 px, a height meant to create rows further down the list as well.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A prefix match finds rows whose shown text is longer than the message passed in.
            if (((TextView) row.findViewById(R.id.message)).getText().toString().startsWith(message)) {
                return row;
            }
        }
        throw new AssertionError("no post " + message + " in the list");
    }

    /** Opens the post's menu and chooses the item. */
    private static void menu(View anchor, int itemId) {
        // performClick must return true, meaning the anchor had a click listener to open the
        // popup.
        assertTrue(anchor.performClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible, so a menu that hides this option for the current user fails
        // here.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // The popup's own listener is called directly with the item, and settle lets the resulting
        // request finish.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppStart.settle();
    }
}
