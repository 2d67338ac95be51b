/*
 * Checks the floor map screen, and the route from the horecas list to it. On the horecas screen,
 * expanding a category and choosing an item opens its details. The details screen's location row
 * opens the map on that item's floor. There, a tap on the centre of the booth's shape, converted
 * to view coordinates, shows a picker of everything at the booth. Choosing the horeca in the
 * picker starts its details again. The expected shapes are read from the local database by floor
 * id.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.LocationMapShape;
import com.zalsano.vanoord.widgets.floorplan.PlanView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** the floor map, an item's location row, and the horecas by category. */
@RunWith(RobolectricTestRunner.class)
public class FloorMapActivityTest {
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
    public void floorMapShowsTheDefaultFloor() {
        Activity map = AppStart.openHomeButton(home, "Floor map");

        assertEquals(FloorMapActivity.class, map.getClass());
        assertEquals("Ground floor", map.getTitle().toString());
        PlanView plan = (PlanView) map.findViewById(R.id.floor_map_container);
        assertNotNull("no floor image", plan.getDrawable());
        // Floor 1 must have three shapes stored.
        assertEquals(3, shapes(map, 1).size());
    }

    @Test
    public void locationRowOpensTheMapOnTheBoothAndATapOpensTheItem() {
        Activity horecas = AppStart.openHomeButton(home, "Food & drinks");
        assertEquals(HorecasListActivity.class, horecas.getClass());
        ExpandableListView categories = (ExpandableListView) horecas.findViewById(R.id.expandable_list);
        assertEquals(2, categories.getExpandableListAdapter().getGroupCount());
        categories.expandGroup(1);
        // Position 2 is a flat position. With group 0 collapsed and group 1 expanded, position 0
        // is group 0, position 1 is group 1, and position 2 is group 1's first child. The id
        // passed is that child's id, and the view is null because no laid-out row is needed.
        categories.performItemClick(null, 2, categories.getExpandableListAdapter().getChildId(1, 0));
        Activity details = AppStart.openNext(HorecasDetailsActivity.class);
        assertEquals("Sky bar", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // The search on the horecas screen, which is still open under the details, must narrow
        // "sky" down to the one matching horeca.
        PlacesListsTest.assertSearchNarrows(horecas, "sky", "Sky bar", "Harbour cafe");

        details.findViewById(R.id.locations).performClick();
        Activity map = AppStart.openNext(FloorMapActivity.class);
        assertEquals("First floor", map.getTitle().toString());

        LocationMapShape booth = null;
        for (LocationMapShape shape : shapes(map, 2)) {
            // Picks the shape with location id 15. If several shapes match, the last one wins.
            if (shape.getLocationId() == 15) {
                booth = shape;
            }
        }
        assertNotNull(booth);
        // The centre is the average of the first two parsed coordinates. For example, (100, 40)
        // and (300, 140) give (200, 90).
        float[] centre = {
                (booth.getParsedCoordinates().get(0).x + booth.getParsedCoordinates().get(1).x) / 2,
                (booth.getParsedCoordinates().get(0).y + booth.getParsedCoordinates().get(1).y) / 2};
        PlanView plan = (PlanView) map.findViewById(R.id.floor_map_container);
        // mapPoints converts the point in place, from image coordinates to view coordinates under
        // the plan's current zoom and pan, so the tap lands where the booth is drawn.
        plan.getImageMatrix().mapPoints(centre);
        tap(plan, centre[0], centre[1]);
        AppStart.settle();

        // the booth holds the horeca and a session: the picker lists both
        DialogFragment picker = (DialogFragment) ((FloorMapActivity) map).getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("the tap showed no picker", picker);
        ListView items = (ListView) picker.getView().findViewById(R.id.list_view);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every horeca entry in the picker is clicked, which starts its details screen.
            if (items.getAdapter().getItem(i) instanceof HorecasModel) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        Intent opened = AppStart.nextStarted();
        assertNotNull("the picker opened nothing", opened);
        assertEquals(HorecasDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The started details must carry the horeca's id in the "id" extra.
        assertEquals(952, opened.getIntExtra("id", 0));
    }

    private static List<LocationMapShape> shapes(Activity activity, int floorId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
        try {
            // Returns all shapes whose "floor" column equals floorId. The helper is released in
            // finally, even when the query throws.
            return helper.getLocationMapShapeDAO().queryForEq("floor", floorId);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private static void tap(PlanView plan, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up land on the same point, 50 ms apart, with no movement between them, so
        // PlanView sees a short tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // The down event must be consumed, otherwise the view would not get the matching up event
        // that completes the tap.
        assertTrue(plan.dispatchTouchEvent(down));
        plan.dispatchTouchEvent(up);
    }
}
