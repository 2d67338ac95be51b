/*
 * One schedule tab, showing a ViewPager with one page per day and an empty view when there are no
 * days. loadData reads the tab's arguments and the calendar-or-list setting. For the filter tab it
 * also reads the saved tag ids. It then collects the distinct start and end days of the matching
 * programs, sorted, and builds a fresh SchedulePageAdapter on them. The page to open is kept
 * across reloads or chosen as today's page. updateFragmentByDate and refreshState are the hooks
 * the host uses to refresh pages or open the tag choice.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ProgramActivity;
import com.zalsano.vanoord.activities.SelectTagsActivity;
import com.zalsano.vanoord.adapters.SchedulePageAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * One tab of the program: a pager with a page for every day that has programs in the tab's mode
 * (1007 full program, 1008 favorites, 1009 programs with the saved tags). A page is a
 * SchedulePageFragment (calendar) or a SchedulePageListFragment (list), as the config says.
 */
public class ScheduleDaysFragment extends BaseFragment {

    private ViewPager mPager;
    private View mEmptyView;
    private SchedulePageAdapter mAdapter;
    private String subTitle;

    /**
     * All settings travel in the arguments bundle, so a fragment re-created by the system keeps
     * them.
     */
    public static ScheduleDaysFragment newInstance(int mode, int eventId, boolean isInEvent, int nHoursOnScreenInitial) {
        final ScheduleDaysFragment f = new ScheduleDaysFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("eventId", eventId);
        args.putBoolean("isInEvent", isInEvent);
        args.putInt("nHoursOnScreenInitial", nHoursOnScreenInitial);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_days_fragment, container, false);
        mPager = (ViewPager) view.findViewById(R.id.schedule_days_pager);
        mEmptyView = view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A first load with -1 picks today's page, since no adapter exists yet.
        loadData(-1);
    }

    /**
     * Rebuilds the days and their pages. -1 keeps the current day, or on the first load opens
     * today (or the first day when today has no programs).
     */
    public void loadData(int pagePosition) {
        // The views do not exist yet before onCreateView, so there is nothing to fill.
        if (mPager == null) {
            return;
        }
        Bundle args = getArguments();
        int mode = args.getInt("mode");
        int eventId = args.getInt("eventId");
        boolean isInEvent = args.getBoolean("isInEvent");
        // This stays null except on the filter tab (1009), where it holds the program ids that
        // carry a saved tag.
        HashSet<Integer> programWithTagsIds = null;
        List<Date> dates;
        boolean calendarView;
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // the favorites tab has a view setting of its own
            calendarView = ConfigUnits.getBoolean(helper, mode == 1008 ? "myScheduleCalendarView" : "scheduleCalendarView");
            if (mode == 1009) {
                // Action type 1 is used for programs here; SelectTagsActivity is opened with the
                // same action type in refreshState.
                programWithTagsIds = helper.getPreparedQueries().tagsByActionType(1, null, null, eventId, isInEvent,
                                                                                  Global.currentLanguage, true, true, false);
                // The subtitle is set only on the filter tab. Other tabs keep whatever value was
                // set before, which starts as null.
                subTitle = !programWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
            }
            // no program has a saved tag: the filter shows nothing
            dates = mode == 1009 && programWithTagsIds.isEmpty() ? new ArrayList<Date>()
                    : getDays(helper, mode, eventId, isInEvent, programWithTagsIds);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        int position = pagePosition;
        if (position < 0) {
            // An existing adapter means this is a reload, so the current page is kept. Only the
            // first load jumps to today, or to page 0.
            position = mAdapter != null ? mPager.getCurrentItem() : indexOfToday(dates);
        }
        // A new adapter is built on every load, so pages of the old day list are not reused.
        mAdapter = new SchedulePageAdapter(getChildFragmentManager(), dates, mode, programWithTagsIds, eventId,
                                           isInEvent, calendarView, args.getInt("nHoursOnScreenInitial"));
        // The full program scrolls to the current time; favorites and the filter tab scroll to
        // their first program.
        mAdapter.setSchedulePageFocusArgument(mode == 1007 ? SchedulePageFragment.SchedulePageFocus.NOW
                                                           : SchedulePageFragment.SchedulePageFocus.FIRST_ITEM);
        mPager.setAdapter(mAdapter);
        if (!dates.isEmpty()) {
            // The position is clamped to the new day count. For example, page 5 with only 3 days
            // left opens page 2, the last one.
            mPager.setCurrentItem(Math.min(position, dates.size() - 1), false);
        }
        // Exactly one of the pager and the empty view is shown.
        mPager.setVisibility(dates.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(dates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The days on which programs of the mode start or end (a program ending at midnight does not
     * reach into that day), in ascending order.
     */
    private List<Date> getDays(SQLiteDataHelper helper, int mode, int eventId, boolean isInEvent, HashSet<Integer> items) {
        // the full program leaves out the programs with sessions, like its pages do
        Boolean sessionsEnabled = mode == 1008 || mode == 1009 ? null : false;
        // The TreeSet sorts the days and drops duplicates, so a day found as both a start day and
        // an end day appears once.
        TreeSet<Date> days = new TreeSet<>();
        // Each query yields one "yyyy-MM-dd 00:00:00.000" row per distinct start day, or per end
        // day in the second query.
        addDays(days, helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, mode == 1008,
                                                              sessionsEnabled, items, false,
                                                              "distinct substr(startTime, 1, 10) || ' 00:00:00.000'"));
        addDays(days, helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, mode == 1008,
                                                              sessionsEnabled, items, true,
                                                              "distinct substr(endTime, 1, 10) || ' 00:00:00.000'"));
        // The result is in ascending date order, which is the page order of the pager.
        return new ArrayList<>(days);
    }

    private void addDays(TreeSet<Date> days, Cursor cursor) {
        try {
            // moveToFirst returns false for an empty cursor, so no days are added.
            if (cursor.moveToFirst()) {
                do {
                    days.add(DateUtils.parseSqlDate(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A row that fails to parse ends the reading of this cursor. Days already added stay
            // in the set.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after a parse failure.
            cursor.close();
        }
    }

    private int indexOfToday(List<Date> dates) {
        // Days are compared as formatted PROGRAMS_TO_DATE strings, so the time of day plays no
        // part.
        String today = DateUtils.PROGRAMS_TO_DATE.format(new Date());
        for (int i = 0; i < dates.size(); i++) {
            if (today.equals(DateUtils.PROGRAMS_TO_DATE.format(dates.get(i)))) {
                return i;
            }
        }
        // The result is 0 when today has no page, and also for an empty list, where loadData then
        // sets no page.
        return 0;
    }

    public int getCurrentItem() {
        // Returns -1 before the view exists.
        return mPager != null ? mPager.getCurrentItem() : -1;
    }

    /**
     * Refreshes the list page of the day of the date; a null date refreshes every live page.
     */
    public void updateFragmentByDate(Date date) {
        if (mAdapter == null) {
            return;
        }
        // A null date matches every day in the loop below.
        String day = date != null ? DateUtils.PROGRAMS_TO_DATE.format(date) : null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // This walks all days; updateFragmentByPosition decides which pages are alive to
            // refresh.
            if (day == null || day.equals(DateUtils.PROGRAMS_TO_DATE.format(mAdapter.getDate(i)))) {
                mAdapter.updateFragmentByPosition(i);
            }
        }
    }

    /**
     * Tapping the selected filter tab again opens the tag choice; ProgramActivity reloads the tab
     * when it returns.
     */
    @Override
    public void refreshState() {
        Bundle args = getArguments();
        // Only the filter tab reacts; on the other tabs, tapping the selected tab again does
        // nothing.
        if (args.getInt("mode") == 1009) {
            getActivity().startActivityForResult(new Intent(getActivity(), SelectTagsActivity.class)
                                                         .putExtra("action_type", 1)
                                                         .putExtra("event_id", args.getInt("eventId")),
                                                 ProgramActivity.REQUEST_SELECT_TAGS);
        }
    }

    /**
     * Null unless the filter tab's last load found programs with saved tags.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
