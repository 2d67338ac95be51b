/*
 * Builds an invitation from wheel positions. onCreate fills a list of 30 midnight dates and 96
 * quarter-hour labels, and the day, from and till wheels index into those lists. initLocations
 * fills the spinner from the database, while GetMeetingsNotAvailableTask runs and
 * showNotAvailableTimes then reads the invited user's busy times. On send, the wheel indexes are
 * turned back into timestamps, checked, formatted with DateUtils.PROGRAMS and passed to
 * SendInviteTask. The screen closes with RESULT_OK only when the task reports success.
 */
package com.zalsano.vanoord.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.SpinnerWheelAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.GetMeetingsNotAvailableTask;
import com.zalsano.vanoord.tasks.SendInviteTask;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.zalsano.vanoord.widgets.spinnerwheel.WheelVerticalView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Invites a networking user to a meeting: title, description, the day and the from and till times
 * on spinner wheels, and a meeting location when there are any. The invited user's busy times are
 * fetched and shown above the send button.
 */
public class SendInviteActivity extends BaseActivity {

    /** Days offered, from today on. */
    private static final int DAYS_COUNT = 30;
    /** Minutes between two offered times. */
    private static final int TIME_STEP = 15;

    /**
     * The author id is a String extra, while the invited id is an int extra that defaults to -1
     * when it is missing.
     */
    private String authorId;
    private int invitedId;
    private EditText titleView;
    private EditText descriptionView;
    private WheelVerticalView dayWheel;
    private WheelVerticalView fromWheel;
    private WheelVerticalView tillWheel;
    private Spinner locationSpinner;
    private TextView notAvailableView;
    /**
     * Parallel to the day wheel: item i is midnight of today plus i days, so sendInvite can map
     * the wheel position straight back to a date.
     */
    private final List<Date> days = new ArrayList<>();
    /** Location ids in the spinner's order; -1 (no location) first. */
    private final List<Integer> locationIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.button_invite);
        authorId = getIntent().getStringExtra("authorId");
        invitedId = getIntent().getIntExtra("invitedId", -1);

        titleView = (EditText) findViewById(R.id.invite_title);
        descriptionView = (EditText) findViewById(R.id.invite_description);
        dayWheel = (WheelVerticalView) findViewById(R.id.invite_day);
        fromWheel = (WheelVerticalView) findViewById(R.id.invite_from);
        tillWheel = (WheelVerticalView) findViewById(R.id.invite_till);
        locationSpinner = (Spinner) findViewById(R.id.invite_location);
        notAvailableView = (TextView) findViewById(R.id.invite_not_available);

        // Clears the time of day so that every entry in days is a midnight, the base that
        // sendInvite adds the wheel offsets to.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String[] dayTexts = new String[DAYS_COUNT];
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd-MM", Locale.getDefault());
        for (int i = 0; i < DAYS_COUNT; i++) {
            days.add(day.getTime());
            dayTexts[i] = dayFormat.format(day.getTime());
            // Adding to DAY_OF_MONTH rolls over into the next month and year, so the 30 days can
            // cross a month end.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // 24 * 60 / 15 gives 96 slots; slot i is i * 15 minutes after midnight, e.g. i = 37 gives
        // 555 minutes, shown as 09:15.
        String[] times = new String[24 * 60 / TIME_STEP];
        for (int i = 0; i < times.length; i++) {
            // Locale.US keeps the digits ASCII whatever the device language is.
            times[i] = String.format(Locale.US, "%02d:%02d", i * TIME_STEP / 60, i * TIME_STEP % 60);
        }
        dayWheel.setViewAdapter(new SpinnerWheelAdapter(this, dayTexts));
        fromWheel.setViewAdapter(new SpinnerWheelAdapter(this, times));
        tillWheel.setViewAdapter(new SpinnerWheelAdapter(this, times));
        // A half-hour meeting at nine by default.
        fromWheel.setCurrentItem(9 * 60 / TIME_STEP);
        // 9 * 60 / 15 = 36 is the 09:00 slot, so 38 is 09:30.
        tillWheel.setCurrentItem(9 * 60 / TIME_STEP + 2);

        initLocations();

        findViewById(R.id.invite_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });

        // The busy times are fetched for the invited user while the form is used; once the task is
        // done, showNotAvailableTimes reads them from the local database.
        new GetMeetingsNotAvailableTask(this, invitedId) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showNotAvailableTimes();
            }
        }.execute();
    }

    /**
     * The "no location" entry goes in first with id -1, so spinner position n always matches
     * locationIds.get(n).
     */
    private void initLocations() {
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.invite_no_location));
        locationIds.add(-1);
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // Columns 0, 1 and 2 of the cursor follow the order of the three names passed here,
            // which the reads below rely on.
            cursor = helper.getPreparedQueries().getLocationsForMeetings(Global.currentLanguage, -1,
                    "L._id", "localizedLocationTitle", "localizedFloorTitle");
            if (cursor.moveToFirst()) {
                do {
                    locationIds.add(cursor.getInt(0));
                    // Each entry reads "location, floor".
                    titles.add(String.format("%s, %s", cursor.getString(1), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed and the helper released even when the query throws.
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        // With only the "no location" entry the spinner is hidden, and its position stays 0, which
        // maps to id -1.
        locationSpinner.setVisibility(locationIds.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void showNotAvailableTimes() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String busy = helper.getPreparedQueries().getNotAvailableMeetingTimeForUser(invitedId);
            // An empty answer leaves the view untouched, so nothing is added to the form.
            if (!TextUtils.isEmpty(busy)) {
                notAvailableView.setText(getString(R.string.invite_not_available, busy));
                notAvailableView.setVisibility(View.VISIBLE);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void sendInvite() {
        // From must be strictly before till, so an equal pair such as 38 and 38 is refused; since
        // both times fall on the same chosen day, a meeting cannot run past midnight.
        if (fromWheel.getCurrentItem() >= tillWheel.getCurrentItem()) {
            CancelableSnackBar.show(getView(), this, R.string.invite_time_error, 0).show();
            return;
        }
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }
        // The day wheel's position indexes days, which onCreate filled in the same order as the
        // wheel's labels.
        Date dayStart = days.get(dayWheel.getCurrentItem());
        // Each slot is 15 * 60000 ms; e.g. slot 38 adds 38 * 900000 = 34,200,000 ms, 9.5 hours, so
        // 09:30 on the chosen day. The L suffix keeps the product in long arithmetic.
        String from = DateUtils.PROGRAMS.format(new Date(dayStart.getTime() + fromWheel.getCurrentItem() * TIME_STEP * 60000L));
        String till = DateUtils.PROGRAMS.format(new Date(dayStart.getTime() + tillWheel.getCurrentItem() * TIME_STEP * 60000L));
        // A negative position, meaning nothing is selected, falls back to entry 0, which is id -1.
        int locationId = locationIds.get(locationSpinner.getSelectedItemPosition() < 0 ? 0 : locationSpinner.getSelectedItemPosition());

        // A single invitee is sent as a one-element id array.
        new SendInviteTask(this, titleView.getText().toString().trim(), descriptionView.getText().toString().trim(),
                from, till, new int[]{invitedId}, locationId, authorId) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // A refusal has been shown by the task; the form stays.
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.send_invite_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
