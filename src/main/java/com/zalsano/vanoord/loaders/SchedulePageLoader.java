/*
 * Loads one day's programs and the location columns they are laid out in. loadInBackground groups
 * program ids from the day query by location (the timeline location when the config flag is set)
 * and loads each ProgramModel. It then fetches titles for those locations, adds a fictive id-0
 * column when needed, and gives each program its column index. The last Result is cached,
 * redelivered on start and cleared on reset.
 */
package com.zalsano.vanoord.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SchedulePageLoader extends AsyncTaskLoader<SchedulePageLoader.Result> {

    private HashSet<Integer> programWithTagsIds;
    private Result mData;

    /**
     * Modes 1008 and 1009 each change the query arguments, and any other value takes the default
     * arguments.
     */
    private int mode;
    private int eventId;
    private boolean isInEvent;
    final private Date mCurrentDate;

    public SchedulePageLoader(Context context, Date currentDate, int mode, HashSet<Integer> programWithTagsIds, int eventId, boolean isInEvent) {
        super(context);
        this.mCurrentDate = currentDate;
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.eventId = eventId;
        this.isInEvent = isInEvent;
    }

    @Override
    public Result loadInBackground() {
        final Context context = getContext();
        // The helper is taken for each load and released in the finally block, whether the load
        // succeeds or throws.
        SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Result result;
            // When set, programs are grouped by timeLineLocationId and every column is marked
            // fictive.
            boolean timeLineLocationEnabled = ConfigUnits.getBoolean(db, "scheduleTimelineLocationEnabled");
            // Only the first ten characters of the SQL-formatted date are sent to the query.
            String selectedDateInSqlFormat = DateUtils.formatSqlDate(mCurrentDate).substring(0, 10);
            HashMap<Integer, HashSet<ProgramModel>> schedulesByLocation = new HashMap<>();
            // Mode 1008 sets the first flag true, 1008 and 1009 pass null where other modes pass
            // false, and only 1009 passes the tag id set.
            Cursor programCursor = db.getPreparedQueries().programsForDay(Global.currentLanguage, eventId,
                    isInEvent, selectedDateInSqlFormat,
                    mode == 1008,
                    (mode != 1008 && mode != 1009) ? Boolean.valueOf(false) : null,
                    (mode == 1009) ? programWithTagsIds : null,
                    "_id",
                    "locationId",
                    "timeLineLocationId");
            try {
                if (programCursor.moveToFirst()) {
                    do {
                        int programId = programCursor.getInt(programCursor.getColumnIndex("_id"));
                        int locationId = programCursor.getInt(programCursor.getColumnIndex(
                                timeLineLocationEnabled ? "timeLineLocationId" : "locationId"
                        ));
                        // Each location id, 0 included, gets its own group the first time it is
                        // read.
                        if (!schedulesByLocation.containsKey(locationId)) {
                            schedulesByLocation.put(locationId, new HashSet<ProgramModel>());
                        }
                        ProgramModel programModel = db.getProgramsDAO().queryForId(programId);
                        schedulesByLocation.get(locationId).add(programModel);
                    } while (programCursor.moveToNext());
                }
            } finally {
                programCursor.close();
            }
            // comma-separated list of non-zero location ids
            StringBuilder locationsIdsCsv = new StringBuilder();
            for (int locationId : schedulesByLocation.keySet()) {
                if (locationId == 0) {
                    continue;
                }
                if (locationsIdsCsv.length() > 0) {
                    locationsIdsCsv.append(',');
                }
                locationsIdsCsv.append(locationId);
            }

            List<LocationModel> titles = new ArrayList<>();
            // Titles are queried only if a non-zero location id exists, but the query gets the
            // whole key set, 0 included.
            if (locationsIdsCsv.length() > 0) {
                List<LocationModel> list = new ArrayList<>();
                titles = list;
                Cursor locationsCursor;
                if (timeLineLocationEnabled) {
                    locationsCursor = db.getPreparedQueries().timeLineLocationsByIds(Global.currentLanguage, schedulesByLocation.keySet(),
                            "localizedTimeLineLocationTitle", "_id");
                } else {
                    locationsCursor = db.getPreparedQueries().locationsByIds(Global.currentLanguage, schedulesByLocation.keySet(),
                            "localizedLocationTitle", "_id", "fictive");
                }
                try {
                    if (locationsCursor.moveToFirst()) {
                        final int colIdId = locationsCursor.getColumnIndex("_id");
                        final int colIdTitle = locationsCursor
                                .getColumnIndex(timeLineLocationEnabled ? "localizedTimeLineLocationTitle" : "localizedLocationTitle");
                        do {
                            LocationModel locationModel = new LocationModel();
                            locationModel.setId(locationsCursor.getInt(colIdId));
                            locationModel.setUtilityTitle(locationsCursor.getString(colIdTitle));
                            // In the plain-location query, a fictive value of 1 means true.
                            locationModel.setFictive(timeLineLocationEnabled || locationsCursor.getInt(locationsCursor.getColumnIndex("fictive")) == 1);
                            list.add(locationModel);
                        } while (locationsCursor.moveToNext());
                    }
                } finally {
                    locationsCursor.close();
                }
            }
            // The catch-all column goes last. Example: groups {0, 5, 7} with titles for 5 and 7
            // give columns 5→0, 7→1 and 0→2.
            if (schedulesByLocation.containsKey(0) || titles.size() < schedulesByLocation.size()) {
                // if some schedules do not have a known location, add a fictive column for them
                LocationModel locationModel = new LocationModel();
                locationModel.setId(0);
                locationModel.setUtilityTitle("");
                locationModel.setFictive(true);
                titles.add(locationModel);
            }
            // The column index is the position in titles, so column order follows the titles
            // cursor.
            Map<Integer, Integer> mapLocationIdToColumn = new HashMap<>();
            for (int i = 0; i < titles.size(); i++) {
                mapLocationIdToColumn.put(titles.get(i).getId(), i);
            }
            List<ProgramModel> schedules = new ArrayList<>();
            // Order in schedules follows HashMap iteration, not time or column.
            for (int locationId : schedulesByLocation.keySet()) {
                // set column for each schedule
                for (ProgramModel p : schedulesByLocation.get(locationId)) {
                    // A location with no title row uses the id-0 column. Example: groups {5, 7}
                    // with a title only for 5 give a titles size of 1, less than 2, so id 0 is
                    // added at column 1 and 7's programs go there.
                    if (mapLocationIdToColumn.containsKey(locationId)) {
                        p.setColumn(mapLocationIdToColumn.get(locationId));
                    } else {
                        p.setColumn(mapLocationIdToColumn.get(0));
                    }
                    schedules.add(p);
                }
            }
            result = new Result();
            result.setSchedules(schedules);
            result.setTitles(titles);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Programs carrying their column index, together with the column locations in index order.
     */
    public static class Result {
        private List<ProgramModel> schedules;
        private List<LocationModel> titles;

        public List<ProgramModel> getSchedules() {
            return schedules;
        }

        public void setSchedules(List<ProgramModel> schedules) {
            this.schedules = schedules;
        }

        public List<LocationModel> getTitles() {
            return titles;
        }

        public void setTitles(List<LocationModel> titles) {
            this.titles = titles;
        }
    }

    @Override
    public void deliverResult(Result data) {
        // Results that arrive after a reset are dropped.
        if (isReset()) return;
        mData = data;
        if (isStarted()) {
            super.deliverResult(mData);
        }
    }    
    
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }
    
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Clearing the cache makes the next start run a fresh load.
        if (mData != null) mData = null;      
    }   
}
