/*
 * Draws one day of the schedule as a calendar grid. onActivityCreated starts loader 0, and
 * onCreateLoader builds a SchedulePageLoader from the arguments. onLoadFinished clears the views
 * and redraws them from the result. The page height maps to nHoursOnScreenInitial hours, so every
 * position is minutes-from-midnight times a pixel-per-minute scale. Programs crossing midnight are
 * cut at the day's start or end. Clicks on blocks and on location titles go to the host activity,
 * which must implement SchedulePageProcessorActivity, or the cast fails on the first click.
 */
package com.zalsano.vanoord.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.loaders.SchedulePageLoader;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Calendar page of one day: a column per location (titles on top) and a block per program,
 * placed by its start and end time along the hours of the day.
 */
public class SchedulePageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<SchedulePageLoader.Result> {

    /**
     * Where the page scrolls to once it is drawn: the current time (on today's page; other days
     * behave as FIRST_ITEM) or the earliest program.
     */
    public enum SchedulePageFocus {
        /**
         * NOW falls back to the first program when the page is not today's page.
         */
        NOW, FIRST_ITEM
    }

    /**
     * Implemented by the host activity, which opens the program or the location.
     */
    public interface SchedulePageProcessorActivity {
        /**
         * Receives the id of the tapped program block.
         */
        void onScheduleItemClicked(int programId);

        /**
         * Never called for fictive locations, whose titles get no click listener.
         */
        void onLocationTitleClicked(int locationId);
    }

    /**
     * The time column width in dp, converted to pixels in drawPage.
     */
    private static final int TIME_COLUMN_DP = 56;
    /**
     * The width in dp of each location column and of its title.
     */
    private static final int LOCATION_COLUMN_DP = 140;

    private LinearLayout titlesRow;
    private ScrollView scrollView;
    private FrameLayout grid;
    private View emptyView;

