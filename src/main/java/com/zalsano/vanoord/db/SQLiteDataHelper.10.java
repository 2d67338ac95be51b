package com.zalsano.vanoord.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.fragments.NetworkingListFragment;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.UsersFilterModel;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Opens the app database through OrmLite and exposes the raw SQL queries the screens read through
 * cursors.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Used by getNotAvailableMeetingTimeForUser to format times in the current language.
     */
    private Context context;

    // Builds and runs the database queries for users, messages, auctions, menus,
    // meeting floors and locations, invitations and ratings.
    public class PreparedQueries {

        /////////////////////////////////////////////////////////////////////////
        // NETWORKING
        /////////////////////////////////////////////////////////////////////////

        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");

        /**
         * Submodule rows are joined to their content list items, then to those items'
         * localizations. A submodule with no items still yields one row with null item columns.
         */
        private final String HAMBURGER_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id",
                        "submoduleId", "ContentListLocalization",
                        "_id", "owner");

        /**
         * Uses the same join as the hamburger table. The two queries differ only in the actionType
         * they select.
         */
        private final String TUTORIAL_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id",
                        "submoduleId", "ContentListLocalization",
                        "_id", "owner");

        // Doubles single quotes so a value can sit inside a quoted SQL literal
        private String escapeQuotes(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Lists networking users for the given search text and filters. With addEmptyFilters false
         * and no filter set, the cursor is empty, so an unfiltered screen shows nothing until the
         * user searches or filters.
         */
        public Cursor getNetworkingUsers(int excludedUserId, boolean withFavoriteContacts,
                                         boolean addEmptyFilters, Set<Integer> allowedUserIds,
                                         String filterText, String orderBy,
                                         String companyName, String positionName,
                                         String expertiseName, String sectorName,
                                         boolean showHidden, boolean emptyList, boolean useSavedFilters,
                                         String... projection) {
            // Becomes false as soon as any filter below is applied. Only the free-text search sets
            // it at this point.
            boolean noFilters = TextUtils.isEmpty(filterText);

            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR ");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            // Join only the ratings made by the given user
            selection.append(" AND (UR.");
            selection.append("this_user");
            selection.append(" = ");
            selection.append(excludedUserId);
            selection.append(" OR UR.");
            selection.append("this_user");
            selection.append(" IS NULL)");

            if (!showHidden) {
                selection.append(" AND ");
                selection.append("hidden");
                selection.append(" = 0");
            }

            // Nine LIKE placeholders are added here. The argument array at the query call must
            // hold exactly nine copies of filterText, in this order. The text is bound unchanged,
            // so any % wildcards must already be in filterText.
            if (!TextUtils.isEmpty(filterText)) {
                selection.append(" AND (");

                selection.append("full_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("first_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("last_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("company");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("expertise");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("name_insertion");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("address");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("position");
                selection.append(" LIKE ?");

                selection.append(")");
            }

            // Company and position need an exact match under the device-locale collation, not a
            // partial match.
            if (!TextUtils.isEmpty(companyName)) {
                selection.append(" AND ");
                selection.append("company");
                selection.append(" = '");
                selection.append(escapeQuotes(companyName));
                selection.append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            if (!TextUtils.isEmpty(positionName)) {
                selection.append(" AND ");
                selection.append("position");
                selection.append(" = '");
                selection.append(escapeQuotes(positionName));
                selection.append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            // Sectors are stored as one string joined by " + ". The four patterns match the value
            // in the middle, at the end, at the start, or as the whole string. For "IT + Energy +
            // Retail", "Energy" matches the first pattern and "Retail" the second.
            if (!TextUtils.isEmpty(sectorName)) {
                selection.append(" AND (");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(sectorName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(sectorName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(sectorName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(sectorName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(")");
                noFilters = false;
            }


            // Same four-way " + " list match as sector, applied to the short expertise list.
            if (!TextUtils.isEmpty(expertiseName)) {
                selection.append(" AND (");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(expertiseName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(expertiseName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(expertiseName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(expertiseName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(")");
                noFilters = false;
            }

            if (withFavoriteContacts) {
                selection.append(" AND ");
                selection.append("favorite");
                selection.append(" = 1");
                noFilters = false;
            }

            // Ids are written straight into the SQL as a comma list, for example "_id in (3, 7,
            // 12)". An empty or null set adds no restriction, so everyone passes.
            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");

                noFilters = false;
            }

            // "1 = 0" keeps the query shape but returns no rows. Either there was nothing to
            // filter by and empty filters are not allowed, or the caller asked for an empty list.
            if ((!addEmptyFilters && noFilters) || emptyList) {
                selection.append(" AND 1 = 0");
            }

            // Saved filters are ORed within one type and ANDed across types. Rows EXPERTISE a,
            // EXPERTISE b, SECTOR c give "((exp a OR exp b) AND (sector c))". Grouping depends on
            // rows of one type arriving next to each other; if a type recurs after another type,
            // it opens a second AND group.
            if (useSavedFilters) {
                Cursor savedFilters = null;
                try {
                    savedFilters = getSavedUserFilters(null, true);
                    // With no saved rows nothing is appended, so the " AND (" opened here is
                    // always closed by the "))" at the end of the loop.
                    if (savedFilters.moveToFirst()) {
                        selection.append(" AND (");

                        boolean firstParameter = true;
                        UsersFilterModel.Type currentType = null;

                        int columnType = savedFilters.getColumnIndex("type");
                        int columnValue = savedFilters.getColumnIndex("value");

                        for (int i = 0; i < savedFilters.getCount(); i++) {
                            String value = escapeQuotes(savedFilters.getString(columnValue));

                            // valueOf throws if a stored type name is not an enum constant. The
                            // finally block still closes the cursor.
                            UsersFilterModel.Type type = UsersFilterModel.Type
                                    .valueOf(savedFilters.getString(columnType));
                            if (i == 0) {
                                currentType = type;
                            }
                            boolean changed = type != currentType;

                            // On the same type after the first row, this adds OR. The first row
                            // opens the outer group, and a type change closes the previous group
                            // and starts a new AND group.
                            if (!changed && i != 0) {
                                selection.append(" OR ");
                            } else if (firstParameter) {
                                selection.append("(");
                                firstParameter = false;
                            } else {
                                selection.append(") AND (");
                            }

                            switch (type) {
                                case EXPERTISE:
                                    selection.append("(");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection .append(" LIKE '");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(")");
                                    break;
                                case POSITION:
                                    selection.append("position");
                                    selection.append(" = '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    break;
                                case COMPANY:
                                    selection.append("company");
                                    selection.append(" = '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    break;
                                case SECTOR:
                                    selection.append("(");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(")");
                                    break;
                            }

                            // The cursor moves by hand because the loop counts with i. Each pass
                            // reads the current row first and only then advances.
                            savedFilters.moveToNext();
                            currentType = type;
                        }
                        selection.append("))");
                    }
                } finally {
                    // Closes the cursor even when building the clause throws.
                    if (savedFilters != null && !savedFilters.isClosed()) {
                        savedFilters.close();
                    }
                }
            }

            // The argument count must match the placeholders in selection. There are zero without
            // search text and nine with it.
            return getWritableDatabase().query(
                    NETWORKING_USERS,
                    projection,
                    selection.toString(),
                    TextUtils.isEmpty(filterText)
                            ? new String[0]
                            : new String[] {filterText, filterText, filterText, filterText, filterText, filterText, filterText, filterText, filterText},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * Gives the candidate values for the filter pickers. Hidden users are always excluded
         * here, and neither ratings nor search text apply.
         */
        public Cursor getNetworkingUsersFiltersData(int excludedUserId, Set<Integer> allowedUserIds,
                                                    String... projection) {
            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR ");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            selection.append(" AND ");
            selection.append("hidden");
            selection.append(" = 0");

            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");
            }

            return getWritableDatabase().query(
                    "MMUsers",
                    projection,
                    selection.toString(),
                    null,
                    null,
                    null,
                    null
            );
        }

        /**
         * Lists top-level messages, where parent_msg_id is -1, from the given table, newest first.
         * FAVORITE and MY narrow the list. Other list types add no clause in the switch.
         */
        public Cursor getNetworkingPublicMessages(String tableName,
                                                  NetworkingListFragment.NetworkingListType networkingListType,
                                                  int currentUserId,
                                                  Set<Integer> allowedUserIds,
                                                  String searchQuery,
                                                  boolean withFavorites,
                                                  String... projection) {
            String tableWithName = String.format("%s as M", tableName);
            StringBuilder selection = new StringBuilder();

            selection.append("parent_msg_id");
            selection.append(" = -1");

            switch (networkingListType) {
                case FAVORITE:
                    selection.append(" AND ");
                    selection.append("favorite");
                    selection.append(" = 1");
                    break;
                case MY:
                    selection.append(" AND ");
                    selection.append("author_id");
                    selection.append(" = ");
                    selection.append(currentUserId);
                    break;
            }

            // Here the allowed ids restrict the message _id column, not the author.
            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");
            }

            List<String> values = new ArrayList<>();

            // The reply count is added as the first projected column, computed per row by a
            // correlated subquery on the same table. Callers read it by the alias reactionsCount.
            values.add(String.format("(SELECT COUNT(%s) FROM %s WHERE %s = M.%s) as %s",
                    "_id", tableName, "parent_msg_id",
                    "_id", "reactionsCount"));
            values.addAll(Arrays.asList(projection));
            String[] modifiedProjection =
                    values.toArray(new String[values.size()]);

            String orderBy = String.format("%s DESC", "created");

            String[] values2 = null;
            boolean isSearch = false;
            // Search applies in two cases. With favorites on, it needs a non-empty query. With
            // favorites off, it needs the SEARCH type, and it then applies even when the query is
            // empty.
            if ((withFavorites
                    || networkingListType == NetworkingListFragment.NetworkingListType.SEARCH)
                    && (!withFavorites
                    || !TextUtils.isEmpty(searchQuery))) {
                isSearch = true;
            }
            if (isSearch) {
                selection.append(" AND ");
                selection.append("text");
                selection.append(" LIKE ?");
                // The query is bound as given, with no wildcards added, so the caller supplies any
                // % it needs.
                values2 = new String[1];
                values2[0] = searchQuery;
            }
            return getWritableDatabase().query(
                    tableWithName,
                    modifiedProjection,
                    selection.toString(),
                    values2,
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // AUCTIONS
        /////////////////////////////////////////////////////////////////////////

        public Cursor getAuctions(String language,
                                  Set<Integer> allowedAuctionIds,
                                  Set<Integer> allowedEventIds,
                                  Set<Integer> allowedFacilityIds,
                                  String... projection) {
            // An auction is kept only if its own title exists in the language and it has a
            // localized event title or facility title in that language. The language is bound
            // three times, in this order.
            StringBuilder selection = new StringBuilder();

            selection.append("ALOC.");
            selection.append("localizedAuctionTitle");
            selection.append(" IS NOT NULL AND ALOC.");
            selection.append("language");
            selection.append(" = ? AND (");

            selection.append("(ELOC.");
            selection.append("title");
            selection.append(" IS NOT NULL AND ELOC.");
            selection.append("language");
            selection.append(" = ?");
            selection.append(") OR ");

            selection.append("(FLOC.");
            selection.append("localizedFacilityTitle");
            selection.append(" IS NOT NULL AND FLOC.");
            selection.append("language");
            selection.append(" = ?");
            selection.append("))");

            if (allowedAuctionIds != null && !allowedAuctionIds.isEmpty()) {
                selection.append(" AND A.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedAuctionIds));
                selection.append(")");
            }

            if (allowedEventIds != null && !allowedEventIds.isEmpty()) {
                selection.append(" AND E.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedEventIds));
                selection.append(")");
            }

            if (allowedFacilityIds != null && !allowedFacilityIds.isEmpty()) {
                selection.append(" AND F.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedFacilityIds));
                selection.append(")");
            }

            // Sorting uses the localized title under the device-locale collation, so letter order
            // follows the user's locale.
            String orderBy = String.format("%s COLLATE LOCALIZED",
                    "localizedAuctionTitle");

            return getWritableDatabase().query(
                    AUCTIONS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language, language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // HAMBURGER MENU
        /////////////////////////////////////////////////////////////////////////

        public Cursor hamburgerMenuContentListItems(String language, int menuActionType,
                                                    String... projection) {
            // Items sort by their explicit _order first. The localized title only breaks ties.
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            return getReadableDatabase().query(
                    HAMBURGER_ITEMS_TABLE,
                    projection,
                    "(Submodule.actionType = 51) " +
                    "AND language = ? AND language IS NOT NULL AND parentId = " + menuActionType,
                    new String[] {language},
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // TUTORIAL
        /////////////////////////////////////////////////////////////////////////

        public Cursor tutorialContentListItems(String language, String... projection) {

            // Selects tutorial items by actionType 67, with the same joins and ordering as the
            // hamburger menu.
            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("Submodule");
            selection.append(".");
            selection.append("actionType");
            selection.append(" = ");
            selection.append(67);
            selection.append(") AND ");
            selection.append("language");
            selection.append(" = ? AND ");
            selection.append("language");
            selection.append(" IS NOT NULL ");
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            return getReadableDatabase().query(
                    TUTORIAL_ITEMS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language},
                    null,
                    null,
                    orderBy
            );
        }

// MEETINGS

        public Cursor getFloorsForMeetings(String language, String... projection) {
            // Both localized titles must exist in the language, and only locations marked for
            // meetings count.
            String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL " +
                            "AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle",
                    "localizedFloorTitle", "language",
                    "language", "usedForMeetings");

            String orderBy = String.format("%1$s, %2$s COLLATE LOCALIZED",
                    "order_column", "localizedFloorTitle");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection,
                    new String[] {language, language},
                    "F._id",
                    null,
                    orderBy
            );
        }

        /**
         * floorId -1 means all floors, and any other value restricts the result to that floor.
         */
        public Cursor getLocationsForMeetings(String language, int floorId, String... projection) {
            StringBuilder selection = new StringBuilder();
            selection.append("localizedLocationTitle");
            selection.append(" IS NOT NULL AND ");
            selection.append("localizedFloorTitle");
            selection.append(" IS NOT NULL AND LL.");
            selection.append("language");
            selection.append(" = ? AND FL.");
            selection.append("language");
            selection.append(" = ? AND L.");
            selection.append("usedForMeetings");
            selection.append(" = 1");

            if (floorId != -1) {
                selection.append(" AND F.");
                selection.append("_id");
                selection.append(" = ");
                selection.append(floorId);
            }

            // Titles containing a letter sort by locale collation, and purely numeric titles sort
            // as numbers. That puts "9" before "10", where text order would put "10" first. The
            // sequence column is compared first.
            String orderBy = String.format("%1$s, CASE " +
                            "WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s " +
                            " COLLATE LOCALIZED " +
                            "ELSE CAST(%2$s AS int) END",
                    "sequence", "localizedLocationTitle");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * An empty projection is passed, so the query selects all columns. Only whether a first
         * row exists is used.
         */
        public boolean haveLocationsForMeetings(String language) {
            Cursor cursor = getLocationsForMeetings(language, -1);

            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId,
                                                         String... projection) {

            // Unlike the floor queries, this does not require non-null titles or usedForMeetings.
            String selection = String.format("L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                    "_id", locationId,
                    "language", "language");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection,
                    new String[] {language, language},
                    null,
                    null,
                    null
            );
        }

        /**
         * Lists pending invitations, those whose state equals UNKNOWN as text, with author,
         * meeting and location data. Location and floor localizations may be missing, so null
         * languages also pass.
         */
        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean hideNotNewObjects,
                                     String... projection) {
            String table = String.format("%s as I " +
                            "LEFT JOIN %s as M on I.%s = M.%s " +
                            "LEFT JOIN %s as U on I.%s = U.%s " +
                            "LEFT JOIN %s as R on U.%s = R.%s " +
                            "LEFT JOIN %s as L on M.%s = L.%s " +
                            "LEFT JOIN %s as LL on L.%s = LL.%s " +
                            "LEFT JOIN %s as FL on L.%s = FL.%s"
                    , "Invitations",
                    "Meetings", "meetingId", "_id",
                    "MMUsers", "authorId", "_id",
                    "MMUserRatings", "_id", "other_user",
                    "Locations", "locationId", "_id",
                    "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "floor", "owner");

            StringBuilder selection = new StringBuilder();
            selection.append("M.");
            selection.append("title");
            selection.append(" IS NOT NULL AND ");
            selection.append("state");
            selection.append(" = '");
            // The enum is appended through its string form, so the stored state must be that same
            // text.
            selection.append(InvitationModel.State.UNKNOWN);
            selection.append("'");

            selection.append(" AND (U.");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR U.");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            // Join only the ratings made by the current user
            selection.append(" AND (R.");
            selection.append("this_user");
            selection.append(" = ");
            selection.append(currentUserId);
            selection.append(" OR R.");
            selection.append("this_user");
            selection.append(" IS NULL)");


            // The two placeholders are FL first, then LL. Both take the same language.
            selection.append(" AND (FL.");
            selection.append("language");
            selection.append(" = ? OR FL.");
            selection.append("language");
            selection.append(" IS NULL)");

            selection.append(" AND (LL.");
            selection.append("language");
            selection.append(" = ? OR LL.");
            selection.append("language");
            selection.append(" IS NULL)");

            // Check for unread invitations
            if (hideNotNewObjects) {
                selection.append(" AND ");
                selection.append("is_new");
                selection.append(" = 1");
            }

            // invitationId -1 means every invitation. Any other value narrows to one.
            if (invitationId != -1) {
                selection.append(" AND I.");
                selection.append("_id");
                selection.append(" = ");
                selection.append(invitationId);
            }

            String orderBy = String.format("%s, %s, %s",
                    "startTime", "endTime",
                    MMUserModel.ORDER_BY_CURRENT_NAME
            );

            return getWritableDatabase().query(
                    table,
                    projection,
                    selection.toString(),
                    new String[] {language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * Returns one line per blocked period, formatted as "date | start - end", or null when the
         * user has none.
         */
        public String getNotAvailableMeetingTimeForUser(int userId) {
            String selection = String.format("%s = %d",
                    "userId", userId);

            String orderBy = String.format("%s, %s", "startTime",
                    "endTime");

            Cursor cursor = getWritableDatabase().query(
                    "MeetingNotAvailable",
                    new String[] {"startTime",
                            "endTime"},
                    selection,
                    null,
                    null,
                    null,
                    orderBy
            );

            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                StringBuilder stringBuilder = new StringBuilder();
                do {
                    String startDate = cursor.getString(cursor.getColumnIndex(
                            "startTime"));
                    String endDate = cursor.getString(cursor.getColumnIndex(
                            "endTime"));
                    // A row whose times fail to parse is skipped and the rest still print. If the
                    // skipped row is the last, the text keeps the newline added after the row
                    // before it.
                    try {
                        Date start = DateUtils.parseSqlDate(startDate);
                        Date end = DateUtils.parseSqlDate(endDate);

                        stringBuilder.append(String.format("%s | %s - %s",
                                DateUtils.PROGRAMS_TO_DATE.format(start),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, start,
                                        false, null, Global.currentLanguage),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, end,
                                        false, null, Global.currentLanguage)));

                        if (!cursor.isLast()) {
                            stringBuilder.append("\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());

                return stringBuilder.toString();
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns the rating currentUserId gave userId, or 0 when there is none. The argument
         * order is the reverse of the column order in the selection.
         */
        public int getScoreForOneUser(int userId, int currentUserId) {
            String selection = String.format("%s = %d AND %s = %d",
                    "this_user", currentUserId,
                    "other_user", userId);

            Cursor cursor = getWritableDatabase().query(
                    "MMUserRatings",
                    new String[] {"rating"},
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            try {
                if (!cursor.moveToFirst()) {
                    return 0;
                }

                return cursor.getInt(cursor.getColumnIndex("rating"));
            } finally {
                cursor.close();
            }
        }
    }

}
