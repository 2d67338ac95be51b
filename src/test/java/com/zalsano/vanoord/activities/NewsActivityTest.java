/*
 * Exercises the news module reached from the home button. With personal news on, a guest sees an
 * empty first tab. With it off, the list is newest first, the third tab filters by tag, and a
 * favourite set in the details shows up in the second tab. The last test empties every item's
 * tags, forces an update on resume, and checks that the filter tab is dropped, leaving two tabs
 * and two pages.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.tasks.DiffUpdateTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** the news list (newest first), its tag filter, details with favourite. */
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
        // Set before the screen opens, so the module is built without personal news.
        app.backend.getStore().setConfigValue("module.personalNewsEnabled", "false");
        NewsActivity news = (NewsActivity) AppStart.openHomeButton(app.toHome(), "News");
        // The expected order is newest first.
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

    @Test
    public void theOpenFilterTabGoesWhenAnUpdateLeavesTheNewsWithoutTags() throws Exception {
        app.backend.getStore().setConfigValue("module.personalNewsEnabled", "false");
        AppStart.tapHomeButton(app.toHome(), "News");
        // The screen is built from the intent the tap started, under its own controller, so that
        // the test can later pause and resume it.
        ActivityController<NewsActivity> screen = Robolectric.buildActivity(NewsActivity.class, AppStart.nextStarted()).setup();
        AppStart.settle();
        NewsActivity news = screen.get();
        DirectoryScreens.tab(news, 2);

        for (JSONObject item : app.backend.getStore().list("news")) {
            // put returns the same JSONObject, so each item is stored back with an empty tags
            // array.
            app.backend.getStore().put("news", item.put("tags", new JSONArray()));
        }
        // back on the screen once the update is due
        DiffUpdateTask.lastUpdateTime = 0;
        // Pausing and resuming brings the screen back, which runs the update check; settling lets
        // the update and the tab rebuild finish.
        screen.pause().resume();
        AppStart.settle();

        // Two tabs remain of the three that had the filter tab at index 2.
        assertEquals(2, ((TabLayout) news.findViewById(R.id.titles)).getTabCount());
        assertEquals(2, ((ViewPager) news.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