    public static SchedulePageFragment newInstance(int eventId, boolean isInEvent, Date date, int mode, SchedulePageFocus focus,
                                                   HashSet<Integer> programWithTagsIds, int nHoursOnScreenInitial) {
        final SchedulePageFragment f = new SchedulePageFragment();
        Bundle args = new Bundle();
        args.putInt("eventId", eventId);
        args.putBoolean("isInEvent", isInEvent);
        // The page day, compared as a PROGRAMS_TO_DATE string with program times and with today.
        args.putSerializable("currentDate", date);
        args.putInt("mode", mode);
        args.putSerializable("focus", focus);
        args.putSerializable("program_tags_ids", programWithTagsIds);
        args.putInt("nHoursOnScreenInitial", nHoursOnScreenInitial);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_page_fragment, container, false);
        titlesRow = (LinearLayout) view.findViewById(R.id.schedule_titles);
        scrollView = (ScrollView) view.findViewById(R.id.schedule_scroll);
        grid = (FrameLayout) view.findViewById(R.id.schedule_grid);
        emptyView = view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With id 0, initLoader reconnects to an existing loader after a configuration change
        // instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Loader<SchedulePageLoader.Result> onCreateLoader(int id, Bundle bundle) {
        Bundle args = getArguments();
        return new SchedulePageLoader(getActivity(), (Date) args.getSerializable("currentDate"), args.getInt("mode"),
                                      (HashSet<Integer>) args.getSerializable("program_tags_ids"), args.getInt("eventId"),
                                      args.getBoolean("isInEvent"));
    }

    @Override
    public void onLoadFinished(Loader<SchedulePageLoader.Result> loader, SchedulePageLoader.Result result) {
        // Views are cleared first because onLoadFinished can run more than once for the same view.
        titlesRow.removeAllViews();
        grid.removeAllViews();
        // A null result is treated like a day without programs.
        boolean empty = result == null || result.getSchedules().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            drawPage(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<SchedulePageLoader.Result> loader) {
    }

    private void drawPage(SchedulePageLoader.Result result) {
        // the whole page height shows nHoursOnScreenInitial hours (1 to 24)
        int hoursOnScreen = Math.max(1, Math.min(24, getArguments().getInt("nHoursOnScreenInitial")));
        int pageHeight = getResources().getDisplayMetrics().heightPixels;
        // For example, a screen height of 1920 px with 8 hours gives 1920 / 480 = 4 px per minute.
        final float pxPerMinute = (float) pageHeight / (hoursOnScreen * 60);
        int timeWidth = LFUtils.getPixelsFromDp(getActivity(), TIME_COLUMN_DP);
        int columnWidth = LFUtils.getPixelsFromDp(getActivity(), LOCATION_COLUMN_DP);
        int lineColor = getResources().getColor(R.color.grey);

        // location titles, after a spacer above the time column
        titlesRow.addView(new View(getActivity()), new LinearLayout.LayoutParams(timeWidth, 1));
        for (final LocationModel location : result.getTitles()) {
            TextView title = new TextView(getActivity());
            title.setText(location.getUtilityTitle());
            title.setGravity(Gravity.CENTER);
            // setPadding takes pixels, so this is 8 px, not 8 dp.
            title.setPadding(8, 8, 8, 8);
            if (!location.isFictive()) {
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SchedulePageProcessorActivity) getActivity()).onLocationTitleClicked(location.getId());
                    }
                });
            }
            titlesRow.addView(title, new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // hour lines and labels
        grid.setMinimumWidth(timeWidth + columnWidth * result.getTitles().size());
        for (int hour = 0; hour < 24; hour++) {
            // At 4 px per minute, the 10:00 line sits at 10 * 60 * 4 = 2400 px.
            int top = Math.round(hour * 60 * pxPerMinute);
            View line = new View(getActivity());
            line.setBackgroundColor(lineColor);
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lineParams.topMargin = top;
            grid.addView(line, lineParams);
            TextView label = new TextView(getActivity());
            label.setText(String.format("%02d:00", hour));
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(timeWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = top;
            grid.addView(label, labelParams);
        }
        View bottom = new View(getActivity());
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(1, 1);
        // This invisible 1 px view at 24:00 makes the grid as tall as a whole day, so the last
        // hour can be scrolled to.
        bottomParams.topMargin = Math.round(24 * 60 * pxPerMinute);
        grid.addView(bottom, bottomParams);

        // program blocks, clipped to this day
        int blockColor = getResources().getColor(R.color.action_bar_and_top_cel);
        // This holds the top of the earliest block, which is the FIRST_ITEM scroll target. At
        // least one block exists, because drawPage runs only for a non-empty result.
        int firstTop = Integer.MAX_VALUE;
        for (final ProgramModel program : result.getSchedules()) {
            // A start on an earlier day counts as 0, and an end on a later day counts as 1440,
            // which clips the block to this page.
            int startMinute = minuteOfPage(program.getStartTime(), 0);
            int endMinute = minuteOfPage(program.getEndTime(), 24 * 60);
            int top = Math.round(startMinute * pxPerMinute);
            TextView block = new TextView(getActivity());
            // A program with an empty title gets a block with no text at all, not even its times.
            block.setText(TextUtils.isEmpty(program.getTitle()) ? "" : String.format("%s\n%s - %s", program.getTitle(),
                    DateUtils.format(getActivity(), DateUtils.Type.SCHEDULE, program.getStartTime(), false, null, Global.currentLanguage),
                    DateUtils.format(getActivity(), DateUtils.Type.SCHEDULE, program.getEndTime(), false, null, Global.currentLanguage)));
            block.setTextColor(getResources().getColor(R.color.white));
            block.setBackgroundColor(blockColor);
            block.setPadding(4, 4, 4, 4);
            block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SchedulePageProcessorActivity) getActivity()).onScheduleItemClicked(program.getId());
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(columnWidth - 2,
                    Math.max(1, Math.round((endMinute - startMinute) * pxPerMinute) - 1));
            // The column index from the loader sets the block's x position. The extra pixel,
            // together with the width of columnWidth - 2, leaves 1 px free on each side.
            params.leftMargin = timeWidth + program.getColumn() * columnWidth + 1;
            params.topMargin = top;
            grid.addView(block, params);
            firstTop = Math.min(firstTop, top);
        }

        Date date = (Date) getArguments().getSerializable("currentDate");
        boolean isToday = DateUtils.PROGRAMS_TO_DATE.format(new Date()).equals(DateUtils.PROGRAMS_TO_DATE.format(date));
        // NOW scrolls to the current minute only on today's page; any other day goes to the first
        // block.
        final int focusTop = getArguments().getSerializable("focus") == SchedulePageFocus.NOW && isToday
                ? Math.round(minuteOfPage(new Date(), 0) * pxPerMinute) : firstTop;
        // Posting delays the scroll until the new views are laid out. Before then, ScrollView
        // would clamp it to the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, focusTop);
            }
        });
    }

    /**
     * Minutes from the page day's midnight; a time on another day gives the fallback (the day's
     * start or end).
     */
    private int minuteOfPage(Date time, int otherDayMinute) {
        // minuteOfPage works in the device's default time zone through Calendar and
        // PROGRAMS_TO_DATE.
        Date date = (Date) getArguments().getSerializable("currentDate");
        if (time == null || !DateUtils.PROGRAMS_TO_DATE.format(time).equals(DateUtils.PROGRAMS_TO_DATE.format(date))) {
            return otherDayMinute;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // Seconds are ignored. For example, 13:45 gives 13 * 60 + 45 = 825.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
