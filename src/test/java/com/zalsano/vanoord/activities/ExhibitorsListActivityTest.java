/*
 * Walks the exhibitors screen with the DirectoryScreens helpers. Tab 0 lists every exhibitor, and
 * picking a tag on tab 2 narrows that tab's list. The details screen shows the exhibitor's texts
 * and a coloured favourite button. Marking a favourite and going back must put that exhibitor on
 * tab 1.
 */
package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** the exhibitors list (LooknFeelModel.TABLE 2), its tag filter, details with favourite and related items. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsListActivityTest {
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
        ExhibitorsListActivity exhibitors = (ExhibitorsListActivity) AppStart.openHomeButton(app.toHome(), "Exhibitors");
        assertEquals(asList("DredgeCo", "WindFarm Services"), DirectoryScreens.titles(DirectoryScreens.list(exhibitors, 0)));
        // Tab 2 holds both the tag list and the list the tag filters.
        DirectoryScreens.filterByTag(exhibitors, 2, "Sustainability");
        assertEquals(asList("WindFarm Services"), DirectoryScreens.titles(DirectoryScreens.list(exhibitors, 2)));

        DirectoryScreens.clickRow(DirectoryScreens.list(exhibitors, 0), R.id.title, "DredgeCo");
        ExhibitorDetailsActivity details = AppStart.openNext(ExhibitorDetailsActivity.class);
        List<String> texts = AppStart.texts(details);
        assertTrue(texts.toString(), texts.containsAll(asList("DredgeCo", "Anna van Dijk", "Electric dredger")));
        // the look-and-feel's favourites colour (add2FavBg) behind the button's white label
        assertEquals(Color.parseColor("#9C6B00"), ((ColorDrawable) details.findViewById(R.id.favorite_add).getBackground()).getColor());
        details.findViewById(R.id.favorite_add).performClick();
        // back delivers the details result to the list screen, so its tabs can reload.
        DirectoryScreens.back(details, exhibitors);

        // Tab 1 must now hold only the exhibitor that was just favourited.
        assertEquals(asList("DredgeCo"), DirectoryScreens.titles(DirectoryScreens.list(exhibitors, 1)));
    }
}
