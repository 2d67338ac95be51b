/*
 * Turns dates into display strings and back using fixed SimpleDateFormat patterns, picking a 12-
 * or 24-hour variant from the device clock setting and applying a caller-supplied time zone and
 * language. Parsing and formatting of the database timestamp layout go through shared formatters
 * guarded by synchronization. The getter methods either build a fresh formatter per call or
 * re-zone a shared static one and hand that same object back. The after and before methods compare
 * the current time with a given date field by field down to the minute, and getTimeLineDate
 * combines the SQL parser with format to produce relative "ago" labels or a full date.
 */
package com.zalsano.vanoord.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalsano.vanoord.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    /**
     * Public pattern strings that callers pass to their own SimpleDateFormat; the private ones
     * below are only reached through this class's methods.
     */
    public static final String NEWS_TO_DATE = "dd MMM yyyy";
    public static final String PROGRAMS_TO_DATE_FULL_MONTH = "dd MMMM yyyy";
    public static final String TOURIST_PROGRAMS = "EEEE dd MMMM yyyy";

    private static final String SCHEDULES_24 = "HH:mm";
    private static final String SCHEDULES_12 = "hh:mm a";

    private static final String  NETWORKING_24  = "dd MMM yyyy - HH:mm";
    private static final String  NETWORKING_12  = "dd MMM yyyy - hh:mm a";

    private static final String CHAT_24 = "dd MMM yyyy | HH:mm";
    private static final String CHAT_12 = "dd MMM yyyy | hh:mm a";

    private static final String INVITE_24 = "dd MMM yyyy - HH:mm";
    private static final String INVITE_12 = "dd MMM yyyy - hh:mm a";

    private static final String CONTENT_PAGE_24 = "HH:mm";
    private static final String CONTENT_PAGE_12 = "hh:mm a";

    private static final String EVENTS = "dd MMM yyyy";

    private static final String EVENTS_MONTH = "MMMM";
    private static final String EVENTS_MONTH_AND_YEAR = "MMMM yyyy";

    /**
     * The quoted 'T' is a literal separator, so this pattern renders values such as
     * 2020-01-05T09:07:00 with no zone suffix.
     */
    private static final String EVENTS_CALENDAR = "yyyy-MM-dd'T'HH:mm:ss";

    public static final SimpleDateFormat JSON = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zz", Locale.US);
    public static final SimpleDateFormat NEWS = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat NEWS_FROM = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat PROGRAMS = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat PROGRAMS_TO_DATE = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat NETWORKING_REGISTER = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public static final SimpleDateFormat NETWORKING_INVITE_SEND = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat TWITTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Only touched inside the synchronized blocks of parseSqlDate and formatSqlDate, so those two
     * methods serialize every use of this instance.
     */
    private static final SimpleDateFormat FORMAT_SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US);

    private static final SimpleDateFormat FORMAT_SQL_FOR_TOURIST = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static final SimpleDateFormat CONTENT_PAGES = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private static final SimpleDateFormat UTC_JSON = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * These public formatters are single shared objects; getBucketWithTimeZone and
     * getBucketSendWithTimeZone change their zone in place, and that zone stays set for every
     * later user.
     */
    public static final SimpleDateFormat BUCKET_DISPLAY = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat BUCKET_SEND = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

    /**
     * Selects which 24/12-hour pattern pair format() uses.
     */
    public enum Type
    {
        SCHEDULE,
        NETWORKING,
        CHAT,
        INVITE,
        CONTENT_PAGE
    }

    /**
     * Picks the pattern for the type and hour mode, then formats with a new formatter for
     * localeLang; when locate is true the formatter is moved to timeZoneId first, otherwise it
     * keeps the device default zone. Example: a NETWORKING date on a 12-hour device gives "dd MMM
     * yyyy - hh:mm a", ending in something like 02:30 PM.
     */
    public static String format(final Context context, final Type type, final Date date, boolean locate, String timeZoneId, String localeLang)
    {
        boolean is24Hours = DateFormat.is24HourFormat(context);

        String format = null;
        switch (type)
        {
            case NETWORKING:
                format = is24Hours ? NETWORKING_24 : NETWORKING_12;
                break;
            case CHAT:
                format = is24Hours ? CHAT_24 : CHAT_12;
                break;
            case SCHEDULE:
                format = is24Hours ? SCHEDULES_24 : SCHEDULES_12;
                break;
            case INVITE:
                format = is24Hours ? INVITE_24 : INVITE_12;
                break;
            case CONTENT_PAGE:
                format = is24Hours ? CONTENT_PAGE_24 : CONTENT_PAGE_12;
                break;
        }

        if (locate)
        {
            // A fresh formatter is built on each call, so the zone set here never leaks into other
            // callers.
            return DateUtils.getSimpleDateFormatWithTimeZone(new SimpleDateFormat(format, new Locale(localeLang)), timeZoneId).format(date);
        }

        return new SimpleDateFormat(format, new Locale(localeLang)).format(date);
    }

    public static Date parseSqlDate(String date) throws ParseException
    {
        // SimpleDateFormat keeps mutable state while parsing and formatting, so the lock on the
        // shared instance keeps concurrent callers from interleaving on it.
        synchronized (FORMAT_SQL)
        {
            return FORMAT_SQL.parse(date);
        }
    }

    public static String formatSqlDate(Date date)
    {
        synchronized (FORMAT_SQL)
        {
            return FORMAT_SQL.format(date);
        }
    }

    /**
     * Date-only layout: the parsed Date has its time at midnight in the formatter's zone, which is
     * the device default since none is set.
     */
    public static Date parseSqlDateForTourist(String date) throws ParseException
    {
        synchronized (FORMAT_SQL_FOR_TOURIST)
        {
            return FORMAT_SQL_FOR_TOURIST.parse(date);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    // get simpleDateFormats

    public static SimpleDateFormat getSimpleDateFormatUTC(SimpleDateFormat simpleDateFormat)
    {
        // Changes the zone of the passed instance itself and returns that same object rather than
        // a copy.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    public static SimpleDateFormat getContentPagesUTC()
    {
        // Returns the shared CONTENT_PAGES instance after forcing it to UTC.
        return getSimpleDateFormatUTC(CONTENT_PAGES);
    }

    public static SimpleDateFormat getSimpleDateFormatWithTimeZone(SimpleDateFormat simpleDateFormat, String timeZoneId)
    {
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognize, so a bad id
        // silently yields GMT output rather than an error.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return simpleDateFormat;
    }

    public static SimpleDateFormat getEventsWithTimeZone(String timeZoneId, String localeLang)
    {
        // Builds a new formatter per call, so the caller's zone and language stay confined to the
        // returned object.
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS, new Locale(localeLang)), timeZoneId);
    }

    public static SimpleDateFormat getEventsMonthWithTimeZone(String timeZoneId, String localeLang)
    {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_MONTH, new Locale(localeLang)), timeZoneId);
    }

    public static SimpleDateFormat getEventsMonthYearWithTimeZone(String timeZoneId, String localeLang)
    {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_MONTH_AND_YEAR, new Locale(localeLang)), timeZoneId);
    }

    public static SimpleDateFormat getEventsCalendar(String timeZoneId, String localeLang)
    {
        return getSimpleDateFormatWithTimeZone(new SimpleDateFormat(EVENTS_CALENDAR, new Locale(localeLang)), timeZoneId);
    }

    ////////////////////////////////////////////////////////////////////////////

    public static SimpleDateFormat getUTCFormJSON()
    {
        return getSimpleDateFormatUTC(UTC_JSON);
    }

    public static SimpleDateFormat getBucketWithTimeZone(String timeZoneId)
    {
        // Re-zones the shared BUCKET_DISPLAY object; the last zone set wins for everyone holding
        // it.
        return getSimpleDateFormatWithTimeZone(BUCKET_DISPLAY, timeZoneId);
    }

    public static SimpleDateFormat getBucketSendWithTimeZone(String timeZoneId)
    {
        return getSimpleDateFormatWithTimeZone(BUCKET_SEND, timeZoneId);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    // get current date

    public static String getNow()
    {
        // Current moment at minute precision in the device default zone, e.g. 2020-01-05 09:07.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public static Date getNowDate() throws ParseException
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        // Round-trips through getNow's string, so seconds and milliseconds come back as zero:
        // 09:07:42.500 becomes 09:07:00.000.
        return simpleDateFormat.parse(getNow());
    }

    /**
     * Returns true when the current time, read in timeZone or in UTC if utc is set, is at or past
     * the date's fields read in the device zone. Fields are compared from year down to minute; the
     * first field where now is smaller returns false, a larger one falls through to true, and an
     * identical minute also gives true. Example: now 10:05, date 10:07 on the same day gives
     * false.
     */
    public static boolean after(final String timeZone, final Date date, boolean utc)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(utc ? "UTC" : timeZone));
        Calendar myCal = Calendar.getInstance(TimeZone.getDefault());
        myCal.setTime(date);

        if (calendar.get(Calendar.YEAR) < myCal.get(Calendar.YEAR))
        {
            return false;
        }

        if (calendar.get(Calendar.YEAR) == myCal.get(Calendar.YEAR))
        {
            if (calendar.get(Calendar.MONTH) < myCal.get(Calendar.MONTH))
            {
                return false;
            }

            if (calendar.get(Calendar.MONTH) == myCal.get(Calendar.MONTH))
            {
                if (calendar.get(Calendar.DAY_OF_MONTH) < myCal.get(Calendar.DAY_OF_MONTH))
                {
                    return false;
                }

                if (calendar.get(Calendar.DAY_OF_MONTH) == myCal.get(Calendar.DAY_OF_MONTH))
                {
                    if (calendar.get(Calendar.HOUR_OF_DAY) < myCal.get(Calendar.HOUR_OF_DAY))
                    {
                        return false;
                    }

                    if (calendar.get(Calendar.HOUR_OF_DAY) == myCal.get(Calendar.HOUR_OF_DAY))
                    {
                        if (calendar.get(Calendar.MINUTE) < myCal.get(Calendar.MINUTE))
                        {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Mirror of after: returns false as soon as a field of now is larger than the date's, so an
     * identical minute counts as both before and after.
     */
    public static boolean before(final String timeZone, final Date date, boolean utc)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(utc ? "UTC" : timeZone));
        Calendar myCal = Calendar.getInstance(TimeZone.getDefault());
        myCal.setTime(date);

        if (calendar.get(Calendar.YEAR) > myCal.get(Calendar.YEAR))
        {
            return false;
        }

        if (calendar.get(Calendar.YEAR) == myCal.get(Calendar.YEAR))
        {
            if (calendar.get(Calendar.MONTH) > myCal.get(Calendar.MONTH))
            {
                return false;
            }

            if (calendar.get(Calendar.MONTH) == myCal.get(Calendar.MONTH))
            {
                if (calendar.get(Calendar.DAY_OF_MONTH) > myCal.get(Calendar.DAY_OF_MONTH))
                {
                    return false;
                }

                if (calendar.get(Calendar.DAY_OF_MONTH) == myCal.get(Calendar.DAY_OF_MONTH))
                {
                    if (calendar.get(Calendar.HOUR_OF_DAY) > myCal.get(Calendar.HOUR_OF_DAY))
                    {
                        return false;
                    }

                    if (calendar.get(Calendar.HOUR_OF_DAY) == myCal.get(Calendar.HOUR_OF_DAY))
                    {
                        if (calendar.get(Calendar.MINUTE) > myCal.get(Calendar.MINUTE))
                        {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Parses the SQL timestamp and measures how long ago it was, returning minutes, hours or days
     * from string resources, or a full date once a week has passed.
     */
    public static String getTimeLineDate(final Context context, final String timeZone, final String sqlDate, boolean utc, final String lang)
    {
        try
        {
            Date date = parseSqlDate(sqlDate);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(utc ? "UTC" : timeZone));
            Calendar myCal = Calendar.getInstance(TimeZone.getDefault());
            myCal.setTime(date);

            // getTimeInMillis is the same instant whatever zone a Calendar uses, so diff is plain
            // elapsed time and the zone choice above does not change it.
            final long diff = calendar.getTimeInMillis() - myCal.getTimeInMillis();

            // Integer division truncates: 59 minutes 59 seconds shows as 59 minutes, and 90
            // minutes (5400000) falls to the hours branch as 1. A date in the future gives a
            // negative diff, which lands in this minutes branch.
            if (diff < 3600000) // less hour
            {
                return context.getResources().getString(R.string.timeline_minutes_ago, diff / 60000);
            }

            if (diff < 86400000) // less day
            {
                return context.getResources().getString(R.string.timeline_hours_ago, diff / 3600000);
            }

            if (diff < 604800000) // less week
            {
                return context.getResources().getString(R.string.timeline_days_ago, diff / 86400000);
            }

            // Beyond a week, shows the full networking format in the given zone and language,
            // lowercased with dots removed, so an abbreviated "Mar." month becomes "mar" and "PM"
            // becomes "pm".
            return format(context, Type.NETWORKING, date, true, timeZone, lang).toLowerCase().replaceAll("\\.", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any parse or resource failure is logged and reported as null, so callers must handle
            // a null label.
            return null;
        }
    }
}
