package com.zalsano.vanoord.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.vanoord.models.mainmodels.SavedRatings;
import com.zalsano.vanoord.models.mainmodels.UsersFilterModel;
import com.zalsano.vanoord.models.relations.SavedTags;
import com.zalsano.vanoord.models.relations.SavedUsersFilter;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {

        //***************************************
        // Networking queries
        //***************************************
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user");

        //***************************************
        // Button queries
        //***************************************
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "LooknFeel", "LooknFeelLocalization", "_id", "owner");

        //***************************************
        // Timeline
        //***************************************
        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id");


        //***************************************
        // Main Menu Buttons
        //***************************************
        /*
         * Get enabled home buttons
         */
        public Cursor getHomeButtonsIds(String language, String... columns) {
            // Only enabled buttons of type 401 are returned, with version up to "2.0" in the given
            // language, ordered by sequence.
            String where = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled", "version", "language");
            String order = String.format("%s", "sequence");

            return getWritableDatabase().query(
                    HOME_BUTTONS_TABLE,
                    columns,
                    where,
                    new String[]{String.valueOf(401), "2.0", language},
                    null,
                    null,
                    order
            );
        }

        public Cursor getLooknFeelButtons(String language, Set<Integer> ids,  String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("language");
            where.append(" = ?");
            // A null or empty id set leaves only the language condition, so all buttons for that
            // language are returned.
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ");
                where.append("_id");
                where.append(" in (");
                where.append(TextUtils.join(", ", ids));
                where.append(")");
            }
            String order = String.format("%s", "sequence");

            return getWritableDatabase().query(
                    HOME_BUTTONS_TABLE,
                    columns,
                    where.toString(),
                    new String[]{language},
                    null,
                    null,
                    order
            );
        }


        //***************************************
        // Get tags
        //***************************************
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean byTitle, boolean withGroups, String... columns) {
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId",
                    "TagGroups",
                    "groupId",
                    "_id",
                    "TagGroupsLocalization",
                    "_id",
                    "owner"
            );
            // The GLOC condition also accepts NULL because the LEFT JOIN gives NULL group columns
            // for tags without a group; without it, ungrouped tags would be dropped.
            String where =
                    "R."
                    + "language"
                    + " = '"
                    + language
                    + "' AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)"
                    + " AND "
                    + "itemId"
                    + " = "
                    + itemId
                    + " AND "
                    + "actionType"
                    + " = "
                    + actionType;

            // Without withGroups, only tags that belong to no group are kept. With it, grouped
            // tags stay, and for 62 and 66 they are narrowed by the matching group flag.
            if (withGroups) {
                if (actionType == 62) {
                    where += " AND " + "userGroup" + " = 1";
                }
                if (actionType == 66) {
                    where += " AND " + "timelineGroup" + " = 1";
                }
            } else {
                where += " AND G." + "_id" + " IS NULL";
            }

            // Rows are ordered by group first, then by group title, then by tag title or by L.ord
            // with title as tiebreak.
            String order = String.format("G.%s, %s COLLATE LOCALIZED, %s",
                    "order_column",
                    "localizedTagGroupTitle",
                    byTitle ? String.format("%s COLLATE LOCALIZED", "localizedTagsTitle") :  String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle"));
            return getWritableDatabase().query(
                    tables,
                    columns,
                    where,
                    null,
                    null,
                    null,
                    order
            );
        }

        public String getTagsListForDetails(String language, int itemId, int actionType, boolean byTitle) {
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId"
            );
            String where = "R." + "language" + " = ? AND "  + "itemId" + " = " + itemId + " AND " + "actionType" + " = " + actionType;
            String order = byTitle ? String.format("%s COLLATE LOCALIZED", "localizedTagsTitle") :  String.format("%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            Cursor cursor = getWritableDatabase().query(
                    tables,
                    new String[]{"localizedTagsTitle"},
                    where,
                    new String[]{language},
                    null,
                    null,
                    order
            );
            try {
                if (cursor.moveToFirst()) {
                    // The loop runs getCount times, starting from the first row. For example,
                    // three titles A, B and C become "A, B, C" with no trailing separator.
                    int size = cursor.getCount();
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        builder.append(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));
                        if (i < size - 1) {
                            builder.append(", ");
                        }
                        cursor.moveToNext();
                    }
                    return builder.toString();
                }
            } finally {
                // The cursor is closed in finally, so the early return inside try still releases
                // it.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            // This returns null when the item has no tags for the language.
            return null;
        }

        public Cursor getTagGroups(String language, Set<Integer> tagIds, boolean userGroups, boolean timelineGroups, String... columns) {
            String tables = String.format("%s AS G LEFT JOIN %s as GLOC on G.%s = GLOC.%s LEFT JOIN %s as T on G.%s = T.%s LEFT JOIN %s as TLOC on T.%s = TLOC.%s",
                    "TagGroups",
                    "TagGroupsLocalization",
                    "_id",
                    "owner",
                    "Tags",
                    "_id",
                    "groupId",
                    "TagsLocalization",
                    "_id",
                    "owner"
            );
            StringBuilder where = new StringBuilder();
            where.append(
                    "GLOC."
                            + "language"
                            + " = '"
                            + language
                            + "' AND TLOC."
                            + "language"
                            + " = '"
                            + language
                            + "'"
            );
            // A null or empty tagIds set adds no id condition, so all groups for the language are
            // considered.
            if (tagIds != null && !tagIds.isEmpty()) {
                where.append(" AND T.");
                where.append("_id");
                where.append(" in (");
                where.append(TextUtils.join(", ", tagIds));
                where.append(")");
            }

            if (userGroups) {
                where.append(" AND " + "userGroup" + " = 1");
            }
            if (timelineGroups) {
                where.append(" AND " + "timelineGroup" + " = 1");
            }
            String order = String.format("G.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagGroupTitle");

            // Grouping by G._id gives one row per group, so getCount on this cursor equals the
            // number of distinct groups matched.
            return getWritableDatabase().query(
                    tables,
                    columns,
                    where.toString(),
                    null,
                    "G._id",
                    null,
                    order
            );
        }

        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean showConditional, int groupId, boolean groupedByTagGroup) {
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId",
                    "TagGroups",
                    "groupId",
                    "_id",
                    "TagGroupsLocalization",
                    "_id",
                    "owner"
            );
            // As in the other getTagsForItem, a NULL GLOC.language keeps tags that have no group.
            String where =
                    "R."
                    + "language"
                    + " = '"
                    + language
                    + "' AND "
                    + "itemId"
                    + " = "
                    + itemId
                    + " AND "
                    + "actionType"
                    + " = "
                    + actionType
                    + " AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)";
            // When conditional tags are hidden, only rows with and_conditional = 0 remain.
            if (!showConditional) {
                where += " AND " + "and_conditional" + " = 0";
            }
            // -1 means no group filter
            if (groupId != -1) {
                where += " AND G." + "_id" + " = " + groupId;
            }


            String order = String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            return getWritableDatabase().query(
                    tables,
                    new String[]{"T._id"},
                    where,
                    null,
                    groupedByTagGroup ? "G._id" : null,
                    null,
                    order
            );
        }

        /**
         * Returns null, not an empty set, when the item has no tags, so callers must check for
         * null.
         */
        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType, boolean showConditional, int groupId, boolean groupedByTagGroup) {
            HashSet<Integer> ids = new HashSet<>();
            Cursor cursor = getTagsForItem(language, itemId, actionType, showConditional, groupId, groupedByTagGroup);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                } else {
                    // The finally block still closes the cursor on this early return.
                    return null;
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return ids;
        }

        public Cursor tagsByIds(int actionType, String language, Set<Integer> tagIds, int groupId, boolean andConditionalFirst, boolean grouped, boolean byTimelineGroups, boolean showWithoutUsersOnly, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append(
                    "TLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)"
            );
            // A null tagIds means no id filter, but an empty set adds "1 = 0" so the query returns
            // no rows. getTagGroups and getLooknFeelButtons treat an empty set as no filter
            // instead.
            if (tagIds != null) {
                if (!tagIds.isEmpty()) {
                    where.append(" AND T.");
                    where.append("_id");
                    where.append(" in (");
                    where.append(TextUtils.join(", ", tagIds));
                    where.append(")");
                } else {
                    where.append(" AND 1 = 0");
                }
            }
            // groupId -1 leaves groups unfiltered, 0 keeps only tags with no group (G._id IS
            // NULL), and any other value keeps that one group.
            if (groupId == -1) {
                // No group filter
            } else {
                where.append(" AND G.");
                where.append("_id");
                if (groupId == 0) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ");
                    where.append(groupId);
                }
            }
            // The extra group flag is added only for action types 62 and 66; any other type gets
            // no flag condition even when byTimelineGroups is set.
            if (byTimelineGroups) {
                if (actionType == 62) {
                    where.append(" AND ");
                    where.append("userGroup");
                    where.append(" = 1");
                }
                if (actionType == 66) {
                    where.append(" AND ");
                    where.append("timelineGroup");
                    where.append(" = 1");
                }
            }
            // This drops every tag that has a group, so combining it with a positive groupId
            // yields no rows.
            if (showWithoutUsersOnly) {
                where.append(" AND G.");
                where.append("_id");
                where.append(" IS NULL");
            }

            // With andConditionalFirst, rows are sorted by and_conditional before the tag's own
            // order_column and title.
            String order = andConditionalFirst
                    ? String.format(
                    "%s, T.%s, %s COLLATE LOCALIZED",
                    "and_conditional",
                    "order_column",
                    "localizedTagsTitle"
            )
                    : String.format("T.%s, %s COLLATE LOCALIZED", "order_column",
                    "localizedTagsTitle");
            // Group ordering is put in front of the tag ordering so that tags of one group come
            // out next to each other. For example, with andConditionalFirst the result is
            // "G.order_column, GLOC.localizedTagGroupTitle COLLATE LOCALIZED,and_conditional,
            // T.order_column, localizedTagsTitle COLLATE LOCALIZED".
            if (grouped) {
                order =
                        String.format(
                                "G.%s, GLOC.%s COLLATE LOCALIZED,%s",
                                "order_column",
                                "localizedTagGroupTitle",
                                order
                        );
            }
            return getWritableDatabase().query(
                    ALL_TAGS_TABLE,
                    columns,
                    where.toString(),
                    null,
                    null,
                    null,
                    order
            );
        }

        public boolean allTagsIsVisible(String language) {
            return tagsIsVisible(2, 0, null, language, false) || tagsIsVisible(4, 0, null, language, false)
                    || tagsIsVisible(1, 0, null, language, true) || tagsIsVisible(6, 0, null, language, false)
                    || tagsIsVisible(5, 0, null, language, false) || tagsIsVisible(13, 0, null, language, false)
                    || tagsIsVisible(29, 0, null, language, false) || tagsIsVisible(30, 0, null, language, false)
                    || tagsIsVisible(15, 0, null, language, false) || tagsIsVisible(62, 0, null, language, false);
        }

        /**
         * Collects the ids of items whose tags span exactly groupsSize distinct groups. Only
         * action types 62 and 66 set a table and column.
         */
        public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsSize) {
            String table = null;
            String column = null;

            StringBuilder where = new StringBuilder();
            switch (actionType) {
                case 62:
                    table = NETWORKING_USERS;
                    column = "L._id";
                    where.append("(");
                    where.append("full_name");
                    where.append(" IS NOT NULL OR ");
                    where.append("last_name");
                    where.append(" IS NOT NULL) AND ");
                    where.append("hidden");
                    where.append(" = 0");
                    break;
                case 66:
                    table = TIME_LINE_MESSAGES_TABLE;
                    column = "T._id";
                    where.append("(");
                    where.append("full_name");
                    where.append(" IS NOT NULL OR ");
                    where.append("last_name");
                    where.append(" IS NOT NULL)");
                    break;
            }
            HashSet<Integer> itemIds = new HashSet<>();
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(
                        table,
                        new String[]{column},
                        where.toString(),
                        null,
                        null,
                        null,
                        null
                );
                if (cursor.moveToFirst()) {
                    do {
                        int itemId = cursor.getInt(cursor.getColumnIndex(column));
                        // This runs two extra queries per item row, so the cost grows with the
                        // number of items.
                        Cursor groupCursor = getPreparedQueries().getTagGroups(
                                language,
                                getTagsIdsForItem(language, itemId, actionType, false, -1, false),
                                actionType == 62,
                                actionType == 66
                        );
                        int groupCount;
                        // The per-item cursor is closed before moving on, so cursors do not pile
                        // up across the loop.
                        try {
                            groupCount = groupCursor.getCount();
                        } finally {
                            if (!groupCursor.isClosed()) {
                                groupCursor.close();
                            }
                        }
                        // Only an exact match counts: an item with more or fewer groups than
                        // groupsSize is left out.
                        if (groupCount == groupsSize) {
                            itemIds.add(itemId);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return itemIds;
        }

        /**
         * A null andConditional applies no and_conditional filter; TRUE or FALSE restricts to 1 or
         * 0.
         */
        public boolean isDefaultTagsAvailable(String language, Boolean andConditional, boolean userGroups, boolean timelineGroups) {
            String tables = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s",
                    "Tags",
                    "TagsLocalization",
                    "_id",
                    "owner",
                    "TagGroups",
                    "groupId",
                    "_id"
            );
            // "OR ... IS NULL" keeps tags with no group, because the LEFT JOIN gives them NULL
            // group flags.
            StringBuilder where = new StringBuilder();
            where.append("language" + " = '" + language + "'");
            where.append(" AND (G.");
            where.append("userGroup");
            where.append(" = ");
            where.append(userGroups ? 1 : 0);
            where.append(" OR G.");
            where.append("userGroup");
            where.append(" IS NULL)");

            where.append(" AND (G.");
            where.append("timelineGroup");
            where.append(" = ");
            where.append(timelineGroups ? 1 : 0);
            where.append(" OR G.");
            where.append("timelineGroup");
            where.append(" IS NULL)");
            if (andConditional != null) {
                where.append(" AND ");
                where.append("and_conditional");
                where.append(" = ");
                where.append(andConditional ? 1 : 0);
            }
            Cursor cursor = getWritableDatabase().query(
              tables,
              null,
              where.toString(),
              null,
              null,
              null,
              null
            );
            try {
                // Any matching row makes this true; the cursor is closed whether or not getCount
                // throws.
                return cursor.getCount() != 0;
            } finally {
                cursor.close();
            }
        }

        //***************************************
        // Save tags
        //***************************************
        public boolean isTagSaved(int tagId, int actionType, int eventId, boolean isInEvent) {
            StringBuilder where = new StringBuilder();
            where.append("tagId");
            where.append(" = ");
            where.append(tagId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            where.append(" AND ");
            where.append("isInEvent");
            where.append(" = ");
            where.append(isInEvent ? 1 : 0);
            // eventId is matched only for in-event tags; otherwise it is ignored entirely.
            if (isInEvent) {
                where.append(" AND ");
                where.append("eventId");
                where.append(" = ");
                where.append(eventId);
            }
            Cursor cursor =  getWritableDatabase().query(
                    "SavedTags",
                    new String[] {
                            "tagId"
                    },
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
            return false;
        }
        /**
         * true stores the tag through the DAO; false deletes rows using the same conditions
         * isTagSaved checks, so the two stay consistent.
         */
        public void saveTag(int tagId, int actionType, int eventId, boolean isInEvent, boolean saveTag) {
            if (saveTag) {
                SavedTags st = new SavedTags();
                st.setEventId(eventId);
                st.setActionType(actionType);
                st.setIsInEvent(isInEvent);
                st.setTagId(tagId);
                getSavedTagsDAO().createOrUpdate(st);
            } else {
                StringBuilder where = new StringBuilder();
                where.append("tagId");
                where.append(" = ");
                where.append(tagId);
                where.append(" AND ");
                where.append("actionType");
                where.append(" = ");
                where.append(actionType);
                where.append(" AND ");
                where.append("isInEvent");
                where.append(" = ");
                where.append(isInEvent ? 1 : 0);
                // As in isTagSaved, eventId narrows the delete only for in-event tags. An
                // out-of-event delete removes every matching row regardless of event.
                if (isInEvent) {
                    where.append(" AND ");
                    where.append("eventId");
                    where.append(" = ");
                    where.append(eventId);
                }
                getWritableDatabase().delete(
                    "SavedTags",
                    where.toString(),
                    null
                );
            }
        }


        //***************************************
        // Save rating
        //***************************************
        public int getSavedRating(int eventId, int ratedItemId, int actionType) {
            // The _id column holds the event id, which saveRating writes through setId(eventId).
            StringBuilder where = new StringBuilder();
            where.append("_id");
            where.append(" = ");
            where.append(eventId);
            where.append(" AND ");
            where.append("itemId");
            where.append(" = ");
            where.append(ratedItemId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            Cursor cursor = getWritableDatabase().query(
                    "SavedRatings",
                    new String[] {"rating"},
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("rating"));
                }
            } finally {
                cursor.close();
            }
            // 0 is returned when no rating is stored, so a stored rating of 0 cannot be told apart
            // from no rating.
            return 0;
        }

        public String getSavedRatingMessage(int eventId, int ratedItemId, int actionType) {
            StringBuilder where = new StringBuilder();
            where.append("_id");
            where.append(" = ");
            where.append(eventId);
            where.append(" AND ");
            where.append("itemId");
            where.append(" = ");
            where.append(ratedItemId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            Cursor cursor = getWritableDatabase().query(
                    "SavedRatings",
                    new String[] {"message"},
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("message"));
                }
            } finally {
                cursor.close();
            }
            // This returns null both when no row exists and when the stored message is null.
            return null;
        }

        public void saveRating(int eventId, int ratedItemId, int actionType, int rating, boolean sent, String message) {
            SavedRatings sr = new SavedRatings();
            sr.setActionType(actionType);
            sr.setItemId(ratedItemId);
            // The event id is used as the row id; getSavedRating and getSavedRatingMessage look it
            // up through _id.
            sr.setId(eventId);
            sr.setRating(rating);
            sr.setSent(sent);
            sr.setMessage(message);
            getSavedRatingsDAO().createOrUpdate(sr);
        }

        //***************************************
        // Save filter and custom user filters
        //***************************************
        public void saveUsersFilter(String text, UsersFilterModel.Type type, boolean addFilter, boolean isTemp) {
            // true stores the filter through the DAO; false deletes by value, type and temp flag.
            if (addFilter) {
                SavedUsersFilter suf = new SavedUsersFilter();
                suf.setValue(text);
                suf.setType(type);
                suf.setTemp(isTemp);
                getSavedUserFiltersDAO().createOrUpdate(suf);
            } else {
                // The type is matched by its string form, the same form getSavedUserFilters quotes
                // into its condition.
                String txt = String.valueOf(type);
                getWritableDatabase().delete(
                        "SavedUsersFilter",
                        "value = ? AND type = ? AND temp = " + (isTemp ? 1 : 0),
                        new String[]{String.valueOf(text), txt}
                );
            }
        }

        /**
         * This removes all filters of one kind, either every temporary one or every permanent one,
         * regardless of type.
         */
        public void deleteSavedUserFilters(boolean isTemp) {
            getWritableDatabase().delete(
                "SavedUsersFilter",
                "temp = " + (isTemp ? 1 : 0),
                null
            );
        }

        /**
         * A null type returns filters of every type, ordered by type.
         */
        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean isTemp) {
            StringBuilder builder = new StringBuilder();
            builder.append("temp");
            builder.append(" = ");
            builder.append(isTemp ? 1 : 0);
            if (type != null) {
                builder.append(" AND ");
                builder.append("type");
                builder.append(" = ");
                builder.append("'");
                builder.append(type);
                builder.append("'");
            }
            String order = String.format("%s", "type");
            return getWritableDatabase().query(
                    "SavedUsersFilter",
                    null,
                    builder.toString(),
                    null,
                    null,
                    null,
                    order
            );
        }

        public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean isTemp) {
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            builder.append("temp");
            builder.append(" = ");
            builder.append(isTemp ? 1 : 0);
            if (type != null) {
                builder.append(" AND ");
                builder.append("type");
                builder.append(" = ");
                builder.append("'");
                builder.append(type);
                builder.append("'");
            }
            // The result comes from getSavedUserFilters with the same type and temp, so the
            // condition built above is not passed to it.
            Cursor cursor = getSavedUserFilters(type, isTemp);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        set.add(cursor.getString(cursor.getColumnIndex("value")));
                    } while (cursor.moveToNext());
                } else {
                    // Returns null rather than an empty set when there are no saved filters.
                    return null;
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return set;
        }

    }
}
