package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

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
    private StandInData data;

    @Before
    public void sync() {
        data = StandInData.synced();
    }

    @After
    public void stopBackend() {
        data.stop();
    }

    @Test
    public void personalNewsShowsOnlyTheUsersNews() {
        NewsActivity news = StandInData.open(NewsActivity.class, new Intent().putExtra("title", "News"));

        // the stand-in's config has personal news on; without a login the user has none
        assertEquals(Collections.emptyList(), StandInData.titles(StandInData.list(news, 0)));
    }

    @Test
    public void listTagFilterDetailsAndFavourite() {
        data.backend.getStore().setConfigValue("module.personalNewsEnabled", "false");
        StandInData.resync();
        NewsActivity news = StandInData.open(NewsActivity.class, new Intent().putExtra("title", "News"));
        assertEquals(asList("Registration is open", "New speaker announced"), StandInData.titles(StandInData.list(news, 0)));

        StandInData.clickRow((ListView) StandInData.tab(news, 2).findViewById(R.id.search_by_tags_list),
                R.id.textViewTags, "Offshore wind");
        assertEquals(asList("New speaker announced"), StandInData.titles(StandInData.list(news, 2)));

        StandInData.clickRow(StandInData.list(news, 0), R.id.title, "Registration is open");
        NewsDetailsActivity details = StandInData.openNext(news, NewsDetailsActivity.class);
        assertTrue(StandInData.texts(details.getWindow().getDecorView()).containsAll(asList("Registration is open", "Press release")));
        details.findViewById(R.id.favorite_add).performClick();
        StandInData.back(details, news);

        assertEquals(asList("Registration is open"), StandInData.titles(StandInData.list(news, 1)));
    }
}
