/*
 * Covers the facilities and tourist info modules, opened from a home screen made fresh for each
 * test. Both lists group their items into two categories, and openSecondCategoryItem expands the
 * second one and opens its single item. assertSearchNarrows is static and package-visible; it
 * types into the menu's search view and checks the list and the empty text. The near-by test
 * switches Bluetooth through Robolectric's shadow adapter and finds the near-by fragment by its
 * empty text. It refreshes that fragment from the menu after each change to the user's beacon tags
 * or to Bluetooth.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.utils.NetworkingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

import backend.InBeaconHandlers;

/**
 * facilities and tourist info list their items by category and open the details; a search narrows the
 * facilities; the facilities near by come from the user's inBeacon tags.
 */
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

        // Searching for "aid" keeps First aid and drops Cloakroom.
        assertSearchNarrows(facilities, "aid", "First aid", "Cloakroom");
    }

    /**
     * Near by lists the facilities of the beacon actions whose tags inBeacon holds for the user:
     * Cloakroom (tag 2051) and not First aid (tag 2053, not passed); none without tags or Bluetooth.
     */
    @Test
    public void nearByListsTheFacilitiesOfTheUsersBeaconTags() throws Exception {
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The shadow adapter lets the test switch Bluetooth on and off without hardware.
        bluetooth.setEnabled(true);
        Activity facilities = AppStart.openHomeButton(home, "Facilities");
        TabLayout.Tab tab = ((TabLayout) facilities.findViewById(R.id.titles)).getTabAt(1);
        assertEquals("Near by", String.valueOf(tab.getText()));
        tab.select();
        View nearBy = null;
        for (Fragment fragment : ((FacilitiesActivity) facilities).getSupportFragmentManager().getFragments()) {
            // Fragments with no view yet are skipped, so only pages that have been created are
            // searched.
            TextView empty = fragment.getView() == null ? null : (TextView) fragment.getView().findViewById(R.id.no_items);
            // The near-by page is recognised by how its empty text ends; if no fragment matches,
            // nearBy stays null and the first check below throws.
            if (empty != null && empty.getText().toString().endsWith("Turn on Bluetooth to see what is near you.")) {
                nearBy = fragment.getView();
            }
        }
        refreshNearBy(facilities);
        assertEquals("no tags", View.VISIBLE, nearBy.findViewById(R.id.no_items).getVisibility());

        // Records in the backend that the user holding the app's user token passed beacon tag
        // 2051.
        InBeaconHandlers.passBeacon(app.backend.getStore(), NetworkingUtils.getUserToken(), 2051);
        refreshNearBy(facilities);
        List<String> texts = AppStart.texts(nearBy.findViewById(R.id.list));
        // The texts are the failure message, so a failure shows what the list held.
        assertTrue(texts.toString(), texts.contains("Cloakroom") && !texts.contains("First aid"));
        assertEquals(View.GONE, nearBy.findViewById(R.id.no_items).getVisibility());

        bluetooth.setEnabled(false);
        refreshNearBy(facilities);
        // With Bluetooth off, the empty text shows again even though the tag is still held.
        assertEquals("Bluetooth off", View.VISIBLE, nearBy.findViewById(R.id.no_items).getVisibility());
    }

    /**
     * Presses the menu's update action as a user would, then settles so the request and the list
     * rebuild finish before the caller checks anything.
     */
    private static void refreshNearBy(Activity facilities) {
        shadowOf(facilities).clickMenuItem(R.id.action_update_near_by);
        AppStart.settle();
    }

    @Test
    public void touristInfoByCategoryOpensItsDetails() {
        Activity tourist = AppStart.openHomeButton(home, "Tourist info");
        assertEquals(TouristInfoActivity.class, tourist.getClass());

        Activity details = openSecondCategoryItem(tourist, TouristInfoDetailsActivity.class);
        assertEquals("Harbour hotel", ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    /**
     * The screen's search narrows its list to the item found, and a word that matches nothing
     * shows the empty text.
     */
    static void assertSearchNarrows(Activity screen, String word, String found, String notFound) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery(word, false);
        AppStart.settle();
        List<String> texts = AppStart.texts(screen.findViewById(R.id.list));
        // found must be in the filtered list and notFound must not.
        assertTrue(texts.toString(), texts.contains(found) && !texts.contains(notFound));
        // No item matches this query, so the list empties and the no_items view must be on screen,
        // which isShown checks along with its parents.
        search.setQuery("no such place", false);
        AppStart.settle();
        assertTrue("no empty text", screen.findViewById(R.id.no_items).isShown());
    }

    /** Two categories of one item each: opens the item of the second one. */
    private static <T extends Activity> T openSecondCategoryItem(Activity list, Class<T> details) {
        ExpandableListView categories = (ExpandableListView) list.findViewById(R.id.expandable_list);
        // Exactly two groups are required, because the flat position below depends on them.
        assertEquals(2, categories.getExpandableListAdapter().getGroupCount());
        categories.expandGroup(1);
        // With group 0 collapsed and group 1 expanded, flat position 0 is group 0, 1 is group 1
        // and 2 is group 1's first child; the id passed is the adapter's child id for group 1,
        // child 0.
        categories.performItemClick(null, 2, categories.getExpandableListAdapter().getChildId(1, 0));
        return AppStart.openNext(details);
    }
}
