/*
 * Tests the auctions module from end to end against the backend. From the home screen's Auctions
 * button, the list must show both expected auctions, a row opens its details, and the details'
 * image opens the exhibitor that owns the auction. The Before and After methods give each test its
 * own backend and a freshly reset app state.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the auctions list; an auction's image opens the exhibitor that holds it. */
@RunWith(RobolectricTestRunner.class)
public class AuctionsListActivityTest {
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
    public void listDetailsAndOwningExhibitor() {
        AuctionsListActivity auctions = (AuctionsListActivity) AppStart.openHomeButton(app.toHome(), "Auctions");
        ListView list = (ListView) auctions.findViewById(R.id.list_view);
        assertTrue(DirectoryScreens.titles(list).toString(), DirectoryScreens.titles(list).containsAll(asList("Dredger model", "Signed helmet")));

        DirectoryScreens.clickRow(list, R.id.title, "Dredger model");
        AuctionDetails details = AppStart.openNext(AuctionDetails.class);
        details.findViewById(R.id.image).performClick();
        ExhibitorDetailsActivity exhibitor = AppStart.openNext(ExhibitorDetailsActivity.class);

        // The exhibitor arrives as the id extra; a missing extra reads as the default 0 and fails.
        assertEquals(201, exhibitor.getIntent().getIntExtra("id", 0));
        assertTrue(AppStart.texts(exhibitor).contains("DredgeCo"));
    }
}
