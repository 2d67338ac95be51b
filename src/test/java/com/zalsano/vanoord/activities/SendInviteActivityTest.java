/*
 * Runs an invitation through from start to finish with two users against one backend. The first
 * user sends an invitation from the second user's profile, and the test reads the stored
 * invitation's id and meeting id. After a forced refresh, the second user opens the invitations
 * tab in Messages, finds the row by id and accepts it in the review dialog. The stored state and
 * the program database then show the meeting. The ids read early are the only link between the two
 * halves.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.InvitationsListFragment;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.tasks.DiffUpdateTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** an invitation sent from a profile, accepted in Messages, becomes a meeting in the program. */
@RunWith(RobolectricTestRunner.class)
public class SendInviteActivityTest {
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
    public void acceptedInvitationIsAMeetingInTheProgram() throws Exception {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        // The profile opened is the second user's, so the invitation below is stored with that
        // user as invitedId.
        NetworkingProfileActivity profile = TwoUsers.openProfile(home, TwoUsers.JOOST_ID);
        profile.findViewById(R.id.invite).performClick();
        SendInviteActivity invite = AppStart.openNext(SendInviteActivity.class);
        ((EditText) invite.findViewById(R.id.invite_title)).setText("Coffee at the stand");
        invite.findViewById(R.id.invite_send).performClick();
        AppStart.settle();
        // The form finishes only after a successful send.
        assertTrue("the invitation form stayed open", invite.isFinishing());
        List<JSONObject> invitations = app.backend.getStore().find("invitations", "invitedId", TwoUsers.JOOST_ID);
        assertEquals(1, invitations.size());
        int invitationId = invitations.get(0).getInt("id");
        // The meeting id is read from the stored invitation so the program database can be checked
        // for it after acceptance.
        int meetingId = invitations.get(0).getInt("meetingId");

        // Later, on Joost's side: the refresh the home screen runs when it is due loads the
        // invitations.
        DiffUpdateTask.lastUpdateTime = 0;
        // With DiffUpdateTask.lastUpdateTime reset just above, the home screen shown after the
        // switch treats its refresh as due and loads the second user's invitations.
        home = TwoUsers.switchUser(home, TwoUsers.JOOST, TwoUsers.JOOST_PASSWORD);
        MessagesActivity messages = (MessagesActivity) AppStart.openHomeButton(home, "Messages");
        ((ViewGroup) messages.findViewById(R.id.tabs_container)).getChildAt(1).performClick();
        ListView list = null;
        // The invitations list is taken from whichever fragment is an InvitationsListFragment; if
        // none is attached, list stays null and the check below fails.
        for (Fragment fragment : messages.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InvitationsListFragment) {
                list = (ListView) fragment.getView().findViewById(R.id.list_view);
            }
        }
        assertNotNull(list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's item ids are compared with the stored invitation id, so the right row
            // is found without reading any text.
            if (list.getAdapter().getItemId(i) == invitationId) {
                row = i;
            }
        }
        assertTrue("the invitation is not in Joost's list", row != -1);
        // A null view is passed with the row's position and the invitation id; the click opens the
        // review dialog.
        list.performItemClick(null, row, invitationId);
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.yes).performClick();
        AppStart.settle();

        // Accepting changes the stored state to 1.
        assertEquals(1, app.backend.getStore().get("invitations", invitationId).getInt("state"));
        SQLiteDataHelper db = TwoUsers.db();
        // The helper is released in finally, so the release also happens when an assertion in
        // between fails.
        try {
            ProgramModel meeting = db.getProgramsDAO().queryForId(meetingId);
            assertNotNull("the meeting is not in the program", meeting);
            assertEquals("Coffee at the stand", meeting.getTitle());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
