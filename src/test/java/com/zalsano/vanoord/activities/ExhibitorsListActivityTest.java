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

/** J7: the exhibitors list (LooknFeelModel.TABLE 2), its tag filter, details with favourite and related items. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsListActivityTest {
    private StandInData data;
    private ExhibitorsListActivity exhibitors;

    @Before
    public void openExhibitors() {
        data = StandInData.synced();
        exhibitors = StandInData.open(ExhibitorsListActivity.class, new Intent().putExtra("title", "Exhibitors"));
    }

    @After
    public void stopBackend() {
        data.stop();
    }

    @Test
    public void listTagFilterDetailsAndFavourite() {
        assertEquals(asList("DredgeCo", "WindFarm Services"), StandInData.titles(StandInData.list(exhibitors, 0)));
        StandInData.tab(exhibitors, 2);
        StandInData.clickRow((ListView) exhibitors.findViewById(R.id.search_by_tags_list), R.id.textViewTags, "Sustainability");
        assertEquals(asList("WindFarm Services"), StandInData.titles(StandInData.list(exhibitors, 2)));

        StandInData.clickRow(StandInData.list(exhibitors, 0), R.id.title, "DredgeCo");
        ExhibitorDetailsActivity details = StandInData.openNext(exhibitors, ExhibitorDetailsActivity.class);
        List<String> texts = StandInData.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(asList("DredgeCo", "Anna van Dijk", "Electric dredger")));
        details.findViewById(R.id.favorite_add).performClick();
        StandInData.back(details, exhibitors);

        assertEquals(asList("DredgeCo"), StandInData.titles(StandInData.list(exhibitors, 1)));
    }
}
