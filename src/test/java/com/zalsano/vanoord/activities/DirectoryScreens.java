/*
 * Static helpers that the directory-module tests share, for working a screen after AppStart has
 * opened it. A tab, a list on that tab, a tag filter or a row can be chosen by its shown text, and
 * back returns from a details screen. Rows are built straight from the adapter rather than taken
 * from laid-out children, so every position can be reached. Each action ends in AppStart.settle,
 * so the next call sees its effects.
 */
package com.zalsano.vanoord.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory modules' screens as the user works them, once opened from the home screen with
 * {@link AppStart}: their tabs, list rows, texts, and the way back from a details screen.
 */
final class DirectoryScreens {
    /**
     * Private, so the class is never instantiated.
     */
    private DirectoryScreens() {
    }

    /** Presses back on a screen opened from the opener and hands its result to the opener. */
    static void back(Activity opened, Activity opener) {
        opened.onBackPressed();
        // The result goes back with the intent the screen was started with, as the system would
        // deliver it to the opener.
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        AppStart.settle();
    }

    /** Clicks the list's row whose view textId shows the text. */
    static void clickRow(ListView list, int textId, String text) {
        // getView(i, null, list) builds a fresh row for each position, so rows that were never
        // laid out are checked too. The first match is clicked, using that fresh row as the view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row.findViewById(textId)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppStart.settle();
                return;
            }
        }
        // The failure lists the rows' R.id.title texts, even when the match was on another textId.
        throw new AssertionError("no row " + text + " in " + titles(list));
    }

    /**
     * Selects the screen's tab (R.id.titles) and returns the page's view: the pager's fragment
     * (R.id.pager) or, on a screen without pager, the screen itself.
     */
    static View tab(Activity screen, int position) {
        ((TabLayout) screen.findViewById(R.id.titles)).getTabAt(position).select();
        AppStart.settle();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The page is whatever fragment the adapter's getItem returns for the position. Its view
        // is only non-null once settle has let the pager create it.
        return pager == null ? screen.getWindow().getDecorView()
                : ((FragmentPageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The R.id.list_view of the tab. */
    static ListView list(Activity screen, int tab) {
        return (ListView) tab(screen, tab).findViewById(R.id.list_view);
    }

    /** Selects the tag in the tab's tag list (R.id.search_by_tags_list). */
    static void filterByTag(Activity screen, int tab, String tag) {
        // The tag list lives on the same tab as the filtered list, so its row is clicked through
        // clickRow's match on R.id.textViewTags.
        clickRow((ListView) tab(screen, tab).findViewById(R.id.search_by_tags_list), R.id.textViewTags, tag);
    }

    /** The texts of the rows' R.id.title views. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // A null adapter ends the loop at once, which gives an empty list instead of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
