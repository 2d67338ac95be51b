/*
 * Checks the novelties module opened from its home button. The first tab shows two items, and the
 * third tab's tag filter keeps only Floating foundation. The details of Electric dredger show its
 * exhibitor and a link. Marking it favourite and going back must list it alone in the second tab.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** the novelties list (LooknFeelModel.TABLE 13), its tag filter, details with favourite and the exhibitor. */
@RunWith(RobolectricTestRunner.class)
public class NoveltiesListActivityTest {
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
    public void listTagFilterDetailsAndFavourite() {
        NoveltiesListActivity novelties = (NoveltiesListActivity) AppStart.openHomeButton(app.toHome(), "Novelties");
        assertEquals(asList("Electric dredger", "Floating foundation"), DirectoryScreens.titles(DirectoryScreens.list(novelties, 0)));
        DirectoryScreens.filterByTag(novelties, 2, "Offshore wind");
        assertEquals(asList("Floating foundation"), DirectoryScreens.titles(DirectoryScreens.list(novelties, 2)));

        DirectoryScreens.clickRow(DirectoryScreens.list(novelties, 0), R.id.title, "Electric dredger");
        NoveltyDetailsActivity details = AppStart.openNext(NoveltyDetailsActivity.class);
        List<String> texts = AppStart.texts(details);
        // The list of texts is used as the failure message, so a failure prints everything the
        // details screen shows.
        assertTrue(texts.toString(), texts.containsAll(asList("Electric dredger", "DredgeCo", "https://example.com/jury/601")));
        details.findViewById(R.id.favorite_add).performClick();
        // Going back returns to the same list screen, whose favourites tab is read again below.
        DirectoryScreens.back(details, novelties);

        assertEquals(asList("Electric dredger"), DirectoryScreens.titles(DirectoryScreens.list(novelties, 1)));
    }
}
