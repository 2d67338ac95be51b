package com.zalsano.vanoord.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.zalsano.vanoord.R;

import java.util.Date;

/**
 * Hands the event of the extras ("title", "description", "location", "startDate", "endDate",
 * "timeZone") to the device's calendar app as a new event, then closes; it shows nothing itself.
 */
public class CreateEventInGoogleCalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();
        Date startDate = (Date) extras.getSerializableExtra("startDate");
        Date endDate = (Date) extras.getSerializableExtra("endDate");

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, extras.getStringExtra("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, extras.getStringExtra("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, extras.getStringExtra("location"))
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, extras.getStringExtra("timeZone"));
        if (startDate != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
        }
        if (endDate != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.calendar_not_available, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
