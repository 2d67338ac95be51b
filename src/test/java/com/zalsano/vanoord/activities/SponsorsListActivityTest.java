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

/** J8: the sponsors list, its tag filter and a sponsor's details. */
@RunWith(RobolectricTestRunner.class)
public class SponsorsListActivityTest {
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
    public void listTagFilterAndDetails() {
        SponsorsListActivity sponsors = StandInData.open(SponsorsListActivity.class, new Intent().putExtra("title", "Sponsors"));
        assertEquals(asList("Gold Partner", "Silver Partner"), StandInData.titles(StandInData.list(sponsors, 0)));

        StandInData.clickRow((ListView) StandInData.tab(sponsors, 1).findViewById(R.id.search_by_tags_list),
                R.id.textViewTags, "Dredging");
        assertEquals(asList("Gold Partner"), StandInData.titles(StandInData.list(sponsors, 1)));

        StandInData.clickRow(StandInData.list(sponsors, 1), R.id.title, "Gold Partner");
        SponsorDetailsActivity details = StandInData.openNext(sponsors, SponsorDetailsActivity.class);
        List<String> texts = StandInData.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(asList("Gold Partner", "example.com/gold")));
    }
}
