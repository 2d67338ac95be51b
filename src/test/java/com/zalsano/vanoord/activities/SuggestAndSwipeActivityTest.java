/*
 * Checks that two users liking each other in suggest and swipe produces a match. The first user
 * logs in and likes the second, and the test confirms a swipe record with state 1 in the backend
 * store. It then switches to the second user, who likes back. The second page of the pager must
 * list the first user as the only match.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TwoUsers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** suggest and swipe (module 55): a like on each side makes a match. */
@RunWith(RobolectricTestRunner.class)
public class SuggestAndSwipeActivityTest {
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
    public void likesOnBothSidesMakeAMatch() {
        MainActivity home = app.toHomeLoggedIn(TwoUsers.IRIS, TwoUsers.IRIS_PASSWORD);
        like(home, "Joost Visser");
        boolean liked = false;
        for (JSONObject choice : app.backend.getStore().find("swipes", "userId", TwoUsers.IRIS_ID)) {
            // Any record from the first user towards the second with state 1 counts. Records in
            // other states or towards others are ignored, and optInt gives 0 for a missing field,
            // so such rows never match.
            liked |= choice.optInt("otherId") == TwoUsers.JOOST_ID && choice.optInt("state") == 1;
        }
        assertTrue("Iris's like did not reach the stand-in", liked);

        home = TwoUsers.switchUser(home, TwoUsers.JOOST, TwoUsers.JOOST_PASSWORD);
        SuggestAndSwipeActivity swipe = like(home, "Iris Mulder");
        ((ViewPager) swipe.findViewById(R.id.suggest_pager)).setCurrentItem(1);
        AppStart.settle();
        ListView matches = (ListView) swipe.findViewById(R.id.list);
        assertEquals(View.VISIBLE, matches.getVisibility());
        assertEquals(1, matches.getAdapter().getCount());
        // The match is compared by adapter item id, so the adapter must use user ids as item ids.
        assertEquals(TwoUsers.IRIS_ID, matches.getAdapter().getItemId(0));
    }

    /**
     * Opens suggest and swipe, skips the cards up to the user's and likes that one; the upload
     * service the choices start runs as the system would run it.
     */
    private static SuggestAndSwipeActivity like(MainActivity home, String name) {
        SuggestAndSwipeActivity swipe = (SuggestAndSwipeActivity) AppStart.openHomeButton(home, "Suggest & Swipe");
        TextView card = (TextView) swipe.findViewById(R.id.suggest_card).findViewById(R.id.title);
        // Dislikes at most 20 cards to reach the named user. Each pass first checks that the card
        // is still showing, since a hidden card means no more suggestions.
        for (int i = 0; i < 20 && !name.contentEquals(card.getText()); i++) {
            assertEquals("no card for " + name, View.VISIBLE, swipe.findViewById(R.id.suggest_card).getVisibility());
            swipe.findViewById(R.id.suggest_dislike).performClick();
            AppStart.settle();
            AppStart.runStartedServices();
        }
        assertTrue("no card for " + name, name.contentEquals(card.getText()));
        swipe.findViewById(R.id.suggest_like).performClick();
        AppStart.settle();
        AppStart.runStartedServices();
        return swipe;
    }
}
