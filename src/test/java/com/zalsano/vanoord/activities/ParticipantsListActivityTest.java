/*
 * Checks the code-protected participants module. Tapping its home button brings up a code dialog.
 * A wrong code starts nothing, while the right one opens the list and sets the
 * participantsLoggedIn flag. A participant's details are then opened and marked favourite, and the
 * participant must show up in the second tab.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** the participants module behind the participants code, its list and a participant's details. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsListActivityTest {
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
    public void theCodeOpensTheListAndAFavouriteShowsInTheFavouritesTab() {
        AppStart.tapHomeButton(app.toHome(), "Participants");
        enterCode("1234");
        // 1234 is refused, so nothing was started after its dialog was submitted.
        assertNull("opened with a wrong code", AppStart.nextStarted());
        enterCode("4711");
        ParticipantsListActivity participants = AppStart.openNext(ParticipantsListActivity.class);
        // The first tab lists every participant, in the order shown.
        assertEquals(asList("Dirk Bos", "Ms. Eva de Jong"), DirectoryScreens.titles(DirectoryScreens.list(participants, 0)));
        // the code is taken for the next visits
        assertTrue(Settings.get().getBoolean("participantsLoggedIn"));

        DirectoryScreens.clickRow(DirectoryScreens.list(participants, 0), R.id.title, "Ms. Eva de Jong");
        ParticipantDetailsActivity details = AppStart.openNext(ParticipantDetailsActivity.class);
        assertTrue(AppStart.texts(details).containsAll(asList("Coast Advisors", "Consultant")));
        details.findViewById(R.id.favorite_add).performClick();
        DirectoryScreens.back(details, participants);

        // Only the participant marked favourite appears in the second tab.
        assertEquals(asList("Ms. Eva de Jong"), DirectoryScreens.titles(DirectoryScreens.list(participants, 1)));
    }

    /**
     * Types the code into the newest AlertDialog's custom view, which must be an EditText, then
     * presses the positive button and settles so the app finishes checking the code.
     */
    private static void enterCode(String code) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog was shown, getLatestAlertDialog gives null and this fails with a clear
        // message instead of a NullPointerException.
        assertNotNull("no participants code asked", dialog);
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
    }
}
