/*
 * Checks the shell that every module screen inherits from BaseActivity, with the real app running
 * against the test backend. Each test gets a fresh backend and home screen in setUp, opens a
 * module through its home button, and stops the backend afterwards. The first test reads the
 * action bar's background alpha and compares window positions to tell an opaque bar above a list
 * from a transparent bar over a details screen, and it toggles the progress bar. The second test
 * opens the navigation drawer by stepping its slide by hand, then checks which drawer entries show
 * before and after a category is expanded.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ActionBarContainer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BaseActivity's shell around the screens the home screen opens: the action bar (opaque above a
 * list, transparent over a details screen's top image), the progress bar and the navigation drawer
 * with the stand-in's content-list items of submodule 51 (content.json).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private AppStart app;
    private MainActivity home;

    @Before
    public void startBackend() {
        // A new backend and home screen for every test, so one test's data changes cannot reach
        // the next.
        app = AppStart.withBackend();
        home = app.toHome();
    }

    @After
    public void stopBackend() {
        // Runs even when the test fails, so the backend never outlives its test.
        app.stop();
    }

    @Test
    public void actionBarAndProgressBarOnAListAndItsDetails() {
        SpeakersActivity speakers = (SpeakersActivity) AppStart.openHomeButton(home, "Speakers");
        assertTrue(speakers.getSupportActionBar().isShowing());
        // 255 is a fully opaque alpha on a ColorDrawable. The details check further down expects
        // 0, which is fully transparent.
        assertEquals(255, actionBarBackground(speakers).getAlpha());
        // Both values are y positions in the window, so the list must start at or below the bar's
        // lower edge. For example, a bar at 0 with height 56 has its bottom at 56, and a list with
        // its top at 56 passes.
        assertTrue("list under the bar", top(speakers.getView()) >= bottom(actionBarContainer(speakers)));

        View progress = speakers.findViewById(R.id.base_progress_bar);
        speakers.updateProgressBarVisibility(true);
        // isShown also needs every ancestor to be visible, so this proves the bar can really be
        // seen, not just that its own flag is set.
        assertTrue(progress.isShown());
        speakers.updateProgressBarVisibility(false);
        // Hiding must use GONE so the bar takes no room. INVISIBLE would fail this check.
        assertEquals(View.GONE, progress.getVisibility());

        // the full list is the pager's current page
        ListView list = (ListView) speakers.findViewById(R.id.list_view);
        // Sends the first row view with its position and id, as a tap would. getChildAt(0) is only
        // non-null once the list has laid out its rows.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        SpeakerDetailsActivity details = AppStart.openNext(SpeakerDetailsActivity.class);
        assertTrue(details.isHidingActionBar());
        // the bar lies transparent over the top image
        assertEquals(0, actionBarBackground(details).getAlpha());
        // The strict less-than means the details content begins behind the bar rather than below
        // it.
        assertTrue("details under the bar", top(details.getView()) < bottom(actionBarContainer(details)));
    }

    @Test
    public void drawerListsTheContentListOfSubmodule51() {
        FaqActivity faq = (FaqActivity) AppStart.openHomeButton(home, "FAQ");
        DrawerLayout drawerLayout = (DrawerLayout) faq.findViewById(R.id.base_drawer_layout);
        faq.openNavigationDrawer();
        // Robolectric draws no frames, so the drawer's slide, which DrawerLayout steps in
        // computeScroll on each frame, is stepped here
        for (int frame = 0; frame < 60 && !drawerLayout.isDrawerOpen(GravityCompat.START); frame++) {
            drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));

        // content.json, submodule 51: category "Information" (About, Privacy), module "Program", a
        // divider; the profile (64) and settings (50) modules show as the footer entries
        View list = faq.findViewById(R.id.base_drawer_list);
        // Only visible titles count, so About and Privacy stay out while their category is
        // collapsed.
        assertEquals(Arrays.asList("Information", "Program"), shownTitles(list));
        assertTrue(faq.findViewById(R.id.base_drawer_user_profile).isShown());
        assertTrue(faq.findViewById(R.id.base_drawer_settings).isShown());

        ((View) AppStart.findAll(list, R.id.text).get(0).getParent()).performClick();
        assertEquals(Arrays.asList("Information", "About", "Privacy", "Program"), shownTitles(list));
    }

    /**
     * Collects every R.id.text view under the root in the order findAll returns them, and keeps
     * only those for which isShown is true. Views that are GONE or inside a collapsed group drop
     * out, and the result is empty when none show.
     */
    private static List<String> shownTitles(View root) {
        List<String> titles = new ArrayList<>();
        for (TextView title : AppStart.findAll(root, R.id.text)) {
            if (title.isShown()) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static ActionBarContainer actionBarContainer(BaseActivity activity) {
        // Searches the whole decor view, because the bar's container lies outside the activity's
        // content view.
        return AppStart.findFirst(activity.getWindow().getDecorView(), ActionBarContainer.class);
    }

    /** The colour BaseActivity gave the bar (the container keeps it in mBackground). */
    static ColorDrawable actionBarBackground(BaseActivity activity) {
        // Reads a private field of the container by reflection. This throws if the field is
        // missing, and the cast fails if the background is not a ColorDrawable.
        return (ColorDrawable) ReflectionHelpers.getField(actionBarContainer(activity), "mBackground");
    }

    private static int top(View view) {
        int[] location = new int[2];
        // getLocationInWindow fills x and then y, so element 1 is the top edge in window
        // coordinates.
        view.getLocationInWindow(location);
        return location[1];
    }

    private static int bottom(View view) {
        // For example, a view whose top is at 24 and whose height is 56 has its bottom at 80.
        return top(view) + view.getHeight();
    }
}
