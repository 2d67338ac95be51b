package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.vanoord.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BucketPollHandlers;

/** J6: the speakers list, its tag filter, details with favourite and related items, the e-mail form. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersActivityTest {
    private StandInData data;
    private SpeakersActivity speakers;

    @Before
    public void openSpeakers() {
        data = StandInData.synced();
        speakers = StandInData.open(SpeakersActivity.class, new Intent().putExtra("title", "Speakers"));
    }

    @After
    public void stopBackend() {
        data.stop();
    }

    @Test
    public void listAndTagFilter() {
        assertEquals(asList("Dijk, van Anna", "Smit, Ben", "Vos, Carla"), StandInData.titles(StandInData.list(speakers, 0)));

        StandInData.clickRow((ListView) StandInData.tab(speakers, 2).findViewById(R.id.search_by_tags_list),
                R.id.textViewTags, "Offshore wind");

        assertEquals(asList("Smit, Ben"), StandInData.titles(StandInData.list(speakers, 2)));
    }

    @Test
    public void detailsFavouriteShowsInTheFavouritesTab() {
        StandInData.clickRow(StandInData.list(speakers, 0), R.id.title, "Smit, Ben");
        SpeakerDetailsActivity details = StandInData.openNext(speakers, SpeakerDetailsActivity.class);
        List<String> texts = StandInData.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(asList("Ir. Ben Smit", "Van Oord", "Project director", "WindFarm Services")));

        details.findViewById(R.id.favorite_add).performClick();
        StandInData.back(details, speakers);

        assertEquals(asList("Smit, Ben"), StandInData.titles(StandInData.list(speakers, 1)));
    }

    @Test
    public void emailFormRefusesAnEmptyFieldAndSendsTheMail() throws Exception {
        StandInData.clickRow(StandInData.list(speakers, 0), R.id.title, "Dijk, van Anna");
        SpeakerDetailsActivity details = StandInData.openNext(speakers, SpeakerDetailsActivity.class);
        details.findViewById(R.id.email).performClick();
        SendEmailActivity form = StandInData.openNext(details, SendEmailActivity.class);
        ((EditText) form.findViewById(R.id.send_email_name)).setText("Iris");
        ((EditText) form.findViewById(R.id.send_email_address)).setText("iris@example.com");

        form.findViewById(R.id.send_email_send).performClick();
        StandInData.settle();
        assertNotNull(((EditText) form.findViewById(R.id.send_email_message)).getError());
        assertTrue(data.backend.getStore().list(BucketPollHandlers.EMAILS).isEmpty());

        ((EditText) form.findViewById(R.id.send_email_message)).setText("Hello Anna");
        form.findViewById(R.id.send_email_send).performClick();
        StandInData.settle();
        List<JSONObject> mails = data.backend.getStore().list(BucketPollHandlers.EMAILS);
        assertEquals(1, mails.size());
        assertEquals("anna.dijk@example.com", mails.get(0).getString("recipient"));
        assertEquals("Hello Anna", mails.get(0).getString("message"));
        assertTrue(form.isFinishing());
    }
}
