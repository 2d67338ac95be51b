/*
 * Drives the events list for a logged-in user against the test backend and checks the app's local
 * database after each action. A public event is tapped in the upcoming list and downloaded from
 * its preview, and must then be stored as downloaded with content pages. A private event must
 * reject a wrong code in the code dialog, open with the right one, and lose its row flag and pages
 * when deleted. A third test checks that the backend's beacon customer record holds the code of
 * the downloaded event, then an empty code after removal. Every database helper here pairs
 * OpenHelperManager.getHelper with releaseHelper in a finally block.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.EventsListFragment;
import com.zalsano.vanoord.utils.NetworkingUtils;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.InBeaconHandlers;

/**
 * the events list shows the public events; downloading one brings its content; a private
 * event opens with its code only; removing an event removes its content.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsListActivityTest {
    private AppStart app;
    private Activity events;

    @Before
    public void openEvents() {
        app = AppStart.withBackend();
        // the events the user follows are kept with the networking account
        MainActivity home = app.toHomeLoggedIn("iris@example.com", "iris-pass");
        events = AppStart.openHomeButton(home, "Events");
        assertEquals(EventsListActivity.class, events.getClass());
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void publicEventDownloadsItsContent() {
        ListView upcoming = (ListView) upcomingList().getView().findViewById(R.id.list1);
        // The upcoming list must hold exactly one public event.
        assertEquals(1, upcoming.getAdapter().getCount());
        assertEquals("Maritime Expo", ((TextView) upcoming.getChildAt(0).findViewById(R.id.title)).getText().toString());

        upcoming.getChildAt(0).performClick();
        Activity preview = AppStart.openNext(EventPreviewActivity.class);
        preview.findViewById(R.id.download_event).performClick();
        AppStart.settle();

        // After the download, the preview starts the details screen. The event id comes from its
        // "event_id" extra, which is 0 when the extra is missing.
        Intent details = AppStart.nextStarted();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        int eventId = details.getIntExtra("event_id", 0);
        assertTrue(isDownloaded(eventId));
        // Downloading must store at least one content page for the event in the local database.
        assertTrue(contentPages(eventId) > 0);
    }

    /** inBeacon's customer for the user holds the codes of the events downloaded, none once removed. */
    @Test
    public void theInBeaconCustomerFollowsTheDownloadedEvents() throws Exception {
        // Prepares the backend store through passBeacon for the current user token before anything
        // is downloaded.
        InBeaconHandlers.passBeacon(app.backend.getStore(), NetworkingUtils.getUserToken(), 2051);
        ListView upcoming = (ListView) upcomingList().getView().findViewById(R.id.list1);
        upcoming.getChildAt(0).performClick();
        AppStart.openNext(EventPreviewActivity.class).findViewById(R.id.download_event).performClick();
        AppStart.settle();
        Intent opened = AppStart.nextStarted();
        // The expected code is read from the locally stored event, not from the backend.
        String code = eventCode(opened.getIntExtra("event_id", 0));
        assertEquals(code, customer().getString("EventCode"));

        AppStart.open(opened).findViewById(R.id.delete_event).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // After removal the key must still be present with an empty string. getString throws when
        // the key is absent, which is why the test declares Exception.
        assertEquals("", customer().getString("EventCode"));
    }

    private JSONObject customer() {
        // Looks up the customer whose "name" equals the user token and takes the first match. With
        // no match, get(0) throws.
        return app.backend.getStore().find(InBeaconHandlers.CUSTOMERS, "name", NetworkingUtils.getUserToken()).get(0);
    }

    private String eventCode(int eventId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(events, SQLiteDataHelper.class);
        try {
            return helper.getEventsDAO().queryForId(eventId).getCode();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void privateEventOpensWithItsCodeOnlyAndCanBeRemoved() {
        // A wrong code must start nothing and must leave the dialog open, so the dialog is
        // dismissed by hand before the next try.
        Dialog wrong = enterCode("WRONG9");
        assertNull("opened with a wrong code", AppStart.nextStarted());
        assertTrue(wrong.isShowing());
        wrong.dismiss();

        enterCode("DREDGE1");
        Intent opened = AppStart.nextStarted();
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        int eventId = opened.getIntExtra("event_id", 0);
        // A code that is accepted both downloads the event and stores its content pages.
        assertTrue(isDownloaded(eventId));
        assertTrue(contentPages(eventId) > 0);

        Activity details = AppStart.open(opened);
        details.findViewById(R.id.delete_event).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Deleting must clear the downloaded flag (or the row itself) and every content page with
        // this eventId.
        assertFalse(isDownloaded(eventId));
        assertEquals(0, contentPages(eventId));
    }

    /**
     * The first EventsListFragment in fragment-manager order is treated as the upcoming list. No
     * such fragment fails the test.
     */
    private Fragment upcomingList() {
        for (Fragment fragment : ((EventsListActivity) events).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsListFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no events list");
    }

    /** Enters the code in the event code dialog and lets the check run. */
    private Dialog enterCode(String code) {
        // Selects the private-event menu item, which shows a new code dialog each time, so
        // getLatestDialog picks up this one.
        shadowOf(events).clickMenuItem(R.id.action_private_event);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.code)).setText(code);
        dialog.findViewById(R.id.log_in).performClick();
        AppStart.settle();
        return dialog;
    }

    private boolean isDownloaded(int eventId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(events, SQLiteDataHelper.class);
        try {
            // queryForId returns null once the event row is gone, so a missing row counts as not
            // downloaded, the same as a row whose flag is off.
            return helper.getEventsDAO().queryForId(eventId) != null && helper.getEventsDAO().queryForId(eventId).isDownload();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private long contentPages(int eventId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(events, SQLiteDataHelper.class);
        try {
            // Counts the content pages whose eventId column equals the id. The count is 0 when
            // none remain.
            return helper.getContentPagesDAO().queryForEq("eventId", eventId).size();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
