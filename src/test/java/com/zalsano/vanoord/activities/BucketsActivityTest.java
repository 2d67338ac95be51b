/*
 * Takes a bucket-list goal through its whole life against the test backend: while logged in, the
 * test creates the goal on the details screen, marks it done with the status slider, then deletes
 * it from the second tab. The system's result delivery is replaced by save, which hands the
 * details screen's result back to the list by hand. After each step the test checks both the goals
 * stored by the backend and the rows the list shows. The started field links openForResult to
 * save, so every save must follow an openForResult that recorded the matching intent.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.BucketsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BucketPollHandlers;

/** Iris's bucket list from its home button: a goal is created, completed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BucketsActivityTest {
    private AppStart app;

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void goalIsCreatedCompletedAndDeleted() {
        // The backend is started inside the test rather than in a @Before, and stopBackend relies
        // on this assignment having run.
        app = AppStart.withBackend();
        MainActivity home = app.toHomeLoggedIn("iris@example.com", "iris-pass");
        BucketsActivity buckets = (BucketsActivity) AppStart.openHomeButton(home, "Bucket list");
        assertNotNull(row(buckets, 0, "Meet five dredging suppliers"));

        buckets.findViewById(R.id.add_new_goal).performClick();
        BucketDetailsActivity create = (BucketDetailsActivity) openForResult(buckets);
        ((TextView) create.findViewById(R.id.bucket_goal_title)).setText("Sail on a dredger");
        save(buckets, create);
        JSONObject goal = goal("Sail on a dredger");
        // Right after creation, the stored goal must carry this userId and a status of 0.
        assertEquals(1601, goal.optInt("userId"));
        assertEquals(0, goal.optInt("status"));

        View row = row(buckets, 0, "Sail on a dredger");
        ListView list = (ListView) row.getParent();
        // The row's position is looked up rather than assumed, because the new goal can sit at any
        // index in the first tab.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        BucketDetailsActivity edit = (BucketDetailsActivity) openForResult(buckets);
        ((SeekBar) edit.findViewById(R.id.bucket_goal_status)).setProgress(100);
        save(buckets, edit);
        assertTrue(goal("Sail on a dredger").optBoolean("isCompleted"));

        ((TabLayout) buckets.findViewById(R.id.titles)).getTabAt(1).select();
        // Lets the pager create and fill the newly selected page before row looks for it there.
        AppStart.settle();
        View completed = row(buckets, 1, "Sail on a dredger");
        // the adapter gives the remove button the goal's id
        completed.findViewById(goal.optInt("id")).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirms the removal. The backend's goal and the row in the second tab must both be gone
        // afterwards.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertNull(goal("Sail on a dredger"));
        assertNull(row(buckets, 1, "Sail on a dredger"));
    }

    /**
     * The intent that the list started most recently. openForResult sets it and save passes it
     * back with the result, and it stays null until the first openForResult.
     */
    private Intent started;

    private Activity openForResult(Activity caller) {
        // Settles first so that the click's startActivity has been recorded before nextStarted
        // reads it.
        AppStart.settle();
        started = AppStart.nextStarted();
        return AppStart.open(started);
    }

    /** Saves the goal and gives its result back to the list, as the system does. */
    private void save(BucketsActivity buckets, BucketDetailsActivity details) {
        // The order matters here. Save, then settle, then confirm the screen is finishing. Only
        // then is the result delivered, followed by another settle so the list can reload.
        details.findViewById(R.id.bucket_goal_save).performClick();
        AppStart.settle();
        assertTrue(details.isFinishing());
        shadowOf(buckets).receiveResult(started, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppStart.settle();
    }

    private JSONObject goal(String title) {
        // Scans every goal in the backend store and returns the first one whose title matches.
        // With duplicate titles the earliest wins, and null means no goal has that title.
        for (JSONObject goal : app.backend.getStore().list(BucketPollHandlers.GOALS)) {
            if (goal.optString("title").equals(title)) {
                return goal;
            }
        }
        return null;
    }

    /** The row of the goal in the tab's list, or null. */
    private static View row(BucketsActivity buckets, int tab, String title) {
        BucketsFragment page = null;
        int index = 0;
        for (Fragment fragment : buckets.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BucketsFragment && index++ == tab) {
                page = (BucketsFragment) fragment;
            }
        }
        assertNotNull(page);
        ListView list = (ListView) page.getView().findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the String with the CharSequence the TextView holds, so a
            // styled text still matches on its characters.
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        return null;
    }
}
