package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13 and J14: facilities and tourist info list their items by category and open the details. */
@RunWith(RobolectricTestRunner.class)
public class PlacesListsTest {
    private AppStart app;
    private MainActivity home;

    @Before
    public void startTheApp() {
        app = AppStart.withBackend();
        home = app.toHome();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void facilitiesByCategoryOpenTheirDetails() {
        Activity facilities = AppStart.openHomeButton(home, "Facilities");
        assertEquals(FacilitiesActivity.class, facilities.getClass());

        Activity details = openSecondCategoryItem(facilities, FacilityDetailsActivity.class);
        assertEquals("First aid", ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void touristInfoByCategoryOpensItsDetails() {
        Activity tourist = AppStart.openHomeButton(home, "Tourist info");
        assertEquals(TouristInfoActivity.class, tourist.getClass());

        Activity details = openSecondCategoryItem(tourist, TouristInfoDetailsActivity.class);
        assertEquals("Harbour hotel", ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    /** Two categories of one item each: opens the item of the second one. */
    private static <T extends Activity> T openSecondCategoryItem(Activity list, Class<T> details) {
        ExpandableListView categories = (ExpandableListView) list.findViewById(R.id.expandable_list);
        assertEquals(2, categories.getExpandableListAdapter().getGroupCount());
        categories.expandGroup(1);
        categories.performItemClick(null, 2, categories.getExpandableListAdapter().getChildId(1, 0));
        return AppStart.openNext(details);
    }
}
