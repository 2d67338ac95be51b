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

/** J23: an invitation sent from a profile, accepted in Messages, becomes a meeting in the program. */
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
        NetworkingProfileActivity profile = TwoUsers.openProfile(home, TwoUsers.JOOST_ID);
        profile.findViewById(R.id.invite).performClick();
        SendInviteActivity invite = AppStart.openNext(SendInviteActivity.class);
        ((EditText) invite.findViewById(R.id.invite_title)).setText("Coffee at the stand");
        invite.findViewById(R.id.invite_send).performClick();
        AppStart.settle();
        assertTrue("the invitation form stayed open", invite.isFinishing());
        List<JSONObject> invitations = app.backend.getStore().find("invitations", "invitedId", TwoUsers.JOOST_ID);
        assertEquals(1, invitations.size());
        int meetingId = invitations.get(0).getInt("meetingId");

        home = TwoUsers.switchUser(home, TwoUsers.JOOST, TwoUsers.JOOST_PASSWORD);
        // Later on: the periodic refresh on opening a screen loads the invitations.
        DiffUpdateTask.lastUpdateTime = 0;
        MessagesActivity messages = (MessagesActivity) AppStart.openHomeButton(home, "Messages");
        ((ViewGroup) messages.findViewById(R.id.tabs_container)).getChildAt(1).performClick();
        ListView list = null;
        for (Fragment fragment : messages.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InvitationsListFragment) {
                list = (ListView) fragment.getView().findViewById(R.id.list_view);
            }
        }
        assertNotNull(list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.yes).performClick();
        AppStart.settle();

        assertEquals(1, app.backend.getStore().find("invitations", "state", 1).size());
        SQLiteDataHelper db = TwoUsers.db();
        try {
            List<ProgramModel> meetings = db.getProgramsDAO().queryForEq("usedForMeetings", true);
            assertEquals(1, meetings.size());
            assertEquals(meetingId, meetings.get(0).getId());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
