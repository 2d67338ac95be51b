package com.zalsano.vanoord.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import com.zalsano.vanoord.fragments.EventsListFragment;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.tasks.RegisterEventNotifications;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    // Builds and runs raw queries for look-and-feel, modules, events and the data linked to events.
    public class PreparedQueries {

        /**
         * Aliases S and SL stand for the program and its localization rows. The LEFT JOIN keeps
         * programs that have no localization.
         */
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "ContentPages", "ContentPageLocalization", "_id", "owner");

        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "LooknFeel", "LooknFeelLocalization", "_id", "owner");

        /**
         * Returns the color for owner and type, or -1 when no row matches or the stored text
         * cannot be parsed. -1 is also opaque white, so it cannot be told apart from a stored
         * white.
         */
        public int getLooknFeelColor(String whereValue, int typeId) {

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelColor", new String[]{"color"}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    return Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
                }

            } catch (Exception e) {
                // an unreadable color falls back to -1
            } finally {
                cursor.close();
            }

            return -1;
        }

        /**
         * Returns an empty string when no row matches.
         */
        public String getLooknFeelParameter(String whereValue, int typeId) {

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("parameter"));
                }

            } finally {
                cursor.close();
            }

            return "";
        }

        /**
         * Returns 0 when no row matches. The dpi value picks the image column. A value outside the
         * four listed cases leaves the column name empty.
         */
        public int getLooknFeelImage(String whereValue, int typeId, LFUtils.Dpi resLabel) {

            String imageColumnName = "";

            switch (resLabel) {

                case MDPI:
                    imageColumnName = "imageMdpi";
                    break;
                case HDPI:
                    imageColumnName = "imageHdpi";
                    break;
                case XHDPI:
                    imageColumnName = "imageXHdpi";
                    break;
                case XXHDPI:
                    imageColumnName = "imageXXHdpi";
                    break;
            }

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelImage", new String[]{imageColumnName}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(imageColumnName));
                }

            } finally {
                cursor.close();
            }

            return 0;
        }

        /**
         * A module with no matching home button row counts as active. Only isPublic == 1 on the
         * first matching row counts as active when a row exists.
         */
        public boolean isModuleActive(String language, int type) {

            boolean isActive = true;

            // The type is written straight into the SQL as a number, and only the language is
            // bound.
            String selection = String.format("%s = ? AND %s = %d", "language", "actionType", type);

            Cursor cursor = getWritableDatabase().query(HOME_BUTTONS_TABLE, new String[]{"isPublic"}, selection, new String[]{language}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    isActive = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;
                }

            } finally {
                cursor.close();
            }

            return isActive;
        }

        /**
         * Returns an open cursor over EVENTS_TABLE for the given mode and id filters; the caller
         * must close it. A row passes when it has a title in the language and a start time from
         * either the event or its content page.
         */
        public Cursor getEvents(String language, EventsListFragment.Mode mode, final Set<Integer> dogDerby, final Set<Integer> assignedEvents, String[] columns) {

            String todayTime = DateUtils.getNow();

            StringBuilder builder = new StringBuilder();
            builder.append("((")
                    .append("EL").append(".").append("localizedPublicEventTitle").append(" IS NOT NULL")
                    .append(" AND ")
                    .append("EL").append(".").append("language").append(" = ?")
                    .append(") OR (")
                    .append("CL").append(".").append("localizedContentPageTitle").append(" IS NOT NULL")
                    .append(" AND ")
                    .append("CL").append(".").append("language").append(" = ?")
                    .append(")) AND (")
                    .append("E").append(".").append("startTime").append(" IS NOT NULL")
                    .append(" OR ")
                    .append("C").append(".").append("startTime").append(" IS NOT NULL")
                    .append(")");

            if (mode != null) {
                switch (mode) {

                    case FULL:
                        // SUBSTR(...,1,16) keeps the first 16 characters of the stored end time,
                        // so events are compared to the minute against the value from
                        // DateUtils.getNow(). An event row with no end time counts as current, but
                        // a content page row with no end time does not.
                        builder.append(" AND (")
                                .append("(")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) >= ? OR ")
                                .append("E").append(".").append("endTime").append(" IS NULL")
                                .append(")")
                                .append(" OR ")
                                .append("(")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) >= ?")
                                .append("))")
                                .append(" AND ")
                                .append("isPublic").append(" = 1");
                        break;

                    case FILTERS:
                        builder.append(" AND (")
                                .append("(")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) >= ? OR ")
                                .append("E").append(".").append("endTime").append(" IS NULL")
                                .append(")")
                                .append(" OR ")
                                .append("(")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) >= ?")
                                .append("))");
                        break;

                    case FAVORITES:
                        builder.append(" AND (")
                                .append("isDownload").append(" = 1")
                                .append(" OR ")
                                .append("favorite").append(" = 1")
                                .append(")");
                        break;

                    case PAST:
                        // PAST has no IS NULL branch, so an event with no end time never shows up
                        // as past.
                        builder.append(" AND (")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) < ?")
                                .append(" OR ")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) < ?")
                                .append(") AND ")
                                .append("isPublic").append(" = 1");
                        break;
                }
            }

            // When both id sets are given, an event passes if it matches either set, joined by OR.
            // When only one set is non-empty, it becomes a plain AND filter. Null or empty sets
            // add no id condition at all.
            if (dogDerby != null && !dogDerby.isEmpty() && assignedEvents != null && !assignedEvents.isEmpty()) {
                builder.append(" AND (")
                        .append("E").append(".").append("_id").append(" in (").append(TextUtils.join(", ", dogDerby)).append(")")
                        .append(" OR ")
                        .append("C").append(".").append("_id").append(" in (").append(TextUtils.join(", ", assignedEvents)).append(")")
                        .append(")");
            } else {
                if (dogDerby != null && !dogDerby.isEmpty()) {
                    builder.append(" AND ").append("E").append(".").append("_id").append(" in (").append(TextUtils.join(", ", dogDerby)).append(")");
                }
                if (assignedEvents != null && !assignedEvents.isEmpty()) {
                    builder.append(" AND ").append("C").append(".").append("_id").append(" in (").append(TextUtils.join(", ", assignedEvents)).append(")");
                }
            }

            // Order is start time, then end time, then title, each taken from the event row when
            // set and non-empty, else from the content page row. Only the two time keys get DESC,
            // and only in PAST mode, so past events come newest first while titles always sort
            // ascending under LOCALIZED collation.
            String orderBy = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN (%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)", "E.startTime", "E.endTime", "EL.localizedPublicEventTitle", "C.startTime", "C.endTime", "CL.localizedContentPageTitle", mode != null && mode == EventsListFragment.Mode.PAST ? "DESC" : "");
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                orderBy = String.format("%s DESC, %s", "isDownload", orderBy);
            }
            // the language is bound for both localization tables, followed by the time bounds of the mode
            String boundLanguage = String.valueOf(language);
            // Argument order must match the placeholders: two language values for the EL and CL
            // clauses, then two copies of now for the E and C end-time checks. FULL, FILTERS and
            // PAST each add exactly two time placeholders; FAVORITES and a null mode add none, so
            // only the language pair is bound.
            String[] selectionArgs = mode != null && mode != EventsListFragment.Mode.FAVORITES
                    ? new String[]{boundLanguage, boundLanguage, todayTime, todayTime}
                    : new String[]{boundLanguage, boundLanguage};
            // Rows are grouped by E._id, giving one row per event even when several localization
            // rows join.
            return getWritableDatabase().query(EVENTS_TABLE, columns, builder.toString(), selectionArgs, "E._id", null, orderBy);
        }

        /**
         * Checks whether an event has a title in the given language, either on a content page
         * linked by eventId or on the event row itself.
         */
        public boolean isEventAvailable(final String language, final int eventId) {

            boolean isEventAvailable = false;
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"},
                        String.format("%s IS NOT NULL AND %s = ? AND %s = ?",
                                "localizedContentPageTitle",
                                "language",
                                "eventId"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                // The first cursor is closed here before the variable is reused. The finally block
                // only closes the second one, so an exception between the two queries leaves only
                // the current cursor to close.
                isEventAvailable = cursor.moveToFirst();
                cursor.close();
                cursor = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle",
                                "language",
                                "localizedContentPageTitle",
                                "language",
                                "_id"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                // Available if either a localized content page or a localized event row matches.
                // The second query binds the language once, and SQLite reuses it for both language
                // placeholders.
                isEventAvailable |= cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return isEventAvailable;
        }

        public void deleteNotificationsForEvent(final int eventId) {
            final String where = String.format("%s = %s", "eventId", eventId);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        public Cursor allProgramForDeleteEvent(final int eventId, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            // Only programs marked isInEvent are returned. PROGRAMS_TABLE is a LEFT JOIN with
            // localizations, so a program can appear once per localization row.
            String where = String.format("%s = 1 AND %s = %d", "isInEvent", "eventId", eventId);

            return db.query(PROGRAMS_TABLE, columns, where, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(final int eventId, String... columns) {

            String where = String.format("%s = %d", "eventId", eventId);

            return getWritableDatabase().query("Speakers", columns, where, null, null, null, null);
        }

        public Cursor allTimeLineMessagesForDeleteEvent(final int eventId, String... columns) {

            String where = String.format("%s = %d", "eventId", eventId);

            return getWritableDatabase().query("TimeLineMessages", columns, where, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(final int eventId, String... columns) {

            String where = String.format("%s = %d", "eventId", eventId);

            return getWritableDatabase().query("Participants", columns, where, null, null, null, null);
        }

        public Cursor allMyContentForDeleteEvent(final int eventId, String... columns) {

            String where = String.format("%s = %d", "eventId", eventId);

            return getWritableDatabase().query("MyContent", columns, where, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(final int eventId, String... columns) {

            String where = String.format("%s = %d", "eventId", eventId);

            return getWritableDatabase().query("ContentPages", columns, where, null, null, null, null);
        }

        public Cursor allContentListForEvent(final int eventId, String... columns) {

            // The id is quoted as text here, while the neighbouring queries compare it as a
            // number.
            String where = String.format("%s = '%s'", "eventId", eventId);

            return getWritableDatabase().query("Contentlist", columns, where, null, null, null, null);
        }

        public Cursor allPollsForEvent(final int eventId, String... columns) {

            String where = String.format("%s = '%s'", "eventId", eventId);

            return getWritableDatabase().query("Polls", columns, where, null, null, null, null);
        }

        /**
         * True when no row in the given table still uses the image id, meaning the image is not
         * referenced there.
         */
        public boolean shouldWeRemoveImage(String table, int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query(table, new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveMMImage(String table, int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query(table, new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveAlbumImage(int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("Albums", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveAlbumImageImage(int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveVideoAlbumImage(int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveVideoItemImage(int idOfImage) {

            String where = String.format("%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("VideoItems", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            try {
                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();
                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isConnectionBetweenEventAndPushNotDeleted", Boolean.valueOf(true)).query();
                // One list refresh starts whenever at least one event still holds a push
                // connection, and it runs alongside the unregister tasks below.
                if (events.size() > 0) {
                    new UpdateEventsListTask(context, false).execute();
                }

                for (int i = 0; i < events.size(); i++) {
                    final int index = i;
                    // One asynchronous DELETE registration runs per event. index is copied into a
                    // final local so the callback can reach the matching event after the loop has
                    // moved on.
                    new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, events.get(i).getCode()) {
                        @Override
                        protected void onPostExecute(final Boolean result) {
                            // The flag is cleared and saved only after a successful unregister, so
                            // events that fail keep the flag and are picked up by the next call.
                            if (result) {
                                EventModel event = events.get(index);
                                event.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(event);
                            }
                        }
                    }.execute();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Joins the codes of all downloaded events with ", ". The HashSet drops duplicate codes
         * and gives no fixed order. Returns an empty string when nothing is downloaded and null if
         * the query fails.
         */
        public String getAllDownloadedEventsCodes(final Context context) {

            try {

                final Set<String> codes = new HashSet<>();

                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isDownload", Boolean.valueOf(true)).query();

                for (int i = 0; i < events.size(); i++) {
                    codes.add(events.get(i).getCode());
                }

                return TextUtils.join(", ", codes);

            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
