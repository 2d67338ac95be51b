/*
 * Logs Iris in, opens Joost's networking profile and checks his name. It then marks him favourite,
 * closes the profile and opens it again. The reopened screen must show the remove button instead
 * of the add button, and Joost's row in the local database must be flagged favourite, so the
 * choice outlives the screen.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;
import com.zalsano.vanoord.db.SQLiteDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the attendee list (module 62), a profile from it and a favourite contact that sticks. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsUsersActivityTest {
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
    public void attendeeProfileShowsAndAFavouriteSticks() {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        NetworkingProfileActivity profile = TwoUsers.openProfile(home, TwoUsers.JOOST_ID);
        assertEquals("Joost Visser", ((TextView) profile.findViewById(R.id.title)).getText().toString());

        profile.findViewById(R.id.favorite_add).performClick();
        // Finishing the first profile makes the checks below read a newly created screen, not the
        // state of the one that was clicked.
        profile.finish();
        profile = TwoUsers.openProfile(home, TwoUsers.JOOST_ID);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.favorite_remove).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.favorite_add).getVisibility());
        SQLiteDataHelper db = TwoUsers.db();
        try {
            // Reads Joost's stored user row rather than the screen, showing the favourite reached
            // the database.
            assertTrue(db.getMMUserDAO().queryForId(TwoUsers.JOOST_ID).isFavorite());
        } finally {
            // Balances the db() call even when the assertion throws.
            OpenHelperManager.releaseHelper();
        }
    }
}
