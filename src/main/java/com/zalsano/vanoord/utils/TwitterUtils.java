/*
 * Formats tweet metadata for display. makeTweetInfo joins author name, date text and account name
 * with a separator and colors each part. getTweetAge turns a tweet date into a localized "today",
 * "yesterday" or "N days ago" string. The colors, the separator and the start of the current day
 * are fixed when the instance is built.
 */
package com.zalsano.vanoord.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.TwitterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TwitterUtils {
    private int authorColor;
    private int dateColor;
    private int separatorColor;
    private int accountColor;

    private String separator;
    private int sepLength;

    private String wrongTime;

    /**
     * This is midnight at the start of the day the instance was created, so ages are still
     * measured from it if the instance is kept past midnight.
     */
    private Calendar calTodayStart;

    private Context mContext;

    public TwitterUtils(Context context, int authorColor, int dateColor, int accountColor, int separatorColor) {
        separator = String.format(" %s ", context.getString(R.string.line));
        sepLength = separator.length();

        this.authorColor = authorColor;
        this.dateColor = dateColor;
        this.accountColor = accountColor;
        this.separatorColor = separatorColor;

        this.wrongTime = context.getString(R.string.unknown_time);

        this.calTodayStart = new GregorianCalendar();
        calTodayStart.set(Calendar.MILLISECOND, 0);
        calTodayStart.set(Calendar.SECOND, 0);
        calTodayStart.set(Calendar.MINUTE, 0);
        calTodayStart.set(Calendar.HOUR_OF_DAY, 0);
        // Forces the calendar to compute its time from the fields just set.
        calTodayStart.getTimeInMillis();

        mContext = context;
    }

    public CharSequence makeTweetInfo(TwitterModel twitterModel, String date) {
        final String name = twitterModel.getUsername();
        final String accName = twitterModel.getAtUsername();

        final String formatted = String.format("%s%s%s%s%s", name, separator, date, separator, accName);
        Spannable spannable = new SpannableString(formatted);

        // The span ends follow the layout of formatted. With a 4-char name, a 3-char separator and
        // a 5-char date, the parts cover 0-4, 4-7, 7-12 and 12-15, and the account name starts at
        // 15.
        int ofs1 = name.length();
        int ofs2 = ofs1 + sepLength;
        int ofs3 = ofs2 + date.length();
        int ofs4 = ofs3 + sepLength;
        int ofs5 = ofs4 + accName.length();

        spannable.setSpan(new ForegroundColorSpan(authorColor), 0, ofs1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(separatorColor), ofs1, ofs2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(dateColor), ofs2, ofs3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(separatorColor), ofs3, ofs4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(accountColor), ofs4, ofs5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public String getTweetAge(Date tweetDate) {
        try {
            // Days between the tweet and today's midnight, as a fraction; 86400000 ms is one day.
            float dateDiff = (tweetDate.getTime()-calTodayStart.getTimeInMillis())/86400000f;

            // A tweet one day or more after today's midnight ends in the catch with wrongTime, as
            // a null date does.
            if (dateDiff >= 1) {
                throw new Exception("Future tweets not allowed");
            }

            if (dateDiff >= 0) {
                return mContext.getString(R.string.today);
            }

            if (dateDiff >= -1) {
                return mContext.getString(R.string.yesterday);
            }

            // Dates older than yesterday round up: a tweet 36 hours before midnight gives -1.5 and
            // so "2 days ago", with the plural form chosen by that count.
            int daysAgo = (int)Math.ceil(-1*dateDiff);
            return daysAgo + " " + mContext.getResources().getQuantityString(R.plurals.twitter_days_ago, daysAgo);
        }
        catch (Exception e) {
            return wrongTime;
        }
    }
}
