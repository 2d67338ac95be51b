/*
 * Walks the sponsors screen in one test. It checks the full list in tab 0 and the same list
 * narrowed by a tag in tab 1. It then opens the details screen by clicking the remaining row; its
 * texts must include the sponsor's title and web address.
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

/** the sponsors list, its tag filter and a sponsor's details. */
@RunWith(RobolectricTestRunner.class)
public class SponsorsListActivityTest {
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
    public void listTagFilterAndDetails() {
        SponsorsListActivity sponsors = (SponsorsListActivity) AppStart.openHomeButton(app.toHome(), "Sponsors");
        assertEquals(asList("Gold Partner", "Silver Partner"), DirectoryScreens.titles(DirectoryScreens.list(sponsors, 0)));

        // The test expects the tag to keep only the gold sponsor's row, which is then clicked to
        // open its details.
        DirectoryScreens.filterByTag(sponsors, 1, "Dredging");
        assertEquals(asList("Gold Partner"), DirectoryScreens.titles(DirectoryScreens.list(sponsors, 1)));

        DirectoryScreens.clickRow(DirectoryScreens.list(sponsors, 1), R.id.title, "Gold Partner");
        SponsorDetailsActivity details = AppStart.openNext(SponsorDetailsActivity.class);
        List<String> texts = AppStart.texts(details);
        assertTrue(texts.toString(), texts.containsAll(asList("Gold Partner", "example.com/gold")));
    }
}
