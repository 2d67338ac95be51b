/*
 * Tests a program's details screen, which is opened either through the sessions list or directly
 * with a program id. In the first test, tapping a program with sessions opens its details, and
 * tapping one of its sessions opens that session's details in turn. The session's date then leads,
 * through one more screen, to a calendar insert intent. The second test fills in two rating bars
 * and a message, sends them, and reads back the single rating stored for the program at the
 * backend.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BucketPollHandlers;

/**
 * A program's details against the stand-in's data: speakers, location and sessions (reached from
 * the programs with sessions), adding it to the calendar, and a rating that reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramDetailsActivityTest {
    private AppStart app;

    @Before
    public void startBackend() {
        app = AppStart.withBackend();
        // Each test starts after the home screen has been shown once, then opens its screens
        // directly by intent.
        app.toHome();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void detailsShowSpeakersLocationAndSessions() {
        ProgramSessionsActivity sessions = (ProgramSessionsActivity) AppStart.open(
                new Intent(AppStart.app(), ProgramSessionsActivity.class).putExtra("title", "Program"));
        ExpandableListView days = (ExpandableListView) sessions.findViewById(R.id.program_sessions_list);
        // Group 0 is expanded and the list laid out so that child views exist. Child 0 is the day
        // header and child 1 the first program with sessions.
        days.expandGroup(0);
        days.measure(0, 0);
        days.layout(0, 0, 1000, 5000);
        // the day's header, then the programs with sessions
        View workshops = days.getChildAt(1);
        assertEquals("Workshops", ((TextView) workshops.findViewById(R.id.title)).getText().toString());
        // Flat position 1 matches the child view clicked, the row after the header.
        days.performItemClick(workshops, 1, days.getItemIdAtPosition(1));
        ProgramDetailsActivity details = (ProgramDetailsActivity) AppStart.open(AppStart.nextStarted());

        List<String> texts = AppStart.texts(details.findViewById(R.id.items_container));
        assertTrue(texts.toString(), texts.contains("Ben Smit") && texts.contains("Carla Vos"));
        // Session rows only need to end with the session's title, so text in front of it in the
        // same row is accepted.
        assertTrue(texts.toString(), endsWith(texts, "Workshop: wind turbines") && endsWith(texts, "Workshop: reefs"));

        // a session opens its own details, with its location (on a floor of the floor map)
        View reefs = null;
        for (TextView text : AppStart.findAll(details.findViewById(R.id.items_container), R.id.text)) {
            if (text.getText().toString().endsWith("Workshop: reefs")) {
                // The clickable row is the text's parent. If no text matches, reefs stays null and
                // the click below throws.
                reefs = (View) text.getParent();
            }
        }
        reefs.performClick();
        ProgramDetailsActivity session = (ProgramDetailsActivity) AppStart.open(AppStart.nextStarted());
        texts = AppStart.texts(session.findViewById(R.id.items_container));
        assertTrue(texts.toString(), texts.contains("Meeting room Estuary") && texts.contains("Carla Vos"));

        // Tapping the date starts one screen; opening that screen starts the calendar insert, so
        // two intents are taken in turn.
        session.findViewById(R.id.date).performClick();
        AppStart.open(AppStart.nextStarted());
        Intent calendar = AppStart.nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Workshop: reefs", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Meeting room Estuary", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void aRatingReachesTheBackend() throws Exception {
        ProgramDetailsActivity details = (ProgramDetailsActivity) AppStart.open(
                new Intent(AppStart.app(), ProgramDetailsActivity.class).putExtra("id", 501));
        View container = details.findViewById(R.id.items_container);
        ((RatingBar) container.findViewWithTag(1801)).setRating(4);
        ((RatingBar) container.findViewWithTag(1802)).setRating(5);
        ((EditText) details.findViewById(R.id.rating_message)).setText("Inspiring");
        details.findViewById(R.id.rating_send).performClick();
        // Sending runs in the background; settling lets it reach the backend before the store is
        // queried.
        AppStart.settle();

        List<JSONObject> ratings = app.backend.getStore().find(BucketPollHandlers.RATINGS, "itemId", 501);
        assertEquals(1, ratings.size());
        JSONObject rating = ratings.get(0);
        assertEquals("Inspiring", rating.getString("evaluation"));
        // Collecting into a map makes the check independent of the order in which the ratings were
        // sent. Integer keys hash to themselves, so 1801 falls in bucket 9 and 1802 in bucket 10
        // of a 16-slot table, giving the fixed string below.
        Map<Integer, Integer> rates = new HashMap<>();
        JSONArray sent = rating.getJSONArray("ratings");
        for (int i = 0; i < sent.length(); i++) {
            rates.put(sent.getJSONObject(i).getInt("categoryId"), sent.getJSONObject(i).getInt("rate"));
        }
        assertEquals("{1801=4, 1802=5}", rates.toString());
    }

    /**
     * True when any text ends with the given end; used because a row's text can carry a prefix.
     */
    private static boolean endsWith(List<String> texts, String end) {
        for (String text : texts) {
            if (text.endsWith(end)) {
                return true;
            }
        }
        return false;
    }
}
