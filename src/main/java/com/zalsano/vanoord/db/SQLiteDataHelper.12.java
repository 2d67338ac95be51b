package com.zalsano.vanoord.db;
import android.database.Cursor;
import android.text.TextUtils;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

/**
 * SQLite helper that builds the app's raw join queries through a nested PreparedQueries class.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Every query goes through getWritableDatabase() of the enclosing helper, so an instance only
     * exists tied to a SQLiteDataHelper.
     */
    public class PreparedQueries {
        private String TOURISTS_IN_TOURIST_RIGHT_TABLE;
        private String TOURISTS_IN_TOURIST_LEFT_TABLE;

        /**
         * The two FROM clauses differ only in which relation column is joined to the tourist id.
         * The RIGHT variant joins on right_item_id and the LEFT variant on left_item_id.
         */
        public PreparedQueries() {
            TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", "TouristInfo",
                    "TouristicInfoLocalization", "_id", "owner",
                    "ItemRelations", "_id", "right_item_id");
            TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", "TouristInfo",
                    "TouristicInfoLocalization", "_id", "owner",
                    "ItemRelations", "_id", "left_item_id");
        }

        /**
         * Builds a query returning the locations (with floor and localized titles) related to
         * items of itemType. An id of -1 means no item filter. When take is not -1 its value is
         * passed in the query call's having position. The WHERE text ends in a condition on
         * nameColumn, so itemType must be one of the switch cases: 2, 13 or 6.
         */
        public Cursor getItemLocations(boolean itemOnLeft, int itemType, String language, int id, int take, boolean sortByFloorOrder, boolean locationOfInitiator, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            StringBuilder sortingSb = new StringBuilder();

            String nameTable = null;
            String localizationNameTable = null;
            String idName = null;
            String localizationIdName = null;
            String nameColumn = null;
            String languageColumn = null;
            // Only types 2, 13 and 6 set the table and column names. Any other value leaves them
            // null, and null is written literally into the SQL text.
            switch (itemType) {
                case 2:
                    nameTable = "Exhibitors";
                    localizationNameTable = "ExhibitorLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "title";
                    languageColumn = "language";
                    break;
                case 13:
                    nameTable = "Novelties";
                    localizationNameTable = "NoveltiesLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "title";
                    languageColumn = "language";
                    break;
                case 6:
                    nameTable = "Sponsors";
                    localizationNameTable = "SponsorLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "localizedSponsorTitle";
                    languageColumn = "language";
                    break;
            }

            // All joins are LEFT joins so items without a relation, location or floor row still
            // reach the WHERE clause. The WHERE conditions then decide which rows survive.
            fromSb.append(nameTable).append(" AS I")
                    .append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName)
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(idName).append(" = R.").append("left_item_id")
                    .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id")
                    .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor")
                    .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id")
                    .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

            // The id side is chosen by itemOnLeft. Every piece added before the last one ends with
            // " AND ", which the final condition closes.
            if (id != -1) {
                whereSb.append(itemOnLeft ? "left_item_id" : "right_item_id");
                whereSb.append(" = ").append(id).append(" AND ");
            }

            // The initiator's own locations are the relation rows with no left action type.
            // Otherwise the relation must go from itemType to type 3, and both the location and
            // floor titles must exist in the requested language.
            if (locationOfInitiator) {
                whereSb.append("left_action_type").append(" IS NULL AND ");
            } else {
                whereSb.append("left_action_type").append(" = ").append(itemType).append(" AND ");
                whereSb.append("right_action_type").append(" = ").append(3).append(" AND ");
                whereSb.append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.");
                whereSb.append("language").append(" = '").append(language).append("'");
                whereSb.append(" AND ");
                whereSb.append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.");
                whereSb.append("language").append(" = '").append(language).append("'");
                whereSb.append(" AND ");
            }
            // This is the final condition and has no trailing AND. Any condition appended after it
            // must start with " AND ".
            whereSb.append(nameColumn).append(" IS NOT NULL AND ILOC.").append(languageColumn).append(" = '").append(language).append("'");

            if (sortByFloorOrder) {
                // In SQLite "x IS NULL" sorts 0 before 1, so rows without a floor order come after
                // the ordered ones. The same pattern is used below for sequence and titles.
                sortingSb.append("F.").append("order_column").append(" IS NULL, ");
                sortingSb.append("F.").append("order_column").append(", ");
            }
            sortingSb.append("sequence").append(" IS NULL, ");
            sortingSb.append("sequence").append(", ");
            sortingSb.append("localizedFloorTitle").append(" IS NULL, ");
            sortingSb.append("localizedLocationTitle").append(" IS NULL, ");
            // Titles containing a letter sort as text. Purely numeric titles are cast to int so
            // "9" sorts before "10", where text order would put "10" first.
            sortingSb.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                    .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ");
            sortingSb.append(nameColumn).append(" COLLATE LOCALIZED");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    take != -1 ? String.valueOf(take) : null, // having
                    sortingSb.toString()); // order by
        }

        /**
         * Returns the item's location titles joined with ", ", in the same order as
         * getItemLocations. The result is an empty string when no location matches.
         */
        public String getItemLocationsList(boolean mainItemOnLeft, int itemType, String language, int id, boolean sortByFloorOrder) {
            Cursor cursor = null;
            StringBuilder result = new StringBuilder();
            try {
                String[] projection = {
                        String.format("LLOC.%s", "localizedLocationTitle")
                };
                cursor = getItemLocations(mainItemOnLeft, itemType, language, id, -1, sortByFloorOrder, false, projection);

                // The column index is looked up once. Its name matches the projection's alias-less
                // column name.
                if (cursor.moveToFirst()) {
                    int locationIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
                        if (result.length() > 0) {
                            result.append(", ");
                        }
                        result.append(cursor.getString(locationIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if the query or the reads throw.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result.toString();
        }
        public boolean moduleHaveLocations(int actionType, String language, String... projection) {
            Cursor cursor = getItemLocations(true, actionType, language, -1, -1, false, false);
            return cursor.moveToFirst();
        }

        /**
         * Finds the items related to the item id. itemOnLeft says which side of ItemRelations
         * holds id, and the other side's action type picks the tables. The method returns null
         * when both action types are equal, so callers must handle null.
         */
        public Cursor getItemRelations(boolean itemOnLeft, int eventId, String language, int id, int leftActionType, int rightActionType, String... projection) {
            if (leftActionType == rightActionType) {
                return null;
            }

            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            String sortClause = null;

            String nameTable = null;
            String localizationNameTable = null;
            String idName = null;
            String localizationIdName = null;
            boolean useLocationLanguage = false;

            // The tables are chosen for the side being searched, not for the side that holds id.
            int searchingType = (itemOnLeft ? rightActionType : leftActionType);
            switch (searchingType) {
                case 2:
                    nameTable = "Exhibitors";
                        localizationNameTable = "ExhibitorLocalization";
                        idName = "_id";
                        localizationIdName = "owner";
                        whereSb.append("title").append(" IS NOT NULL AND ")
                                .append("language").append(" = '").append(language).append("'");
                        sortClause = String.format("%s COLLATE LOCALIZED", "title");
                    break;
                case 1:
                        nameTable = "Programs";
                        localizationNameTable = "ProgramLocalization";
                        idName = "_id";
                        localizationIdName = "owner";
                        whereSb.append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                                .append("language").append(" = '").append(language).append("'")
                                .append(" AND ").append("private").append(" = 0");
                        sortClause = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
                    break;
                case 13:
                        nameTable = "Novelties";
                            localizationNameTable = "NoveltiesLocalization";
                            idName = "_id";
                            localizationIdName = "owner";
                            whereSb.append("title").append(" IS NOT NULL AND ")
                                    .append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("%s COLLATE UNICODE", "title");
                    break;
                case 4:
                        nameTable = "Speakers";
                            localizationNameTable = "SpeakerLocalization";
                            idName = "_id";
                            localizationIdName = "owner";
                            whereSb.append("localizedSpeakerFullName").append(" IS NOT NULL AND ")
                                    .append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED", "localizedSpeakerFirstName", "localizedSpeakerFullName");
                    break;
                // MyContent shares the Localizations table with other types. Rows there are also
                // keyed by actionType, which is why useLocationLanguage adds that filter below.
                case 71:
                        nameTable = "MyContent";
                            localizationNameTable = "Localizations";
                            idName = "_id";
                            localizationIdName = "itemId";
                            useLocationLanguage = true;
                            whereSb.append("ILOC.").append("title").append(" IS NOT NULL AND ")
                                    .append("ILOC.").append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
                    break;
                // MMUsers has no localization table, so its WHERE has no language condition and no
                // ILOC join is added.
                case 62:
                    nameTable = "MMUsers";
                    idName = "_id";
                    whereSb.append("(").append("full_name").append(" IS NOT NULL OR ")
                            .append("last_name").append(" IS NOT NULL)");
                    sortClause = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
                    break;
                case 29:
                    nameTable = "Facilities";
                    localizationNameTable = "FacilityLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    whereSb.append("localizedFacilityTitle").append(" IS NOT NULL AND ")
                            .append("language").append(" = '").append(language).append("'");
                    sortClause = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
                    break;
            }

            fromSb.append(nameTable).append(" AS I");
            if (localizationNameTable != null) {
                // Both branches add the same join. Only the shared-table case also restricts
                // ILOC.actionType to the searched type.
                if (useLocationLanguage) {
                    fromSb.append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName);
                    whereSb.append(" AND ILOC.").append("actionType").append(" = ").append((itemOnLeft ? rightActionType : leftActionType));
                } else {
                    fromSb.append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName);
                }
            }

            // An INNER join keeps only items that really have a relation row whose other side
            // matches.
            fromSb.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(idName)
                    .append(" = R.").append((itemOnLeft ? "right_item_id" : "left_item_id"));
            // Starts with " AND " because every switch case leaves a complete condition in
            // whereSb. A searchingType outside the cases would leave it empty.
            whereSb.append(" AND ").append((itemOnLeft ? "left_item_id" : "right_item_id")).append(" = ").append(id)
                    .append(" AND ").append("left_action_type").append(" = ").append(leftActionType)
                    .append(" AND ").append("right_action_type").append(" = ").append(rightActionType);

            // Only the type 1 to type 2 relation is limited to the given event's items.
            if (leftActionType == 1 && rightActionType == 2) {
                whereSb.append(" AND I.").append("eventId").append(" = ").append(eventId);
            }

            // The relation's own order_column comes first, and the type-specific order only breaks
            // ties.
            sortClause = String.format("R.%s, %s", "order_column", sortClause);

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Collects tourist items related in either direction. The Set removes ids that are related
         * both ways.
         */
        public Cursor touristsInTourist(String language, int id, String[] projection) {
            Set<Integer> touristIDs = new HashSet<>();
            touristIDs.addAll(touristsInTouristIds(language, id, true));
            touristIDs.addAll(touristsInTouristIds(language, id, false));
            return touristsWithCategories(language, touristIDs, projection);
        }

        /**
         * Returns ids of type 15 items related to id through type 15 to type 15 relations, with a
         * title in the given language. The id itself is never included. The projection must
         * contain _id, which is read below.
         */
        public Set<Integer> touristsInTouristIds(String language, int id, boolean isLeft, String... projection) {
            Set<Integer> outputIDs = new HashSet<>();
            String selection = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d",
                    "localizedTitle",
                    isLeft ? "left_item_id" : "right_item_id", id,
                    "language",
                    "left_action_type", 15,
                    "right_action_type", 15);

            // When id is on the left, the related tourist is on the right, so the table joining T
            // on right_item_id is used.
            Cursor c = getWritableDatabase().query(isLeft ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE,
                    projection,
                    selection,
                    new String[] {language}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        int outID = c.getInt(c.getColumnIndex("_id"));
                        // Skips the item itself when it relates to itself.
                        if (id != outID) {
                            outputIDs.add(outID);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return outputIDs;
        }

        /**
         * Selects rating rows that have a type 1004 localization in the given language. They are
         * ordered by the rating's order_column, then by title.
         */
        public Cursor getRatings(String language, int itemType, int id, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();

            fromSb.append("Ratings").append(" AS R").
                    append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id").append(" = L.").append("itemId");

            String sortClause = String.format("R.%s, L.%s COLLATE LOCALIZED", "order_column", "title");

            whereSb.append("L.language = '" + language + "' AND L.actionType = 1004");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Returns 0 when the cursor has no row.
         */
        public int getMaxRatingStarsCount(String language, int itemType, int id) {
            Cursor c = null;
            try {
                c = getRatings(language, itemType, id, String.format("MAX(%s)", "starsCount"));
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * True when at least one localized rating row exists.
         */
        public boolean ratingsEnabled(String language, int itemType, int id) {
            Cursor c = null;
            try {
                c = getRatings(language, itemType, id, String.format("R.%s", "_id"));
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Lists MyContent rows with a title in the given language. Each argument adds a filter
         * only when set: a non-empty qrCode, onlyMy, a myContentID other than -1, or an eventId
         * other than 0.
         */
        public Cursor getMyContent(String language, boolean onlyMy, int myContentID, int eventId, String qrCode, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            String[] selectionArgs = null;

            fromSb.append("MyContent").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            whereSb.append("ILOC." + "title").append(" IS NOT NULL AND ").append("ILOC." + "language").append(" = '").append(language).append("'");
            whereSb.append(" AND ").append("ILOC." + "actionType").append(" = ").append(71);

            // The QR code is bound as a selection argument. A null or empty code adds no filter.
            if (!TextUtils.isEmpty(qrCode)) {
                whereSb.append(" AND ").append("qrCode").append(" = ?");
                selectionArgs = new String[]{qrCode};
            }

            // show only selected
            if (onlyMy) {
                whereSb.append(" AND ").append("isMy").append(" = 1");
            }

            // get objects by specific ID
            if (myContentID != -1) {
                whereSb.append(" AND ").append("_id").append(" = ").append(myContentID);
            }

            // get only objects of EXACT event if event is not zero
            if (eventId != 0) {
                whereSb.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            String sortClause = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    selectionArgs, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Reads a single column of the Localizations row for the item, type and language. Returns
         * null when no row matches.
         */
        public String getLocalizationValue(int id, int actionType, String dbColumn, String language) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("Localizations",
                        new String[]{dbColumn},
                        "language" + " = '" + language + "' AND " + "actionType" + " = " + actionType + " AND " + "itemId" + " = " + id,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(dbColumn));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }
    }
}
