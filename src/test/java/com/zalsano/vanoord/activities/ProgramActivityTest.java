/*
 * Checks the program screen reached from the home screen's Program button, using a backend started
 * before and stopped after every test. Each tab is chosen by clicking its indicator, which swaps
 * in a days fragment. The titles are then read from the current day page's cursor, not from the
 * drawn rows. Tag choices and favourites are made in separate screens whose results are passed
 * back to the program screen by hand, followed by a settle. Reopening with the screen's own intent
 * checks that the favourites persist across a new instance.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.ScheduleDaysFragment;
import com.zalsano.vanoord.fragments.SchedulePageListFragment;
import com.zalsano.vanoord.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The program from the home screen's Program button: the days and their programs, the tag filter,
 * the search and the favourites ("My program"), which survive a new start of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
    private AppStart app;

    @Before
    public void startBackend() {
        app = AppStart.withBackend();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    /**
     * Opens the program as a user would, through the home screen; each call shows the home screen
     * again first.
     */
    private ProgramActivity openProgram() {
        return (ProgramActivity) AppStart.openHomeButton(app.toHome(), "Program");
    }

    @Test
    public void daysShowTheirProgramsAndTagsAndSearchNarrowThem() {
        ProgramActivity program = openProgram();
        // the program's one day is tomorrow: the keynote and the two workshops (the program with
        // sessions shows through its sessions)
        assertEquals(Collections.singletonList(DateUtils.PROGRAMS_TO_DATE.format(new Date(System.currentTimeMillis() + 86400000L))),
                     dayTitles(program, 0));
        // Sorted because the test does not depend on the order in which the cursor returns the
        // programs.
        assertEquals(Arrays.asList("Opening keynote", "Workshop: reefs", "Workshop: wind turbines"),
                     sorted(titlesOfDay(program, 0)));

        // the filter tab asks for tags first
        tab(program, 1).performClick();
        // Clicking the filter tab starts the tag picker instead of showing a list, so the next
        // started intent must be SelectTagsActivity.
        Intent selectTags = AppStart.nextStarted();
        assertEquals(SelectTagsActivity.class.getName(), selectTags.getComponent().getClassName());
        Activity tags = AppStart.open(selectTags);
        // The tags are offered in a dialog, taken as the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        clickRow(list, R.id.textViewTags, "Sustainability");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(tags.isFinishing());
        // The result comes back with RESULT_OK and no data intent, so the chosen tag does not
        // travel in the result. The program screen has to pick it up itself once it settles.
        shadowOf(program).receiveResult(selectTags, Activity.RESULT_OK, null);
        AppStart.settle();
        // Tab 1, the filter tab, now lists only the program carrying the chosen tag.
        assertEquals(Collections.singletonList("Workshop: reefs"), titlesOfDay(program, 1));

        // the search replaces the tabs
        tab(program, 0).performClick();
        // The options menu is taken from the activity's shadow. Expanding its search item is what
        // hides the tabs.
        MenuItem searchItem = shadowOf(program).getOptionsMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        AppStart.settle();
        ((SearchView) searchItem.getActionView()).setQuery("turbine", false);
        // The query is set without submitting it, so the results must follow the typed text alone.
        AppStart.settle();
        ListView results = (ListView) program.findViewById(R.id.exhibitors_search_list);
        assertEquals(Collections.singletonList("Workshop: wind turbines"), titles(results.getAdapter()));
        // With the search open, the full-program tab indicator is not shown.
        assertFalse(tab(program, 0).isShown());
        // closing the search brings the tabs back
        searchItem.collapseActionView();
        AppStart.settle();
        assertTrue("the tabs stay hidden", tab(program, 0).isShown());
    }

    @Test
    public void aFavouriteShowsUnderMyProgramAfterARestart() {
        ProgramActivity program = openProgram();
        // Listing day 0 also clicks tab 0, so the click lands on the full program's list.
        ListView list = listOfDay(program, 0);
        clickRow(list, R.id.title, "Workshop: reefs");
        Intent details = AppStart.nextStarted();
        ProgramDetailsActivity detailsActivity = (ProgramDetailsActivity) AppStart.open(details);
        detailsActivity.findViewById(R.id.favorite_add).performClick();
        // Going back finishes the details screen, setting the result that is passed to the program
        // screen next.
        detailsActivity.onBackPressed();
        shadowOf(program).receiveResult(details, shadowOf(detailsActivity).getResultCode(),
                                        shadowOf(detailsActivity).getResultIntent());
        AppStart.settle();
        // the general keynote is in everybody's program
        assertEquals(Arrays.asList("Opening keynote", "Workshop: reefs"), sorted(titlesOfDay(program, 2)));

        // A new instance from the same intent must rebuild My program from stored data, since
        // nothing is carried over from the first screen.
        ProgramActivity restarted = (ProgramActivity) AppStart.open(program.getIntent());
        assertEquals(Arrays.asList("Opening keynote", "Workshop: reefs"), sorted(titlesOfDay(restarted, 2)));
    }

    /** The indicator of the tab at the position (0 full, 1 filter, 2 favourites). */
    static ViewGroup tab(ProgramActivity program, int position) {
        // Children of tabs_container are the tab indicators in position order, so an index outside
        // them gives null and a failure at the caller.
        return (ViewGroup) ((ViewGroup) program.findViewById(R.id.tabs_container)).getChildAt(position);
    }

    /**
     * Clicks the tab and settles so that its fragment has replaced the previous one before
     * getCurrentTab is read.
     */
    private static ScheduleDaysFragment daysFragment(ProgramActivity program, int position) {
        tab(program, position).performClick();
        AppStart.settle();
        return (ScheduleDaysFragment) program.getCurrentTab().getFr();
    }

    private static List<String> dayTitles(ProgramActivity program, int position) {
        ViewPager pager = (ViewPager) daysFragment(program, position).getView().findViewById(R.id.schedule_days_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The list of the day shown in the tab (the first day in this data). */
    static ListView listOfDay(ProgramActivity program, int position) {
        ScheduleDaysFragment days = daysFragment(program, position);
        ViewPager pager = (ViewPager) days.getView().findViewById(R.id.schedule_days_pager);
        // instantiateItem followed by finishUpdate commits the page's fragment transaction, so the
        // page fragment has a view without a layout pass. The settle then runs its posted loading.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        AppStart.settle();
        // Only list pages are read this way; any other kind of page fails here.
        assertTrue(page instanceof SchedulePageListFragment);
        return (ListView) page.getView().findViewById(R.id.list_view);
    }

    private static List<String> titlesOfDay(ProgramActivity program, int position) {
        return titles(listOfDay(program, position).getAdapter());
    }

    static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's cursor instead of the row views, so every program counts
        // whether or not its row has been laid out.
        Cursor cursor = ((android.support.v4.widget.CursorAdapter) adapter).getCursor();
        // A null cursor gives an empty list. moveToPosition returns false one past the last row,
        // which ends the loop.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            titles.add(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
        }
        return titles;
    }

    private static List<String> sorted(List<String> titles) {
        Collections.sort(titles);
        return titles;
    }

    /** Clicks the list row whose view with the id shows the text. */
    static void clickRow(ListView list, int textId, String title) {
        // Measuring with 0, which is MeasureSpec.UNSPECIFIED, and laying out at 1000 by 5000 makes
        // the list create its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row may hold several views with the same id, so each one is checked.
            for (TextView text : AppStart.findAll(list.getChildAt(i), textId)) {
                if (title.contentEquals(text.getText())) {
                    // Child index i is turned into an adapter position by adding the first visible
                    // position. For example, child 2 with first visible 0 is position 2.
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    AppStart.settle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }
}
