/*
 * Runs the polls screen end to end against the backend that AppStart starts for each test. A row
 * on the polls list is tapped, and the poll screen is opened from the intent that the tap started.
 * An answer is checked and the vote button clicked, then the backend's vote store is read. The
 * first test passes the poll screen's result back to the list by hand and reopens the poll to find
 * it read-only. The second cuts connectivity before voting, restores it, and opens the polls again
 * to see the kept vote sent exactly once. The `app` field is assigned inside each test, so the
 * @After hook depends on every test setting it first.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import backend.BucketPollHandlers;

/** the polls from their home button: a vote is sent once (or kept while offline), then the poll shows as voted. */
@RunWith(RobolectricTestRunner.class)
public class PollActivityTest {
    private AppStart app;

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void voteIsSentOnceAndThePollThenShowsVoted() {
        app = AppStart.withBackend();
        MainActivity home = app.toHome();
        PollsActivity polls = (PollsActivity) AppStart.openHomeButton(home, "Polls");
        View row = row(polls, "Best session");
        // Baseline for the check after the result comes back: before any vote, the row's voted
        // marker is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.poll_voted).getVisibility());

        Intent started = tap(row);
        PollActivity poll = (PollActivity) AppStart.open(started);
        assertEquals(View.VISIBLE, poll.findViewById(R.id.poll_vote).getVisibility());
        ((RadioButton) poll.findViewById(1512)).setChecked(true);
        poll.findViewById(R.id.poll_vote).performClick();
        // Lets the vote's send finish before the store is read; without it the count below could
        // still be zero.
        AppStart.settle();

        List<JSONObject> votes = app.backend.getStore().list(BucketPollHandlers.VOTES);
        assertEquals(1, votes.size());
        // The stored answerId is the id of the radio button checked above, 1512, so the vote
        // carries the chosen button and not a list position.
        assertEquals(1512, votes.get(0).optInt("answerId"));
        assertEquals(View.GONE, poll.findViewById(R.id.poll_vote).getVisibility());
        assertTrue(((TextView) poll.findViewById(R.id.poll_voted)).getText().toString().startsWith("Thanks!"));

        // Robolectric does not pass results between activities by itself. Passing the poll's own
        // result code and intent to the list is what lets the list refresh the row's voted marker.
        shadowOf(polls).receiveResult(started, shadowOf(poll).getResultCode(), shadowOf(poll).getResultIntent());
        assertEquals(View.VISIBLE, row(polls, "Best session").findViewById(R.id.poll_voted).getVisibility());
        // Reopening with the same intent builds a new screen, so its hidden vote button and
        // disabled answer 1511 must come from stored state, not from the earlier screen.
        PollActivity again = (PollActivity) AppStart.open(started);
        assertEquals(View.GONE, again.findViewById(R.id.poll_vote).getVisibility());
        assertFalse(again.findViewById(1511).isEnabled());
        // Still one vote after reopening, so opening an already voted poll sends nothing.
        assertEquals(1, app.backend.getStore().list(BucketPollHandlers.VOTES).size());
    }

    @Test
    public void aVoteMadeOfflineIsKeptAndSentOnceThePollsOpenOnline() {
        app = AppStart.withBackend();
        MainActivity home = app.toHome();
        PollsActivity polls = (PollsActivity) AppStart.openHomeButton(home, "Polls");
        Intent started = tap(row(polls, "Best session"));
        PollActivity poll = (PollActivity) AppStart.open(started);
        // Connectivity is cut only after the poll screen has loaded, so the poll itself came from
        // the backend online.
        setConnected(false);
        ((RadioButton) poll.findViewById(1512)).setChecked(true);
        poll.findViewById(R.id.poll_vote).performClick();
        AppStart.settle();
        assertEquals(View.GONE, poll.findViewById(R.id.poll_vote).getVisibility());
        assertTrue(((TextView) poll.findViewById(R.id.poll_voted)).getText().toString().startsWith("Thanks!"));
        // The screen already thanks the user, yet the backend holds no vote: the vote is kept
        // locally while offline.
        assertEquals(0, app.backend.getStore().list(BucketPollHandlers.VOTES).size());

        setConnected(true);
        PollActivity reopened = (PollActivity) AppStart.open(started);
        assertEquals("the kept vote was dropped", View.GONE, reopened.findViewById(R.id.poll_vote).getVisibility());
        // Opening the polls online is what sends the kept vote; the second opening below checks it
        // is not sent again.
        AppStart.openHomeButton(home, "Polls");
        List<JSONObject> votes = app.backend.getStore().list(BucketPollHandlers.VOTES);
        assertEquals(1, votes.size());
        assertEquals(1512, votes.get(0).optInt("answerId"));
        AppStart.openHomeButton(home, "Polls");
        assertEquals("sent twice", 1, app.backend.getStore().list(BucketPollHandlers.VOTES).size());
    }

    /**
     * Replaces the active network in the ConnectivityManager shadow with a Wi-Fi network. Both its
     * detailed state and its connected flag follow `connected`, so the app sees a consistent
     * network either way.
     */
    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) AppStart.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Taps the poll's row; the intent of the poll screen it starts. */
    private static Intent tap(View row) {
        // The row's parent is the list. The adapter position is taken from the view because the
        // row's index in the data is not fixed.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppStart.settle();
        // Returns the intent the click started, which the tests reuse to open the same poll again
        // later.
        return AppStart.nextStarted();
    }

    private static View row(PollsActivity polls, String title) {
        ListView list = (ListView) polls.findViewById(R.id.list_view);
        // A ListView creates no child rows until it is measured and laid out. A height of 20000
        // makes every poll row exist at once, so a row cannot be missed by being off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares against the CharSequence directly, so a styled text with the
            // same characters still matches.
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        // A missing title fails the test with its name instead of returning null.
        throw new AssertionError("no poll " + title);
    }
}
