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

import java.util.List;

/** J10: the novelties list (LooknFeelModel.TABLE 13), its tag filter, details with favourite and the exhibitor. */
@RunWith(RobolectricTestRunner.class)
public class NoveltiesListActivityTest {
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
    public void listTagFilterDetailsAndFavourite() {
        NoveltiesListActivity novelties = StandInData.open(NoveltiesListActivity.class, new Intent().putExtra("title", "Novelties"));
        assertEquals(asList("Electric dredger", "Floating foundation"), StandInData.titles(StandInData.list(novelties, 0)));
        StandInData.tab(novelties, 2);
        StandInData.clickRow((ListView) novelties.findViewById(R.id.search_by_tags_list), R.id.textViewTags, "Offshore wind");
        assertEquals(asList("Floating foundation"), StandInData.titles(StandInData.list(novelties, 2)));

        StandInData.clickRow(StandInData.list(novelties, 0), R.id.title, "Electric dredger");
        NoveltyDetailsActivity details = StandInData.openNext(novelties, NoveltyDetailsActivity.class);
        List<String> texts = StandInData.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(asList("Electric dredger", "DredgeCo", "https://example.com/jury/601")));
        details.findViewById(R.id.favorite_add).performClick();
        StandInData.back(details, novelties);

        assertEquals(asList("Electric dredger"), StandInData.titles(StandInData.list(novelties, 1)));
    }
}
