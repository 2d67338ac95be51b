/*
 * Drives an expandable list whose groups are days and whose children are the programs with
 * sessions on each day. The group cursor comes from the caller, since the constructor starts with
 * none. When a day is expanded, getChildrenCursor runs one query for that day, and the children
 * are bound from its localized title and its start and end time columns. Each query opens the
 * database helper and releases it again. Date parsing failures fall back to raw text or an empty
 * subtitle, so a bad value never stops the list.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Days (groups, one "yyyy-MM-dd 00:00:00.000" column) with the programs that have sessions on that
 * day (children). The child id is the program id.
 */
public class ProgramSessionAdapter extends CursorTreeAdapter {

    /**
     * The _id column is the program id, and CursorTreeAdapter uses it as the child id.
     * bindChildView reads the other three columns by name.
     */
    private static final String[] COLUMNS = new String[]{"_id", "localizedProgramsTitle", "startTime", "endTime"};

    private Context context;
    private LayoutInflater inflater;

    public ProgramSessionAdapter(Context context) {
        // There is no group cursor and no auto-requery. Groups appear only once the caller
        // supplies a day cursor.
        super(null, context, false);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Only the yyyy-MM-dd part of the day value is passed to the query; the zero time part is
        // dropped.
        String day = groupCursor.getString(0).substring(0, 10);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().programsForDay(Global.currentLanguage, 0, false, day, false, true, null, COLUMNS);
        } finally {
            // The helper is released only if it was obtained, and this runs whether the query
            // returns or throws.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The day cursor has no _id column, so a day is known by its position.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return inflater.inflate(R.layout.list_header, parent, false);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        TextView title = (TextView) view.findViewById(R.id.title);
        try {
            // The day heading uses the TOURIST_PROGRAMS pattern, with month and weekday names in
            // the current app language.
            title.setText(new SimpleDateFormat(DateUtils.TOURIST_PROGRAMS, new Locale(Global.currentLanguage))
                                  .format(DateUtils.parseSqlDate(cursor.getString(0))));
        } catch (Exception e) {
            // If the day cannot be parsed or formatted, the heading falls back to the bare
            // yyyy-MM-dd text.
            title.setText(cursor.getString(0).substring(0, 10));
        }
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        return inflater.inflate(R.layout.program_session_row, parent, false);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
        TextView time = (TextView) view.findViewById(R.id.sub_title);
        try {
            // The subtitle reads "start - end", with both times in the SCHEDULE format.
            time.setText(String.format("%s - %s",
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("startTime"))),
                                     false, null, Global.currentLanguage),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("endTime"))),
                                     false, null, Global.currentLanguage)));
        } catch (Exception e) {
            // If either time is missing or unparsable, the subtitle is cleared so a recycled row
            // does not keep another program's times.
            time.setText(null);
        }
    }
}
