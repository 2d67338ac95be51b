package com.zalsano.vanoord.db;

import android.database.Cursor;
import android.text.TextUtils;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {

        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner");
        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "Facilities", "FacilityLocalization", "_id", "owner");
        /**
         * This is the same "facilities" table name as in the case 30 branch of tagsByActionType,
         * joined here to HorecasLocalization.
         */
        private String HORECAS_TABLE = String.format("%s as H LEFT JOIN %s as HL on H.%s = HL.%s", "facilities", "HorecasLocalization", "_id", "owner");
        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "sections", "SectionLocalization", "_id", "owner");

        /**
         * The localization table is aliased NL and Submodule is aliased SM, while Contentlist
         * keeps its own name. That is why callers must qualify "_id" as "Contentlist._id" (see
         * getContentList).
         */
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format(
                // Contentlist
                    "%1$s " +
                            // ContentListLocalization on Contentlist._id = NL.owner
                    "LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s " +
                            // Submodule on Submodule._id = Contentlist.submoduleId
                    "LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist",
                "ContentListLocalization",
                "_id",
                "owner",
                "Submodule",
                    "_id",
                    "submoduleId");


        public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> showOnTimeFacilities, String filterQuery) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("language").append(" = ? AND ").append("category").append(" = ?");
            // The two LIKE placeholders must stay in the same order as the extra entries in params
            // below. The filter text is bound as given, so a match on part of a string needs the
            // caller to supply its own % wildcards.
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedFacilityFullDescr").append(" LIKE ? OR ").append("localizedFacilityTitle").
                        append(" LIKE ?)");
            }
            if (showOnTimeFacilities != null && !showOnTimeFacilities.isEmpty()) {
                // Ids are joined straight into the SQL text rather than bound, which is fine only
                // because the set holds Integers. An empty or null set adds no filter at all, so
                // it does not mean "show nothing".
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeFacilities)).append(")");
            }

            String[] targetColumns;
            ArrayList<String> targetColumnNames = new ArrayList<>();
            targetColumnNames.add("_id");
            targetColumnNames.add("F.image as item_logo");
            targetColumnNames.add("localizedFacilityTitle as item_title");
            targetColumns = targetColumnNames.toArray(new String[targetColumnNames.size()]);

            String[] params;
            // The length of params must equal the number of "?" marks in whereClause: two without
            // a filter, four with one. The same empty-check decides both, which keeps them in
            // step.
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        String.valueOf(categoryId)
                };
            } else {
                params = new String[]{
                        language,
                        String.valueOf(categoryId),
                        filterQuery,
                        filterQuery
                };
            }
            // Rows are sorted by sequence first, and the title only breaks ties. LOCALIZED
            // collation is the Android locale-aware ordering.
            String sortedBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
            return getWritableDatabase().query(FACILITIES_TABLE, targetColumns, whereClause.toString(), params, null, null, sortedBy);
        }

        public HashSet<Integer> getItemsWithConditionalTags(int actionType, String language, Set<Integer> regular, Set<Integer> conditional) {
            String table = null;
            String idColumn = null;
            String languageColumn = null;

            // Only action types 29 and 15 set a table and id column. Any other value leaves them
            // null, and the query below is then built with a null table.
            switch (actionType) {
                case 29:
                    table = FACILITIES_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
                case 15:
                    table = TOURIST_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
            }

            StringBuilder whereClause = new StringBuilder();

            whereClause.append(languageColumn).append(" = ?");

            Cursor c = null;
            HashSet<Integer> conditionSuitedItems = new HashSet<>();
            try {
                String[] columns = new String[]{
                        idColumn
                };
                c = getWritableDatabase().query(table, columns, whereClause.toString(), new String[]{language}, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex(idColumn));
                        // This runs one more tag query per row of the outer cursor, so the cost
                        // grows with the number of items for the language. Items with no tags are
                        // skipped before any matching is done.
                        HashSet<Integer> tagIds = getPreparedQueries().getTagsIdsForItem(language, id, actionType, true, -1, false);
                        if (tagIds == null || tagIds.isEmpty()) {
                            continue;
                        }
                        boolean contains = false;
                        if (regular != null) {
                            for (Integer tagId : regular) {
                                if (tagIds.contains(tagId)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }
                        boolean containsConditional = false;
                        if (conditional != null) {
                            for (Integer tagId : conditional) {
                                if (tagIds.contains(tagId)) {
                                    containsConditional = true;
                                    break;
                                }
                            }
                        }
                        // When either set is null or empty, one matching tag of either kind is
                        // enough. Only when both sets have entries must the item match a regular
                        // tag and also a conditional one. Example: regular {3}, conditional {7},
                        // item tags {3} is skipped; item tags {3,7} is added.
                        if ((conditional == null || conditional.isEmpty()) || (regular == null || regular.isEmpty())) {
                            if (contains || containsConditional) {
                                conditionSuitedItems.add(id);
                            }
                        } else {
                            if (contains && (containsConditional || conditional.isEmpty())) {
                                conditionSuitedItems.add(id);
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return conditionSuitedItems;
        }

        public Cursor categoriesInHorecas(String language, Set<Integer> showOnTimeCategories, String filterQuery, String[] requiredColumns) {
            StringBuilder whereClause = new StringBuilder();
            // The category and horeca localizations must both be in the requested language, so
            // language is bound twice. Rows are grouped by C._id, so each category appears once
            // however many horecas match.
            whereClause.append("CL.").append("language")
                    .append(" = ? AND HL.")
                    .append("language")
                    .append(" = ?");
            if (showOnTimeCategories != null && !showOnTimeCategories.isEmpty()) {
                whereClause.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeCategories)).append(")");
            }
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedHorecasFullDescr").append(" LIKE ? OR ").append("localizedHorecasTitle").
                        append(" LIKE ?)");
            }

            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");
            // Caller-supplied column expressions are appended as given. They must be qualified or
            // unambiguous across the joined tables.
            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            String sortedBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            String[] params;
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        language
                };
            } else {
                params = new String[]{
                        language,
                        language,
                        filterQuery,
                        filterQuery
                };
            }
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_HORECAS, targetColumns,
                    whereClause.toString(), params, "C._id", null, sortedBy);
        }

        public Cursor horecasByCategory(String language, int categoryId, Set<Integer> showOnTimeHorecas, String filterQuery) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("language").append(" = ? AND ").append("category").append(" = ?");
            if (showOnTimeHorecas != null && !showOnTimeHorecas.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeHorecas)).append(")");
            }
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedHorecasFullDescr").append(" LIKE ? OR ").append("localizedHorecasTitle").
                        append(" LIKE ?)");
            }

            String[] targetColumns;
            ArrayList<String> targetColumnNames = new ArrayList<>();
            targetColumnNames.add("_id");
            targetColumnNames.add("H.image as item_logo");
            targetColumnNames.add("localizedHorecasTitle as item_title");
            targetColumns = targetColumnNames.toArray(new String[targetColumnNames.size()]);
            String[] params;
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        String.valueOf(categoryId)
                };
            } else {
                params = new String[]{
                        language,
                        String.valueOf(categoryId),
                        filterQuery,
                        filterQuery
                };
            }
            String sortedBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedHorecasTitle");
            return getWritableDatabase().query(HORECAS_TABLE, targetColumns, whereClause.toString(), params, null, null, sortedBy);
        }

        public Cursor faqByCategory(String language, int categoryId, String... requiredColumns) {
            // Sections that lack a title or description in this language are left out, not shown
            // blank.
            String whereClause = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "category", "localizedSectionTitle", "localizedSectionDescription");
            ArrayList<String> columns = new ArrayList<>();
            columns.add("F.image as item_logo");
            columns.add("localizedSectionTitle as item_title");
            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            String sortedBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return getWritableDatabase().query(FAQ_TABLE, targetColumns, whereClause, new String[]{language, String.valueOf(categoryId)},
                    null, null, sortedBy);
        }

        public Cursor categoriesInFaq(String language, String[] requiredColumns) {
            String whereClause = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL",
                    "language",
                    "language", "localizedSectionTitle", "localizedSectionDescription");
            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");

            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            String sortedBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, targetColumns, whereClause, new String[]{language, language},
                    "C._id", null, sortedBy);
        }

        public Cursor getContentList(int actionType,  boolean noData, int eventId, String language, String... requiredColumns) {
            StringBuilder whereClause = new StringBuilder();

            // Rows without a localized title are always excluded. When noData is true, rows whose
            // actionType is NULL are kept next to those matching the action type.
            whereClause.append("(").append("localized_title").append(" is NOT NULL) and (").append("language").append(" = ?)");
            if (noData) {
                whereClause.append(" AND (");
                whereClause.append("(").append("actionType").append(" = ").append(actionType).append(")");
                whereClause.append(" OR (").append("actionType").append(" IS NULL").append("))");
            } else {
                whereClause.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }
            // An eventId of 0 means no event filter.
            if (eventId != 0){
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            String sortedBy = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");

            // This aliases the caller's varargs array, so the "_id" rewrite below also changes the
            // array the caller passed in.
            String[] targetColumns = requiredColumns;

            // "_id" is ambiguous in the joined tables
            for (int i = 0; i < targetColumns.length; i++) {
                String targetColumn = targetColumns[i];
                if ("_id".equals(targetColumn)){
                    targetColumns[i] = "Contentlist."+targetColumn;
                }
            }

            return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, targetColumns,
                    whereClause.toString(), new String[]{language},
                    null, null, sortedBy);
        }

        public boolean tagsIsVisible(int actionType, int eventId, Boolean isInEvent, String language, boolean showOnTimeModules) {

            HashSet<Integer> tagIds = tagsByActionType(actionType, null, null, eventId, isInEvent, language, false, false, showOnTimeModules);

            // Tags are visible when at least one tag id comes back for this action type with no
            // item or tag filter applied.
            return tagIds.size() != 0;

        }

        /**
         * This overload leaves andConditional and membershipContext null, so neither filter is
         * applied.
         */
        public HashSet<Integer> tagsByActionType(int actionType, Set<Integer> itemIds, Set<Integer> tagIds, int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean shouldReturnItemId, boolean showOnTimeModules) {
            return tagsByActionType(actionType, itemIds, tagIds, eventId, isInEvent, language, onlySaved, shouldReturnItemId, showOnTimeModules, null, null);
        }

        public HashSet<Integer> tagsByActionType(int actionType,
                                                 Set<Integer> itemIds,
                                                 Set<Integer> tagIds,
                                                 int eventId,
                                                 Boolean isInEvent,
                                                 String language,
                                                 boolean onlySaved,
                                                 boolean shouldReturnItemId,
                                                 boolean showOnTimeModules,
                                                 Boolean andConditional, Boolean membershipContext) {
            HashSet<Integer> ids = new HashSet<>();
            String returnColumn = "tagId";
            String eventIdColumn = "";
            String isInEventColumn = "";
            String itemTable = "";
            String colItemId = "";
            String tableLocalization = "";
            String localizedOwner = "";
            String categoryColumn = "";
            // Each action type maps to its item table and optional localization table. Types
            // without eventIdColumn or isInEventColumn skip those filters further down. Type 1003
            // sets eventIdColumn but not isInEventColumn.
            switch (actionType) {
                case 1:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Programs";
                    colItemId = "_id";
                    tableLocalization = "ProgramLocalization";
                    localizedOwner = "owner";
                    break;
                case 2:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Exhibitors";
                    colItemId = "_id";
                    tableLocalization = "ExhibitorLocalization";
                    localizedOwner = "owner";
                    break;
                case 4:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Speakers";
                    colItemId = "_id";
                    tableLocalization = "SpeakerLocalization";
                    localizedOwner = "owner";
                    break;
                case 5:
                    itemTable = "News";
                    colItemId = "_id";
                    tableLocalization = "NewsLocalization";
                    localizedOwner = "owner";
                    break;
                case 6:
                    itemTable = "Sponsors";
                    colItemId = "_id";
                    tableLocalization = "SponsorLocalization";
                    localizedOwner = "owner";
                    break;
                case 13:
                    itemTable = "Novelties";
                    colItemId = "_id";
                    tableLocalization = "NoveltiesLocalization";
                    localizedOwner = "owner";
                    break;
                case 15:
                    itemTable = "TouristInfo";
                    colItemId = "_id";
                    tableLocalization = "TouristicInfoLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                case 27:
                    itemTable = "PublicEvents";
                    colItemId = "_id";
                    tableLocalization = "EventLocalization";
                    localizedOwner = "owner";
                    break;
                case 29:
                    itemTable = "Facilities";
                    colItemId = "_id";
                    tableLocalization = "FacilityLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                case 30:
                    itemTable = "facilities";
                    colItemId = "_id";
                    tableLocalization = "HorecasLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                case 62:
                    itemTable = "MMUsers";
                    colItemId = "_id";
                    break;
                case 66:
                    itemTable = "TimeLineMessages";
                    colItemId = "_id";
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    break;
                case 1003:
                    eventIdColumn = "I.eventId";
                    itemTable = "ContentPages";
                    colItemId = "_id";
                    tableLocalization = "ContentPageLocalization";
                    localizedOwner = "owner";
                    break;
                default:
                    break;
            }


            StringBuilder tables = new StringBuilder();
            tables.append("TagsRelations" + " as L LEFT JOIN ")
                    .append("TagsLocalization" + " as R on L.").append("tagId").append(" = R.").append("owner")
                    .append(" LEFT JOIN ")
                    .append("Tags" + " as T on T.").append("_id").append(" = L.").append("tagId")
                    .append(" LEFT JOIN ")
                    .append(itemTable).append(" as I on I.").append(colItemId).append(" = L.").append("itemId")
                    .append(" LEFT JOIN ")
                    .append("TagGroups")
                    .append(" as TG on T.")
                    .append("groupId")
                    .append(" = TG.")
                    .append("_id");

            // The localization join is added only when the action type has one, and the matching
            // "LC.language = ?" below follows the same test. Types 62 and 66 get neither.
            if (!TextUtils.isEmpty(tableLocalization)) {
                tables.append(" LEFT JOIN ").append(tableLocalization)
                        .append(" as LC on ").append("LC.").append(localizedOwner).append(" = ").append("L.").append("itemId");
            }

            // Category joins use categoryColumn, which is set only for 29, 30 and 15. That is why
            // this test must match the switch exactly.
            if (actionType == 29 || actionType == 30 || actionType == 15) {
                tables.append(" LEFT JOIN ")
                        .append("categories").append(" AS C on ").append("I.").append(categoryColumn).append(" = ").append("C.").append("_id")
                        .append(" LEFT JOIN ")
                        .append("CategoryLocalization").append(" as CL on ").append("CL.").append("owner").append(" = ").append("C.").append("_id");
            }

            String[] columns = new String[]{"L." + "tagId", "itemId"};

            StringBuilder whereClause = new StringBuilder();
            // values bound to the "?" placeholders, in order of appearance
            ArrayList<String> params = new ArrayList<>();

            whereClause.append("R.").append("language").append(" = ? AND ").append("L.").append("actionType").append(" = ").append(actionType);
            params.add(language);

            if (!TextUtils.isEmpty(tableLocalization)) {
                whereClause.append(" AND ").append("LC.").append("language").append(" = ?");
                params.add(language);
            }

            if (actionType == 5){
                // The news config value is matched as "true" in any case, or as "1". Any other
                // value leaves news unfiltered.
                String personalNewsConfigValue = getConfigValue("personalNewsEnabled");
                if (personalNewsConfigValue.equalsIgnoreCase("true") || personalNewsConfigValue.equals("1")){
                    whereClause.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
                }
            }

            if (andConditional != null) {
                whereClause.append(" AND ").append("and_conditional").append(" = ").append((andConditional ? 1 : 0));
            }

            if (!TextUtils.isEmpty(isInEventColumn) && isInEvent != null) {
                whereClause.append(" AND ").append(isInEventColumn).append(" = ").append((isInEvent ? 1 : 0));
            }

            // For 1003 the eventId check only requires a non-zero event. It does not match the
            // given eventId, because the test further down excludes 1003.
            if (actionType == 1003 && isInEvent != null){
                whereClause.append(" AND ").append(eventIdColumn).append(" != 0");
            }

            // only items that have not ended yet
            if (actionType == 1003){
                // The first 16 characters of endTime are compared as text with the current time.
                // This works only if both use the same leading date-time layout. Items with no end
                // time always pass.
                whereClause.append(" AND I."+"startTime"+" IS NOT NULL AND (SUBSTR(I."+"endTime"+",1,16) >= ? OR I."+"endTime"+" IS NULL)");
                params.add(DateUtils.getNow());
            }
            if (actionType == 27){
                whereClause.append(" AND I."+"startTime"+" IS NOT NULL AND (SUBSTR(I."+"endTime"+",1,16) >= ? OR I."+"endTime"+" IS NULL)");
                params.add(DateUtils.getNow());
            }

            // The saved-tags join is a LEFT JOIN, so this IS NOT NULL test is what keeps only tags
            // that have a saved row for this action type.
            if (onlySaved) {
                tables.append(" LEFT JOIN ").append("SavedTags").append(" as ST on ").
                        append("(").append("L.").append("tagId").append(" = ").append("ST.").
                        append("tagId").append(" AND ST.").append("actionType").append(" = ").append(actionType).append(")");
                whereClause.append(" AND ").append("ST.").append("actionType").append(" IS NOT NULL");
            }

            // The event filter is applied only when isInEvent is TRUE. Null or false adds nothing.
            // For types with an empty eventIdColumn it would produce " = eventId" with no column.
            if (isInEvent != null && isInEvent && actionType != 27 && actionType != 1003) {
                whereClause.append(" AND ").append(eventIdColumn).append(" = ").append(eventId);
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                whereClause.append(" AND ").append("itemId").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            if (tagIds != null && !tagIds.isEmpty()) {
                whereClause.append(" AND ").append("L.").append("tagId").append(" in (").append(TextUtils.join(", ", tagIds)).append(")");
            }

            if (actionType == 1) {
                whereClause.append(" AND ").append("private").append(" = 0");
                if (!showOnTimeModules){
                    // When showOnTimeModules is false, programs must also have sessionsEnabled =
                    // 0.
                    whereClause.append(" AND ").append("sessionsEnabled").append(" = 0 ");
                }
            }
            if (actionType == 29 || actionType == 30 || actionType == 15) {
                whereClause.append(" AND ").append("I.").append(categoryColumn).append(" IS NOT NULL");
                whereClause.append(" AND ").append("CL.").append("localizedCategoryTitle").append(" IS NOT NULL");
                whereClause.append(" AND ").append("CL.").append("language").append(" = ?");
                params.add(language);
            }

            if (actionType == 62) {
                whereClause.append(" AND ").append("hidden").append(" = 0");
            }

            if (membershipContext != null) {
                if (membershipContext) {
                    if (actionType == 62) {
                        whereClause.append(" AND ").append("userGroup").append(" = 1");
                    }
                    if (actionType == 66) {
                        whereClause.append(" AND ").append("timelineGroup").append(" = 1");
                    }
                } else {
                    // When membershipContext is false, only tags that belong to no tag group are
                    // kept, because the TG join found no row.
                    whereClause.append(" AND ").append("TG").append(".").append("_id").append(" IS NULL");
                }
            }

            // Placeholder values are taken from params in the order their "?" marks were appended,
            // so every branch that adds "?" must add its value in the same place. Action types
            // outside the switch leave itemTable empty, which yields a join on an unnamed table.
            Cursor cursor = getWritableDatabase().query(tables.toString(), columns, whereClause.toString(), params.toArray(new String[params.size()]), null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // The result is either tag ids or item ids, depending on the flag. Duplicates
                    // collapse in the set.
                    int index = cursor.getColumnIndex(shouldReturnItemId ? "itemId" : returnColumn);
                    do {
                        ids.add(cursor.getInt(index));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            return ids;
        }

        public HashSet<Integer> getSavedTags(int actionType) {
            HashSet<Integer> savedTagsIds = new HashSet<>();

            // actionType is an int, so it can be joined straight into the SQL text without
            // binding.
            Cursor cursor = getWritableDatabase().query("SavedTags", new String[]{"tagId"}, "actionType" + " = " + actionType, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int position = cursor.getColumnIndex("tagId");
                    do {
                        savedTagsIds.add(cursor.getInt(position));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return savedTagsIds;
        }
    }


}
