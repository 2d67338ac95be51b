package com.zalsano.vanoord.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.models.mainmodels.Ratings;
import com.zalsano.vanoord.models.mainmodels.SavedRatings;
import com.zalsano.vanoord.models.relations.ActionNearBy;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.Localizations;
import com.zalsano.vanoord.models.relations.NearByModel;
import com.zalsano.vanoord.models.relations.SavedTags;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import java.util.Iterator;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
    private RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO;
    private RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<NearByModel, Integer> nearByDAO;
    /**
     * One PreparedQueries instance is shared by all callers of this helper, and as an inner class
     * it reaches the database through the enclosing helper.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();
    private RuntimeExceptionDao<Ratings, Integer> ratingsDAO = null;
    private RuntimeExceptionDao<SavedRatings, Integer> savedRatingsDAO;
    private RuntimeExceptionDao<SavedTags, Integer> savedTagsDAO;

    /**
     * Each DAO getter creates its DAO on first use and caches it; without synchronization two
     * threads can both create one, and the last assignment wins.
     */
    public RuntimeExceptionDao<NearByModel, Integer> getNearByDAO() {
        if (this.nearByDAO == null) {
            this.nearByDAO = getRuntimeExceptionDao(NearByModel.class);
        }
        return this.nearByDAO;
    }

    public RuntimeExceptionDao<ActionNearBy, Integer> getActionNearByDAO() {
        if (this.actionNearByDAO == null) {
            this.actionNearByDAO = getRuntimeExceptionDao(ActionNearBy.class);
        }
        return this.actionNearByDAO;
    }

    public RuntimeExceptionDao<ItemRelations, Integer> getItemRelationsDAO() {
        if (this.itemRelationsDAO == null) {
            this.itemRelationsDAO = getRuntimeExceptionDao(ItemRelations.class);
        }
        return this.itemRelationsDAO;
    }

    public RuntimeExceptionDao<SavedTags, Integer> getSavedTagsDAO() {
        if (this.savedTagsDAO == null) {
            this.savedTagsDAO = getRuntimeExceptionDao(SavedTags.class);
        }
        return this.savedTagsDAO;
    }

    public RuntimeExceptionDao<SavedRatings, Integer> getSavedRatingsDAO() {
        if (this.savedRatingsDAO == null) {
            this.savedRatingsDAO = getRuntimeExceptionDao(SavedRatings.class);
        }
        return this.savedRatingsDAO;
    }

    public RuntimeExceptionDao<Ratings, Integer> getRatingsDAO() {
        if (this.ratingsDAO == null) {
            this.ratingsDAO = getRuntimeExceptionDao(Ratings.class);
        }
        return this.ratingsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO() {
        if (this.localizationsDAO == null) {
            this.localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return this.localizationsDAO;
    }
    /**
     * Always returns a new array one longer than orig with item last; orig is left unchanged and
     * must not be null. For example, {"a","b"} plus "c" gives {"a","b","c"}.
     */
    public static String[] addItemToArray(String[] orig, String item) {
        String[] result = new String[orig.length + 1];
        System.arraycopy(orig, 0, result, 0, orig.length);
        result[result.length - 1] = item;
        return result;
    }

    public PreparedQueries getPreparedQueries() {
        return this.preparedQueries;
    }

    public void releaseAllPolls() {
        // The three updates run as separate statements with no transaction, so a failure partway
        // leaves the earlier columns already reset.
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"Polls", "not_sent", Integer.valueOf(0)}));
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"Polls", "voted", Integer.valueOf(0)}));
        // Answer check marks are cleared for all polls, matching the poll flags reset above.
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"PollAnswers", "checked", Integer.valueOf(0)}));
    }

    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"sections", "is_open", Integer.valueOf(0)}));
    }

    public void readAllNotifications() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"PushNotification", "is_new", Integer.valueOf(0)}));
    }

    public int getAllNotReadNotifications(String language, int eventId) {
        // Because this is a LEFT JOIN, one notification with several localization rows can yield
        // several rows, and getCount() counts rows, not distinct notifications.
        String preparedQuery = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PushNotification", "PushNotificationsLocalization", "_id", "owner"});
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("(");
        // A row counts when it has a base title, or when its joined localization row has a title
        // in the given language; the parentheses keep the OR from swallowing the is_new test
        // below.
        selectSql.append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ");
        selectSql.append("is_new").append(" = 1");
        // An eventId of 0 disables the event filter; any other id also matches rows stored with
        // eventId 0, so event-independent notifications are counted for every event.
        if (eventId != 0) {
            selectSql.append(" AND (");
            selectSql.append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        }
        // The language argument binds the single "?" in the selection, so it must never be null;
        // eventId is appended as a literal number, so no further argument is needed for it.
        return getWritableDatabase().query(preparedQuery, null, selectSql.toString(), new String[]{language}, null, null, null).getCount();
    }

    public void deleteNotificationsForUser() {
        // Only notifications flagged for the user are removed; other notifications stay.
        String selection = String.format("%s = 1", new Object[]{"is_for_user"});
        getWritableDatabase().delete("PushNotification", selection, null);
    }

    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", new Object[]{"Invitations", "is_new", Integer.valueOf(0)}));
    }

    public int getAllNotReadInvitations(String language, int eventId) {
        Cursor cursor = null;
        try {
            // The -1 argument and the true flag are passed as they stand; the count only reflects
            // what getInvitations returns for this language and event.
            cursor = getPreparedQueries().getInvitations(language, -1, eventId, true);
			// getCount() is read only after moveToFirst succeeds, so an empty cursor gives 0
			// through the branch below.
			if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                return count;
            }
			return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getAllNotReadMatches(int userId) {
        try {
            // Any exception, including a missing table or DAO failure, is reported as 0 unread
            // matches rather than thrown to the caller.
            return getMMUserMatchesDAO().queryBuilder().where().eq("this_user", userId).and().eq("is_new", Boolean.valueOf(true)).query().size();
        } catch (Exception e) {
            return 0;
        }
    }

    public void readAllMatches(int userId) {
        // Only matches owned by userId are reset; the id is formatted as a quoted literal in the
        // WHERE clause.
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", new Object[]{"MMUserMatches", "is_new", Integer.valueOf(0), "this_user", Integer.valueOf(userId)}));
    }

    public void clearSelectedTags(int actionType, int id) {
        // Each tag id returned is passed back to saveTag with selected=false; a nonzero id marks
        // the tags as tied to that item, and id 0 means none.
        Iterator it = getPreparedQueries().tagsByActionType(actionType, null, null, id, Boolean.valueOf(id != 0), Global.currentLanguage, false, false, false, null, null).iterator();
        while (it.hasNext()) {
            int tagId = ((Integer) it.next()).intValue();
            // The same id != 0 test must be repeated here so the reset writes to the same scope
            // the tags were read from.
            getPreparedQueries().saveTag(tagId, actionType, id, id != 0, false);
        }
    }

    public void deleteSavedTags(int actionType) {
        // actionType is an int, so concatenating it into the clause keeps the SQL a plain number
        // comparison.
        getWritableDatabase().delete("SavedTags", "actionType = " + actionType, null);
    }

    public String getConfigValue(String key) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("key").append(" = ? ");
            // The key is bound as a parameter, so keys containing quotes need no escaping.
            cursor = getWritableDatabase().query("Config", null, sb.toString(), new String[]{key}, null, null, null);
			if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 when no "value" column exists, so the column name must
                // match the Config schema.
                return cursor.getString(cursor.getColumnIndex("value"));
            }
			return null;
        } finally {
			// The isClosed check avoids closing twice; cursor stays null if query throws, so the
			// null test is needed.
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public void deleteConfig() {
        getWritableDatabase().delete("Config", null, null);
    }
    //============================Start LocalConfig===========================
	public String getLocalConfigValue(String key) {
        Cursor cursor = null;
        try {
			StringBuilder sb = new StringBuilder();
			sb.append("key").append(" = ? ");
			cursor = getWritableDatabase().query("LocalConfigModel", null, sb.toString(), new String[]{key}, null, null, null);

			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex("value"));
			}
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }

	public void deleteLocalConfigValue(String key) {
        String selection = String.format("%s = ?", new Object[]{"key"});
        // String.valueOf turns a null key into the text "null", so a null key deletes the row
        // whose key is that literal text rather than throwing.
        getWritableDatabase().delete("LocalConfigModel", selection, new String[]{String.valueOf(key)});
    }

	/**
	 * Upgrades are a no-op, so a version bump keeps the existing tables and data unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i2) {

	}

	/**
	 * Holds the join strings for the content queries; each one pairs a base table with its
	 * localization table through owner = _id.
	 */
	public class PreparedQueries {
		private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
			new Object[]{"Tags", "TagsLocalization", "_id", "owner", "TagGroups", "groupId", "_id", "TagGroupsLocalization", "_id", "owner"});
		private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"LooknFeel", "LooknFeelLocalization", "_id", "owner"});
		private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", new Object[]{"Programs", "ProgramLocalization", "_id", "owner"});
		private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
			new Object[]{"ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner"});
		private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Buildings", "BuildingLocalization", "_id", "owner"});
		private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Floors", "FloorLocalization", "_id", "owner"});
		private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s LEFT JOIN %s as F on L.%s = F.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"Locations", "LocationLocalization", "_id", "owner", "Floors", "floor", "_id", "FloorLocalization", "_id", "owner"});
		/**
		 * The base table keeps its own name rather than an alias, so column references elsewhere
		 * must qualify with "News" itself; %1$s repeats it in both ON clauses.
		 */
		private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
			new Object[]{"News", "NewsLocalization", "_id", "owner", "Submodule", "_id", "submoduleId"});
		private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Locations", "LocationLocalization", "_id", "owner"});
		private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"TimeLineLocations", "TimeLineLocationLocalization", "_id", "owner"});
		private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s", new Object[]{"GeoLocations", "BeaconActions", "actionId", "_id"});
		private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s LEFT JOIN %s as E on A.%s = E.%s LEFT JOIN %s as ELOC on E.%s = ELOC.%s LEFT JOIN %s as F on A.%s = F.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
			new Object[]{"Auctions", "AuctionLocalization", "_id", "owner", "Exhibitors", "exhibitor", "_id", "ExhibitorLocalization", "_id", "owner", "Facilities", "facility", "_id", "FacilityLocalization", "_id", "owner"});
		/**
		 * The INNER JOIN keeps only categories with at least one row in the joined table; the two
		 * localization joins stay LEFT so rows without a translation survive.
		 */
		private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"categories", "Facilities", "_id", "category", "CategoryLocalization", "_id", "owner", "FacilityLocalization", "_id", "owner"});
		/**
		 * The inner table name is lowercase "facilities", the same name HORECAS_TABLE uses, while
		 * CATEGORIES_EXIST_IN_FACILITIES joins "Facilities".
		 */
		private String CATEGORIES_EXIST_IN_HORECAS = String.format("%s as C INNER JOIN %s as H on C.%s = H.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as HL on H.%s = HL.%s",
			new Object[]{"categories", "facilities", "_id", "category", "CategoryLocalization", "_id", "owner", "HorecasLocalization", "_id", "owner"});
		private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C INNER JOIN %s as T on C.%s = T.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as TL on T.%s = TL.%s",
			new Object[]{"categories", "TouristInfo", "_id", "category", "CategoryLocalization", "_id", "owner", "TouristicInfoLocalization", "_id", "owner"});
		private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"categories", "sections", "_id", "category", "CategoryLocalization", "_id", "owner", "SectionLocalization", "_id", "owner"});
		private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Speakers", "SpeakerLocalization", "_id", "owner"});
		private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PushNotification", "PushNotificationsLocalization", "_id", "owner"});
		private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Novelties", "NoveltiesLocalization", "_id", "owner"});
		private String EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s",
			new Object[]{"PublicEvents", "EventLocalization", "_id", "owner", "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id", "owner"});
		private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Participants", "ParticipantLocalization", "_id", "owner"});
		private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
			new Object[]{"MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user"});
		/**
		 * The ratings join needs both columns to match, so a rating row applies only to this exact
		 * (this_user, other_user) pair; indexes 6 and 7 both resolve to "this_user".
		 */
		private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
			new Object[]{"MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user", "other_user"});
		private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PdfRelations", "Pdfs", "pdfId", "_id"});
		/**
		 * Built from the same arguments as TUTORIAL_ITEMS_TABLE, so the two strings are equal;
		 * changing one does not change the other.
		 */
		private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                new Object[]{"Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner"});
		private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                new Object[]{"Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner"});
		private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner"});
		private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", new Object[]{"Facilities", "FacilityLocalization", "_id", "owner"});
		private String HORECAS_TABLE = String.format("%s as H LEFT JOIN %s as HL on H.%s = HL.%s", new Object[]{"facilities", "HorecasLocalization", "_id", "owner"});
		private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", new Object[]{"sections", "SectionLocalization", "_id", "owner"});
		/**
		 * The INNER JOIN on ProgramsTourists drops tourist items with no program link, and each
		 * link gives one row.
		 */
		private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s", new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ProgramsTourists", "_id", "tourist"});
		/**
		 * The RIGHT and LEFT variants differ only in which ItemRelations column is matched to the
		 * tourist _id, so together they cover both directions of a relation.
		 */
		private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "right_item_id"});
		private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "left_item_id"});
		private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as C on T.%s = C.%s INNER JOIN %s as CL on C.%s = CL.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "CategoryLocalization", "_id", "owner"});
		private String TOURIST_FOR_MAP_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as MI on T.%s = MI.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "MapIcons", "mapIcon", "_id"});
		private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s INNER JOIN %s as T on T.%s = P.%s",
			new Object[]{"Programs", "ProgramLocalization", "_id", "owner", "ProgramsTourists", "_id", "program", "TouristInfo", "_id", "tourist"});
		private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"VideoAlbums", "VideoAlbumsLocalization", "_id", "owner"});
		private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
			new Object[]{"Contentlist", "ContentListLocalization", "_id", "owner", "Submodule", "_id", "submoduleId"});
		private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"VideoItems", "VideoItemsLocalization", "_id", "owner"});
		private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
			new Object[]{"TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id"});
		private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", new Object[]{"TimeLineMessagesLikes", "MMUsers", "user", "_id"});
		private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
			new Object[]{"TimeLineMessageReactie", "MMUsers", "user_id", "_id"});
		private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"ContentPages", "ContentPageLocalization", "_id", "owner"});
		private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Polls", "PollLocalization", "_id", "owner"});
		private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PollAnswers", "PollAnswerLocalization", "_id", "owner"});

        public int getFloorIdByLocation(int locationId) {
            // -1 is returned when no Locations row has this id.
            int floor = -1;
            String selection = String.format("%s = ?", new Object[]{"_id"});
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase().query("Locations", new String[]{"floor"}, selection, new String[]{String.valueOf(locationId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    floor = cursor.getInt(cursor.getColumnIndex("floor"));
                }
                return floor;
            } finally {
                cursor.close();
            }
		}

        /**
         * Returns true when the location's floor has at least one localization row in the given
         * language.
         */
        public boolean isFloorLocalizedByLocationId(int locationId, String defaultLanguage) {
            boolean mExistFloorLocalization = false;
            String selection = String.format("%s = ? AND %s = ?", new Object[]{"owner", "language"});
            // An unknown location yields floor -1, which then matches no owner, so the result is
            // false rather than an error.
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase().query("FloorLocalization", new String[]{"localizedFloorTitle"}, selection, new String[]{String.valueOf(getFloorIdByLocation(locationId)), defaultLanguage}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    mExistFloorLocalization = true;
                }
                return mExistFloorLocalization;
            } finally {
                cursor.close();
            }
		}
    }
}
