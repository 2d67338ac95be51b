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

import java.util.Collections;

/** J9: the news list (newest first), its tag filter, details with favourite. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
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
    public void personalNewsShowsOnlyTheUsersNews() {
        NewsActivity news = (NewsActivity) AppStart.openHomeButton(app.toHome(), "News");

        // the stand-in's config has personal news on; without a login the user has none
        assertEquals(Collections.emptyList(), DirectoryScreens.titles(DirectoryScreens.list(news, 0)));
    }

    @Test
    public void listTagFilterDetailsAndFavourite() {
        app.backend.getStore().setConfigValue("module.personalNewsEnabled", "false");
        NewsActivity news = (NewsActivity) AppStart.openHomeButton(app.toHome(), "News");
        assertEquals(asList("Registration is open", "New speaker announced"), DirectoryScreens.titles(DirectoryScreens.list(news, 0)));

        DirectoryScreens.filterByTag(news, 2, "Offshore wind");
        assertEquals(asList("New speaker announced"), DirectoryScreens.titles(DirectoryScreens.list(news, 2)));

        DirectoryScreens.clickRow(DirectoryScreens.list(news, 0), R.id.title, "Registration is open");
        NewsDetailsActivity details = AppStart.openNext(NewsDetailsActivity.class);
        assertTrue(AppStart.texts(details).containsAll(asList("Registration is open", "Press release")));
        details.findViewById(R.id.favorite_add).performClick();
        DirectoryScreens.back(details, news);

        assertEquals(asList("Registration is open"), DirectoryScreens.titles(DirectoryScreens.list(news, 1)));
    }
}
