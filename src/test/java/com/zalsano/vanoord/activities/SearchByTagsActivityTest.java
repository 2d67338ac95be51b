package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J18: a tag finds the items of several modules. */
@RunWith(RobolectricTestRunner.class)
public class SearchByTagsActivityTest {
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
    public void aTagFindsItemsOfTwoModules() {
        // the modules' order in the results (the stand-in's data gives only the users' order)
        String[] modules = {"exhibitors", "sponsors", "schedules", "news", "horecas", "touristInfo", "novelty", "facility", "speakers"};
        for (int i = 0; i < modules.length; i++) {
            data.backend.getStore().setConfigValue("categories." + modules[i] + ".order", String.valueOf(i + 2));
        }
        StandInData.resync();
        SearchByTagsActivity search = StandInData.open(SearchByTagsActivity.class, new Intent());
        StandInData.clickRow((ListView) search.findViewById(R.id.search_by_tags_tags), R.id.textViewTags, "Offshore wind");

        List<String> found = results((ListView) search.findViewById(R.id.found_by_tags));
        assertTrue(found.toString(), found.contains("WindFarm Services"));
        assertTrue(found.toString(), found.contains("Floating foundation"));
        assertTrue(found.toString(), !found.contains("DredgeCo"));
    }

    private static List<String> results(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(StandInData.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }
}
