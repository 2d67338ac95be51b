package com.zalsano.vanoord.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /*
     * Builds the SQL selection and ordering strings and runs the queries for videos, users,
     * participants, news, locations, floors, tourists, categories, novelties and facilities.
     */
    public class PreparedQueries {

        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "Locations", "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "TimeLineLocations", "TimeLineLocationLocalization", "_id", "owner");
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "Novelties", "NoveltiesLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "Participants", "ParticipantLocalization", "_id", "owner");
        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s"
                , "TouristInfo", "TouristicInfoLocalization", "_id", "owner");
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo", "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id", "owner", "Submodule", "_id", "submoduleId");
        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "Buildings", "BuildingLocalization", "_id", "owner");
        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "Floors", "FloorLocalization", "_id", "owner");
        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "VideoAlbums", "VideoAlbumsLocalization", "_id", "owner");
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s"
                , "VideoItems", "VideoItemsLocalization", "_id", "owner");

        public Cursor getVideoAlbums(String lang, String... columns) {
            String selection = String.format("%s = ?", "language");
            String sortOrder = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, selection, new String[] {lang}, null, null, sortOrder);
        }

        public Cursor getVideoItems(String lang, int albumId, String... columns) {
            String selection = String.format("%s = ? AND %s = ?", "album", "language");
            String sortOrder = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, selection, new String[]{String.valueOf(albumId), lang}, null, null, sortOrder);
        }

        public Cursor getUserAlbums(int userId, String... columns) {
            String selection = String.format("%s = %s", "user_id", userId);
            String sortOrder = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, selection, null, null, null, sortOrder);
        }

        public Cursor getParticipants(String lang, int id, boolean inEvent, boolean isFavorite, Set<Integer> ids, String searchText, String sort, String... columns) {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("localizedParticipantFirstName").append(" IS NOT NULL")
                    .append(" AND ").append("localizedParticipantFullName").append(" IS NOT NULL")
                    .append(" AND ").append("language").append(" = ?")
                    .append(" AND ").append("isInEvent").append(" = ").append(inEvent ? 1 : 0);

            // The event id is only checked for participants in an event; for others id is ignored.
            if (inEvent) {
                stringBuilder.append(" AND ").append("eventId").append(" = ").append(id);
            }
            if (isFavorite) {
                stringBuilder.append(" AND ").append("favorite").append(" = 1");
            }
            // A null or empty ids set adds no filter and returns all matches, not none, because
            // "in ()" with nothing inside would be invalid SQL.
            if (ids != null && !ids.isEmpty()) {
                stringBuilder.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }

            // Search terms go in as bound parameters, while the ids from the set are joined
            // straight into the SQL text; they are Integers, so the text holds only digits, commas
            // and minus signs.
            if (!TextUtils.isEmpty(searchText)) {
                stringBuilder
                        .append(" AND (").append("localizedParticipantFirstName").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantBriefDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullDescription").append(" LIKE ?")
                        .append(" OR ").append("insertion").append(" LIKE ?")
                        .append(" OR ").append("company").append(" LIKE ?")
                        .append(" OR ").append("position").append(" LIKE ?")
                        .append(" OR ").append("address").append(" LIKE ?")
                        .append(" OR ").append("nameTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullName").append(" LIKE ?)");
            }
            // The argument array must match the "?" placeholders in order: lang first, then
            // searchText once for each of the nine LIKE columns; adding or removing a searched
            // column means changing both lists. searchText is bound as given, so callers supply
            // any % wildcards.
            return getWritableDatabase()
                    .query(PARTICIPANTS_TABLE, columns, stringBuilder.toString(),
                            TextUtils.isEmpty(searchText) ? new String[]{lang} : new String[]{lang, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText}, null, null, sort
                    );
        }


        public Cursor getNews(int actionType, boolean isFavorite, boolean includeActionType, boolean favoriteBackEndId, String lang, Set<Integer> ids, String searchText, String... columns) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(").append("localizedNewsTitle").append(" is NOT NULL)")
                    .append(" AND ").append("language").append(" = ?");
            if (favoriteBackEndId) {
                stringBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (isFavorite) {
                stringBuilder.append(" AND ").append("favorite").append(" = 1");
            }

            if (ids != null && !ids.isEmpty()) {
                stringBuilder.append(" AND ").append("News").append(".").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (!TextUtils.isEmpty(searchText)) {
                stringBuilder
                        .append(" AND (").append("localizedNewsTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedNewsFullDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedNewsBriefDescription").append(" LIKE ?)");
            }

            // With includeActionType, news with no action type also match; otherwise only the
            // exact actionType does, and NULL rows drop out because NULL = n is never true.
            if (includeActionType) {
                stringBuilder.append(" AND ((").append("actionType").append(" = ").append(actionType)
                        .append(") OR (").append("actionType").append(" IS NULL))");
            } else {
                stringBuilder.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }

            // Qualify the id column, which is ambiguous across the joined tables
            for (int k = 0; k < columns.length; k++) {
                if ( "_id".equals( columns[ k ] ) ) {
                    columns[ k ] = new StringBuilder( columns.length * 10 )
                            .append( "News" )
                            .append( "." )
                            .append( columns[ k ] ).toString();
                }
            }

            // Newest dates come first; news with the same date are sorted by title using the
            // device locale.
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");
            return getWritableDatabase()
                    .query(SUB_MODULES_NEWS_TABLE, columns, stringBuilder.toString(),
                            TextUtils.isEmpty(searchText) ? new String[]{lang} : new String[]{lang, searchText, searchText, searchText}, null, null, order);
        }

        public Cursor locationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // Unlike the other filters, ids are always put into the query here; an empty
            // collection gives "in ()", which SQLite accepts and which matches no rows.
            String selection = "localizedLocationTitle" + " IS NOT NULL AND _id in (" + TextUtils.join(", ", ids) + ") AND language = ?";
            String sort = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            // Same rule as locationsByIds: an empty ids collection gives an empty result, not all
            // rows.
            String selection = "localizedTimeLineLocationTitle" + " IS NOT NULL AND _id in (" + TextUtils.join(", ", ids) + ") AND language = ?";
            String sort = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            // language is bound twice, once for the location localization and once for the floor
            // localization, so the array passed below needs two entries. Only locations with
            // fictive = 0 are returned.
            String oFcitive = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0", "localizedLocationTitle", "localizedFloorTitle", "L._id", TextUtils.join(", ", ids), "language", "language", "fictive");
            // Within a floor, titles that contain a letter sort as text and titles made only of
            // digits sort as numbers, so "2" comes before "10". Mixing text and integers in one
            // CASE follows SQLite type order, which puts numbers before text.
            String sort = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END", "localizedFloorTitle", "localizedLocationTitle", "order_column", "sequence");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, oFcitive, new String[]{language, language}, null, null, sort);
        }

        public Cursor touristsInProgram(String language, Set<Integer> tourists, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // An empty tourists set gives "in ()" and so no rows.
            String selection = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle", "program", TextUtils.join(", ", tourists), "language");
            // P.tourist is put first in the projection so column 0 of the cursor is always the
            // tourist id, whatever columns the caller asks for.
            ArrayList tempList = new ArrayList();
            tempList.add("P.tourist");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);
            String sort = String.format("P.%s, %s COLLATE LOCALIZED", "order_column", "localizedTitle");
            return db.query(TOURISTS_IN_PROGRAM_TABLE, projection, selection, new String[]{language}, null, null, sort);
        }

        public Cursor touristsWithCategories(String language, Set<Integer> tourists, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String s = TextUtils.join(", ", tourists);
            String sort = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED",
                    "sequence", "localizedCategoryTitle",
                    "sequence", "localizedTitle");
            // language is bound for both the tourist and the category localization, so it appears
            // twice in the arguments.
            return db.query(TOURISTS_WITH_CATEGORIES_TABLE, columns,
                    "localizedTitle" + " IS NOT NULL AND "
                            + "localizedCategoryTitle" + " IS NOT NULL"
                            + " AND TL." + "language" + " = ?" + " AND CL." + "language"
                            + " = ?" + " AND T." + "_id" + " in (" + s + ")",
                    new String[]{language, language}, null, null, sort);
        }

        public Cursor programsInTourists(String language, int id, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // The id is put into the text as a one-item "in" list; private programs (private = 0
            // fails) are left out.
            String selection = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0", "localizedProgramsTitle", "language", "tourist", String.valueOf(id), "private");
            String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            return db.query(PROGRAM_IN_TOURISTS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor allBuildings(String language, String... columns) {
            String selection = String.format("%s IS NOT NULL AND %s = ?", "localizedBuildingTitle", "language");
            String sort = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedBuildingTitle");
            return getWritableDatabase().query(BUILDINGS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        /**
         * Returns whether at least one building has a title in this language, not a count; the
         * cursor is closed even when moveToFirst throws.
         */
        public boolean countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public Cursor getFloors(String language, int buildingId, String... columns) {
            StringBuilder builder = new StringBuilder();

            builder.append("localizedFloorTitle").append(" IS NOT NULL AND ").append("language").append(" = ?");

            // -1 means any building, so no building filter is added.
            if (buildingId != -1)
                builder.append(" AND ").append("building").append(" in (")
                        .append(String.valueOf(buildingId)).append(")");

            String order = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");
            return getWritableDatabase().query(FLOORS_TABLE, columns, builder.toString(), new String[]{language}, null, null, order);
        }

        public Cursor getNovelties(String language, boolean isFavoriteNeeded, Boolean isVisitedNeeded, Set<Integer> noveltyList, String searchText, String sortBy, String... columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("title").append(" IS NOT NULL")
                    .append(" AND ").append("language").append(" = ?");

            if (isFavoriteNeeded)
                builder.append(" AND ").append("favorite").append(" = 1");

            // isVisitedNeeded has three states: null skips the visited filter, true keeps visited
            // rows and false keeps unvisited ones.
            if (isVisitedNeeded != null)
                builder.append(" AND ").append("visited").append(" = ").append(isVisitedNeeded ? 1 : 0);

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("title").append(" like ? OR ")
                        .append("briefDescription").append(" like ? OR ")
                        .append("fullDescription").append(" like ?)");
            }
            if (noveltyList != null && !noveltyList.isEmpty()) {
                builder.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", noveltyList))
                        .append(")");
            }
            return getWritableDatabase().query(NOVELTY_TABLE, columns, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{language} : new String[]{language, searchText, searchText, searchText}, null, null, sortBy);
        }


        /**
         * Sorts by n_sequence ascending and reads only the first row, so this returns the smallest
         * n_sequence among novelties in the language, or 0 when there are none.
         */
        public int getAvailableNoveltyOrder(String lang) {
            String column = "n_sequence";
            Cursor c = null;
            try {
                int noveltyOrder = 0;
                // Passing false as the Boolean means only unvisited novelties are counted.
                c = getNovelties(lang, false, false, null, null, column, column);
                if (!c.moveToFirst()) {
                    return noveltyOrder;
                }
                int index = c.getColumnIndex(column);
                noveltyOrder = c.getInt(index);
                return noveltyOrder;
            } finally {
                // The cursor is closed on every path, including the early return for an empty
                // result.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor categoriesInTourists(String lang, String[] columns, Set<Integer> ids, boolean isFavorite, Set<Integer> tourists, String searchText, boolean filter) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("CL.").append("language").append(" = ? AND TL.")
                    .append("language").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");
            // filter adds an always false condition, so the query runs and returns an empty cursor
            // with the usual columns.
            if (filter) {
                builder.append(" AND 1 = 0");
            }

            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", ids))
                        .append(")");
            }

            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription").append(" LIKE ? OR ")
                        .append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }

            if (tourists != null && !tourists.isEmpty()) {
                builder.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", tourists)).append(")");
            }

            // C._id and the category image are put in front of the caller's columns, so they are
            // columns 0 and 1 of the result.
            ArrayList tempList = new ArrayList();
            tempList.add("C._id");
            tempList.add("C.image as category_logo");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);

            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            return db.query(CATEGORIES_EXIST_IN_TOURISTS, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, lang} : new String[]{lang, lang, searchText, searchText, searchText}, "C._id", null, order);
        }

        /**
         * The category id is bound as a string argument; the projection is fixed and the caller
         * cannot pick columns.
         */
        public Cursor touristsByCategory(String lang, int categoryId, Set<Integer> ids, boolean isFavorite, String searchText) {
            SQLiteDatabase sqlDB = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("language").append(" = ? AND ").append("category").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");
            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription")
                        .append(" LIKE ? OR ").append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }
            ArrayList tempList = new ArrayList();
            tempList.add("_id");
            tempList.add("favorite");
            tempList.add("T.image as item_logo");
            tempList.add("localizedTitle as item_title");
            tempList.add("status");
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");
            return sqlDB.query(TOURIST_TABLE, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, String.valueOf(categoryId)}
                            : new String[]{lang, String.valueOf(categoryId), searchText, searchText, searchText}, null, null, order);
        }

        public Cursor getTouristsForMap(String lang, Set<Integer> ids, boolean isFavorite, boolean isVisible, String searchText, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("language").append(" = ? AND ").append("displayInInfoList").append(" = 1");
            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription").append(" LIKE ? OR ")
                        .append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }

            // Categories are sorted with the highest sequence first, and titles ignore case rather
            // than using the locale.
            String order = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");

            Cursor cursor = db.query(TOURIST_FOR_MAP_TABLE, columns, builder.toString()
                    , TextUtils.isEmpty(searchText) ? new String[]{lang}
                            : new String[]{lang, searchText, searchText, searchText}
                    , null, null, order);

            return cursor;
        }

        public Cursor categoriesInFacilities(String lang, Set<Integer> ids, Set<Integer> facilities, String searchText, boolean filter, String[] columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("CL.").append("language").append(" = ? AND FL.").append("language")
                    .append(" = ?");

            // filter forces an empty result while keeping the projection, as in
            // categoriesInTourists.
            if (filter) {
                builder.append(" AND 1 = 0");
            }

            // Only two LIKE placeholders are added here, so the argument list below holds two
            // search terms after the two languages.
            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFacilityFullDescr")
                        .append(" LIKE ? OR ").append("localizedFacilityTitle")
                        .append(" LIKE ?)");
            }

            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND C.").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (facilities != null && !facilities.isEmpty()) {
                builder.append(" AND F.").append("_id")
                        .append(" in (").append(TextUtils.join(", ", facilities)).append(")");
            }

            ArrayList tempList = new ArrayList();
            tempList.add("C._id");
            tempList.add("C.image as category_logo");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);

            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, lang} : new String[]{lang, lang, searchText, searchText}, "C._id", null, order);
        }
    }

}
