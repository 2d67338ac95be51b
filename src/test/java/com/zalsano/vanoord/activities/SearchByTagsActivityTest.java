/*
 * Picks a tag on the tag search screen opened from the home screen, then reads the texts of every
 * result row. The test passes when results from two modules appear together and an item without
 * that tag is absent.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** the home screen's tag search finds the items of several modules. */
@RunWith(RobolectricTestRunner.class)
public class SearchByTagsActivityTest {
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
    public void aTagFindsItemsOfTwoModules() {
        MainActivity home = app.toHome();
        View tags = home.findViewById(R.id.main_tags);
        // The home screen's tag button must be visible before it is tapped.
        assertTrue("the tag button is hidden", tags.isShown());
        tags.performClick();
        SearchByTagsActivity search = AppStart.openNext(SearchByTagsActivity.class);
        // Clicking the tag row is what fills the found list.
        DirectoryScreens.clickRow((ListView) search.findViewById(R.id.search_by_tags_tags), R.id.textViewTags, "Offshore wind");

        List<String> found = results((ListView) search.findViewById(R.id.found_by_tags));
        assertTrue(found.toString(), found.contains("WindFarm Services"));
        assertTrue(found.toString(), found.contains("Floating foundation"));
        // An untagged item in the results would mean the search does not narrow.
        assertTrue(found.toString(), !found.contains("DredgeCo"));
    }

    private static List<String> results(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row fresh, so all results are read without
            // laying out the list.
            texts.addAll(AppStart.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }
}
