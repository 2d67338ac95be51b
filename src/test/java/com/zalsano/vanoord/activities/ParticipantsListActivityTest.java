package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.utils.ActivityUnits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: the participants module behind the participants code, its list and a participant's details. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsListActivityTest {
    private StandInData data;
    private SponsorsListActivity from;

    @Before
    public void sync() {
        data = StandInData.synced();
        from = StandInData.open(SponsorsListActivity.class, new Intent());
    }

    @After
    public void stopBackend() {
        data.stop();
    }

    @Test
    public void theCodeOpensTheList() {
        ActivityUnits.goToModuleByActionType(14, from, "Participants", null);
        StandInData.settle();
        enterCode("1234");
        assertNull("opened with a wrong code", shadowOf(from).getNextStartedActivity());
        enterCode("4711");
        ParticipantsListActivity participants = StandInData.openNext(from, ParticipantsListActivity.class);
        assertEquals(asList("Dirk Bos", "Ms. Eva de Jong"), StandInData.titles(StandInData.list(participants, 0)));

        // the code is taken for the next visits
        assertTrue(Settings.get().getBoolean("participantsLoggedIn"));
    }

    @Test
    public void detailsFavouriteShowsInTheFavouritesTab() {
        ParticipantsListActivity participants = StandInData.open(ParticipantsListActivity.class, new Intent().putExtra("title", "Participants"));
        StandInData.clickRow(StandInData.list(participants, 0), R.id.title, "Ms. Eva de Jong");
        ParticipantDetailsActivity details = StandInData.openNext(participants, ParticipantDetailsActivity.class);
        assertTrue(StandInData.texts(details.getWindow().getDecorView()).containsAll(asList("Coast Advisors", "Consultant")));
        details.findViewById(R.id.favorite_add).performClick();
        StandInData.back(details, participants);

        assertEquals(asList("Ms. Eva de Jong"), StandInData.titles(StandInData.list(participants, 1)));
    }

    private static void enterCode(String code) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no participants code asked", dialog);
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInData.settle();
    }
}
