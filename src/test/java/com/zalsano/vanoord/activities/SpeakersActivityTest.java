/*
 * Drives the speakers screen through the app's own views against a backend started for each test:
 * the list tabs and tag filter, the details screen opened by clicking a row, and the e-mail form
 * opened from the details. Each test starts from the home screen's Speakers button and checks row
 * titles, screen texts or the records in the backend's store.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BucketPollHandlers;

/** the speakers list, its tag filter, details with favourite and related items, the e-mail form. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersActivityTest {
    private AppStart app;
    private SpeakersActivity speakers;

    @Before
    public void openSpeakers() {
        app = AppStart.withBackend();
        // The cast holds only if the Speakers home button opens SpeakersActivity; every test
        // starts from this screen.
        speakers = (SpeakersActivity) AppStart.openHomeButton(app.toHome(), "Speakers");
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void listAndTagFilter() {
        // Tab 0 lists all speakers, titled last name first and sorted; tab 2 holds the tag filter
        // and the rows it leaves.
        assertEquals(asList("Dijk, van Anna", "Smit, Ben", "Vos, Carla"), DirectoryScreens.titles(DirectoryScreens.list(speakers, 0)));

        DirectoryScreens.filterByTag(speakers, 2, "Offshore wind");

        assertEquals(asList("Smit, Ben"), DirectoryScreens.titles(DirectoryScreens.list(speakers, 2)));
    }

    @Test
    public void detailsFavouriteShowsInTheFavouritesTab() {
        DirectoryScreens.clickRow(DirectoryScreens.list(speakers, 0), R.id.title, "Smit, Ben");
        SpeakerDetailsActivity details = AppStart.openNext(SpeakerDetailsActivity.class);
        List<String> texts = AppStart.texts(details);
        assertTrue(texts.toString(), texts.containsAll(asList("Ir. Ben Smit", "Van Oord", "Project director", "WindFarm Services")));

        details.findViewById(R.id.favorite_add).performClick();
        // The favourite set on the details screen must still show after going back, in tab 1 of
        // the list.
        DirectoryScreens.back(details, speakers);

        assertEquals(asList("Smit, Ben"), DirectoryScreens.titles(DirectoryScreens.list(speakers, 1)));
    }

    @Test
    public void emailFormRefusesAnEmptyFieldAndSendsTheMail() throws Exception {
        DirectoryScreens.clickRow(DirectoryScreens.list(speakers, 0), R.id.title, "Dijk, van Anna");
        SpeakerDetailsActivity details = AppStart.openNext(SpeakerDetailsActivity.class);
        details.findViewById(R.id.email).performClick();
        SendEmailActivity form = AppStart.openNext(SendEmailActivity.class);
        ((EditText) form.findViewById(R.id.send_email_name)).setText("Iris");
        ((EditText) form.findViewById(R.id.send_email_address)).setText("iris@example.com");

        // Name and address are filled but the message is empty, so the form must flag the message
        // field and the store must hold no mail.
        form.findViewById(R.id.send_email_send).performClick();
        AppStart.settle();
        assertNotNull(((EditText) form.findViewById(R.id.send_email_message)).getError());
        assertTrue(app.backend.getStore().list(BucketPollHandlers.EMAILS).isEmpty());

        ((EditText) form.findViewById(R.id.send_email_message)).setText("Hello Anna");
        form.findViewById(R.id.send_email_send).performClick();
        AppStart.settle();
        List<JSONObject> mails = app.backend.getStore().list(BucketPollHandlers.EMAILS);
        assertEquals(1, mails.size());
        // The recipient comes from the speaker that was opened, not from the form, and a
        // successful send closes the form.
        assertEquals("anna.dijk@example.com", mails.get(0).getString("recipient"));
        assertEquals("Hello Anna", mails.get(0).getString("message"));
        assertTrue(form.isFinishing());
    }
}
