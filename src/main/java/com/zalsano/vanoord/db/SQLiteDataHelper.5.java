package com.zalsano.vanoord.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * This class builds the raw SQL queries for list screens. Each method returns an open cursor
	 * that the caller must close, except the String helpers, which close their own cursors.
	 */
	public class PreparedQueries {

		private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
				"Speakers", "SpeakerLocalization", "_id", "owner");

		private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
				"PushNotification", "PushNotificationsLocalization", "_id", "owner");

		private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
				"Programs", "ProgramLocalization", "_id", "owner");

		/**
		 * This joins sessions to their parent program through "session" and then to that program's
		 * localization. The selection in getProgramSessions relies on these aliases exposing the
		 * program's columns.
		 */
		private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
				"ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner");

		/**
		 * Retrieve a cursor with all programs which occur on a specific date
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param day The selected date
		 * @param favoritesOnly Whether to only retrieve favorite and general programs
		 * @param sessionsEnabled If set, only programs with this sessions setting
		 * @param items If set, only programs with these IDs
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public  Cursor programsForDay(String language, int eventId, boolean filterEvent, String day,
				boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> items, String... columns) {

			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			selection.append("localizedProgramsTitle").append(" IS NOT NULL AND ")
					 .append("language").append(" = ? ")
					 .append("and SUBSTR(")
					 .append("startTime").append(", 1, 10) <= ? ")
					 .append("and SUBSTR(")
					 .append("endTime").append(", 1, 10) >= ? ")
					 .append("and SUBSTR(")
					 .append("endTime").append(", 1, 19) != ")
					 .append(DatabaseUtils.sqlEscapeString(day + " 00:00:00"));

			// Favorites enabled? Show favorites and general
			// Otherwise show items that aren't private
			if (favoritesOnly) {
				// In favorites mode, private programs can still appear if they are marked favorite
				// or general. Otherwise the private flag alone decides.
				selection.append(" AND (").append("favorite").append(" = 1")
						 .append(" OR ").append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0 ");
			}

			// Filter by event id if set
			if (filterEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			if (sessionsEnabled != null) {
				selection.append(" AND ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (")
						.append(android.text.TextUtils.join(", ", items)).append(")");
			}

			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			return database.query(
					PROGRAMS_TABLE,
					columns,
                    selection.toString(),
                    new String[]{language, day, day},
					null,
                    null,
					orderBy);
		}

		/**
		 * Retrieve a cursor for the days of all programs
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param favoritesOnly Whether to only retrieve favorite and general programs
		 * @param sessionsEnabled If set, only programs with this sessions setting
		 * @param items If set, only programs with these IDs
		 * @param excludeMidnight Whether to leave out programs ending at midnight
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public  Cursor programDays(String language, int eventId, boolean filterEvent, boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> items, boolean excludeMidnight, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			selection.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = ?");
			// Favorites enabled? Show favorites and general
			// Otherwise show items that aren't private
			if (favoritesOnly) {
				selection.append(" AND (").append("favorite").append(" = 1").append(" OR ").append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0");
			}

			// Filter by event id if set
			if (filterEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			if (sessionsEnabled != null) {
				selection.append(" and ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
			}

			if (excludeMidnight) {
				// Characters 12 to 19 are the time part of a "yyyy-MM-dd HH:mm:ss" value. For
				// example, "2020-05-01 00:00:00" yields "00:00:00", so programs ending exactly at
				// midnight are dropped.
				selection.append(" AND SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (").append(android.text.TextUtils.join(", ", items)).append(")");
			}

			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

			return database.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
		}

		/**
		 * Retrieve a cursor with programs that match search criteria
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param query Search query for program title and description
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public Cursor searchPrograms(String language, int eventId, boolean filterEvent, String query, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			selection.append("language").append(" = ? AND (")
					 .append("localizedProgramsFullDescription").append(" LIKE ? OR  ")
					 .append("localizedProgramsTitle").append(" LIKE ?) AND ")
					 .append("private").append(" = 0");

			// Filter by event id if set
			if (filterEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			return database.query(
					PROGRAMS_TABLE,
					columns,
					selection.toString(),
					new String[]{language, query, query},
					null,
					null,
					orderBy);
		}

		/**
		 * Retrieve a cursor containing sessions for a program
		 *
		 * @param language The application's current language
		 * @param programId ID of the program to retrieve sessions for
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs with sessions
		 */
		public Cursor getProgramSessions(String language, int programId,  String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			selection.append("language").append(" = ? AND ")
					 .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
					 .append("program").append(" = ? AND (")
					 .append("private").append(" = 0 OR ")
					 .append("favorite").append(" = 1)");

			// Titles that start with digits are ordered by their numeric value first. CAST turns
			// "10 Room" into 10 and any title without a leading number into 0. The localized text
			// order then breaks ties, so "2" sorts before "10".
			String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

			return database.query(
					SESSIONS_TABLE,
					columns,
					selection.toString(),
					new String[]{language, String.valueOf(programId)},
					null,
					null,
					orderBy);
		}

		/**
		 * Retrieve the location name for a schedule item
		 *
		 * @param language Language to use for location and floor names
		 * @param itemId ID of the schedule being retrieved
		 * @return The name of the location an item occurs at
		 */
		public String getLocationNameForSchedules(String language, int itemId) {
			String tables = String.format("%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
					"Programs", "Locations", "locationId", "_id", "Floors", "_id", "floor", "LocationLocalization", "_id", "owner", "FloorLocalization", "_id", "owner");

			StringBuilder selection = new StringBuilder();
			// Both localization languages must match and the floor must not be an overview floor.
			// A program without such a location and floor therefore yields null.
			selection.append("LLOC.").append("language").append(" = ?").append(" AND FLOC.").append("language").append(" = ?").append(" AND S.").append("_id").append(" = ?").append(" AND F.").append("overview").append(" = 0");

			Cursor cursor = getReadableDatabase().query(
					tables, // Table
					new String[]{"localizedLocationTitle"},
					selection.toString(), // Selection
					new String[]{language, language, String.valueOf(itemId)}, // Arguments
					null, // Group by
					null, // Having
					null);  // Order by
			// Only the first matching row is used. The cursor is closed on every path, and null is
			// returned when no row matches.
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
				}
			} finally{
				cursor.close();
			}
			return null;
		}

		/**
		 * Retrieve a cursor with push notifications
		 *
		 * @param language The application's current language
		 * @param items If set, only notifications with these IDs
		 * @param eventId The event ID to filter against (if possible)
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of push notifications
		 */
		public Cursor getPushNotifications(String language, Set<Integer> items, int eventId, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// A notification is kept if it has its own title, whatever language its localization
			// row has. Otherwise it needs a localized title in the requested language.
			selection.append("(").append("title").append(" IS NOT NULL OR(")
					 .append("localizedTitle").append(" IS NOT NULL AND ")
					 .append("language").append(" = ?))");

			// Filter out events if there is an event id provided
			if (eventId != 0) {
				// Notifications with eventId 0 stay visible for every event. When eventId is 0, no
				// event filter is applied.
				selection.append(" AND (").append("eventId").append(" = ").append(eventId)
						 .append(" OR ").append("eventId").append(" = 0)");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (")
						 .append(android.text.TextUtils.join(", ", items)).append(")");
			}

			String orderBy = "push_timestamp DESC";

			return database.query(NOTIFICATIONS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
		}

		/**
		 * Retrieve exhibitors available to the application
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param exhibitorsEnabled Not used by this query
		 * @param favoritesOnly Are favorite items to be shown exclusively
		 * @param items If set, only exhibitors with these IDs
		 * @param filter Search text for title and descriptions
		 * @param locations Whether location and floor data should be joined
		 * @param columns The columns to include in the query
		 * @return Cursor with available exhibitors
		 */
		public Cursor getExhibitors(String language, int eventId, boolean exhibitorsEnabled, boolean favoritesOnly, Set<Integer> items, String filter, boolean locations, String... columns) {
			StringBuilder tables = new StringBuilder();
			StringBuilder selection = new StringBuilder();
			StringBuilder orderBy = new StringBuilder();

			// When the location tables are joined, several of them have "language" and "title"
			// style columns. The prefix points these conditions at the exhibitor localization
			// alias; without it the column names would be ambiguous.
			String PREFIX_SELECTOR = locations == true ? "ILOC." : "";
			// Column prefix for the localization table when locations are joined
			selection.append(PREFIX_SELECTOR).append("title").append(" IS NOT NULL AND ")
					 .append(PREFIX_SELECTOR).append("language").append(" = ?");

			// A non-zero event ID limits results to that event. With no event and no explicit IDs,
			// only exhibitors with eventId 0 are listed. With no event but explicit IDs, the event
			// is not checked at all.
			if (eventId != 0 ) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			} else if (items == null || items.isEmpty()) {
				selection.append(" AND ").append("eventId").append(" = 0");
			}

			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}

			if (items != null && !items.isEmpty()) {
				// The "I." prefix is needed only in the joined form, where several tables have an
				// _id column. The IDs come from a Set of Integer, so they are inlined as plain
				// numbers. An empty or null set adds no restriction.
				selection.append(" AND ").append(locations ? "I." : "").append("_id").append(" in (")
						 .append(android.text.TextUtils.join(", ", items)).append(")");
			}

			if ( !TextUtils.isEmpty(filter) ) {
				selection.append(" AND (").append("title").append(" like ? OR ")
						 .append("localizedExhibitorBriefDescription").append(" like ? OR ")
						 .append("localizedExhibitorFullDescription").append(" like ?)");
			}

			if (locations) {
				tables.append("Exhibitors").append(" AS I").append(" LEFT JOIN ")
						.append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("owner").append(" LEFT JOIN ")
						.append("ItemRelations").append(" AS R ON I.").append("_id").append(" = R.").append("left_item_id").append(" LEFT JOIN ")
						.append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id").append(" LEFT JOIN ")
						.append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor").append(" LEFT JOIN ")
						.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id").append(" LEFT JOIN ")
						.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

				// Only retrieve relations relating an exhibitor to a location
				selection.append(" AND (").append("left_action_type").append(" = ").append(2).append(" OR ")
						 .append("left_action_type").append(" IS NULL)")
						 .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
						 .append("right_action_type").append(" IS NULL)");

				// Keep items without a location or floor, otherwise match the requested language
				selection.append(" AND ((")
						 .append("localizedLocationTitle").append(" IS NOT NULL AND ").append("LLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("LLOC.").append("language").append(" IS NULL)")
						 .append(" AND ((")
						 .append("localizedFloorTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("FLOC.").append("language").append(" IS NULL)");

				// Sort by sequence, then floor and location title, then title
				orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ")
					   .append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, CASE WHEN (")
					   .append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					   .append("localizedLocationTitle").append(" AS int) END, ").append("title").append(" COLLATE LOCALIZED");
			} else {
				tables.append("Exhibitors").append(" AS L LEFT JOIN ").append("ExhibitorLocalization").append(" AS R ON L.").append("_id").append(" = R.").append("owner");
				orderBy.append("title").append(" COLLATE LOCALIZED");
			}

			SQLiteDatabase database = getWritableDatabase();
			// The argument count must match the placeholders. That is one for language, plus three
			// when a filter adds the LIKE clauses. The filter is passed as given, so callers
			// supply any % wildcards.
			return  database.query(tables.toString(), columns, selection.toString(), TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter}, null, null, orderBy.toString());
		}

		/**
		 * Retrieve sponsors available to the application
		 *
		 * @param language The application's current language
		 * @param items If set, only sponsors with these IDs
		 * @param filter Search text for title and descriptions
		 * @param locations Whether location and floor data should be joined
		 * @param columns The columns to include in the query
		 * @return Cursor with available sponsors
		 */
		public Cursor getSponsors(String language, Set<Integer> items, String filter, boolean locations, String... columns) {
            StringBuilder tables = new StringBuilder();
            StringBuilder selection = new StringBuilder();
            StringBuilder orderBy = new StringBuilder();

			String PREFIX_SELECTOR = locations == true ? "ILOC." : "";
            // Column prefix for the localization table when locations are joined
            selection.append(PREFIX_SELECTOR).append("localizedSponsorTitle").append(" IS NOT NULL AND ")
					 .append(PREFIX_SELECTOR).append("language").append(" = ? AND ")
					 .append("inList").append(" = 1");

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append(locations ? "I." : "").append("_id").append(" in (")
						.append(android.text.TextUtils.join(", ", items)).append(")");
			}

            if (!TextUtils.isEmpty(filter)) {
                selection.append(" AND (").append("localizedSponsorTitle").append(" like ? OR ")
                         .append("localizedSponsorBriefDescription").append(" like ? OR ")
                         .append("localizedSponsorFullDescription").append(" like ?)");
            }

            if (locations) {
                tables.append("Sponsors").append(" AS I").append(" LEFT JOIN ")
						.append("SponsorLocalization").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("owner").append(" LEFT JOIN ")
						.append("ItemRelations").append(" AS R ON I.").append("_id").append(" = R.").append("left_item_id").append(" LEFT JOIN ")
						.append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id").append(" LEFT JOIN ")
						.append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor").append(" LEFT JOIN ")
						.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id").append(" LEFT JOIN ")
						.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

                // Only retrieve relations relating a sponsor to a location
                selection.append(" AND (").append("left_action_type").append(" = ").append(6).append(" OR ")
                         .append("left_action_type").append(" IS NULL)")
                         .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
                         .append("right_action_type").append(" IS NULL)");

                // Keep items without a location or floor, otherwise match the requested language
				selection.append(" AND ((")
						 .append("localizedLocationTitle").append(" IS NOT NULL AND ").append("LLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("LLOC.").append("language").append(" IS NULL)")
						 .append(" AND ((")
						 .append("localizedFloorTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("FLOC.").append("language").append(" IS NULL)");
                // Sort by sequence, then floor and location title, then title
                orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ")
					   .append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, CASE WHEN (")
					   .append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					   .append("localizedLocationTitle").append(" AS int) END, ").append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            } else {
                tables.append("Sponsors").append(" AS L LEFT JOIN ").append("SponsorLocalization").append(" AS R ON L.").append("_id").append(" = R.").append("owner");
                orderBy.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            }

			SQLiteDatabase database = getWritableDatabase();
            // With locations joined, one sponsor can match several relation rows. Grouping on
            // I._id returns each sponsor once. The exhibitor query has no such grouping.
            return database.query(tables.toString(), columns, selection.toString(), TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter}, locations ? "I._id" : null, null, orderBy.toString());
        }

		/**
		 * Retrieve speakers available to the application
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param speakersEnabled Whether to list speakers of the event, filtered by event ID
		 * @param favoritesOnly Whether to only retrieve favorited speakers
		 * @param items If set, only speakers with these IDs
		 * @param filter Search text for names, descriptions and company
		 * @param orderBy The field to order results by
		 * @param columns The columns to include in the query
		 * @return Cursor with available speakers
		 */
		public  Cursor getSpeakers(String language, int eventId, boolean speakersEnabled, boolean favoritesOnly, Set<Integer> items, String filter, String orderBy, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// This always restricts on isInEvent. When speakersEnabled is false, only speakers
			// with isInEvent 0 are returned, and eventId is ignored.
			selection.append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = ? AND ")
					 .append("isInEvent").append(" = ").append(speakersEnabled ? 1 : 0);

			// If events are enabled apply event filter to query
			if (speakersEnabled) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			// Is this list providing favorites only
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (").append(android.text.TextUtils.join(", ", items)).append(")");
			}

			if ( !TextUtils.isEmpty(filter) ) {
				selection.append(" AND (").append("localizedSpeakerFirstName").append(" LIKE ? OR ")
						 .append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
						 .append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
						 .append("insertion").append(" LIKE ? OR ")
						 .append("company").append(" LIKE ? OR ")
						 .append("nameTitle").append(" LIKE ? OR ")
						 .append("localizedSpeakerFullName").append(" LIKE ?)");
			}

			return database.query(
					SPEAKERS_TABLE,
					columns,
                    selection.toString(),
                    TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter, filter, filter, filter, filter},
					null,
                    null,
					orderBy);
		}

		/**
		 * Create a list of speaker names for a schedule item
		 *
		 * @param language The app's current language
		 * @param itemId The ID of the program to retrieve the speakers for
		 * @return Comma separated speaker names
		 */
		public String getSpeakersListForSchedule(String language, int itemId) {
			StringBuilder speakerBuilder = new StringBuilder();

			Cursor speakerCursor = null;
			try {
				// Get a list of all speaker relations for this schedule item
				speakerCursor = getItemRelations(true, 0, language, itemId, 1, 4, "localizedSpeakerFirstName", "localizedSpeakerFullName", "insertion");
				// An empty cursor yields an empty string. Names are joined as "first insertion
				// full", skipping empty parts, with ", " between speakers.
				if (speakerCursor.moveToFirst()) {
					do {
						if (speakerBuilder.length() > 0) {
							speakerBuilder.append(", ");
						}
						String nameFirst = speakerCursor.getString(speakerCursor.getColumnIndex("localizedSpeakerFirstName"));
						if (!TextUtils.isEmpty(nameFirst)) {
							speakerBuilder.append(nameFirst).append(' ');
						}
						String nameInsert = speakerCursor.getString(speakerCursor.getColumnIndex("insertion"));
						if (!TextUtils.isEmpty(nameInsert)) {
							speakerBuilder.append(nameInsert).append(' ');
						}
						speakerBuilder.append(speakerCursor.getString(speakerCursor.getColumnIndex("localizedSpeakerFullName")));
					} while (speakerCursor.moveToNext());
				}
			} finally {
				// The cursor stays null if getItemRelations throws, so it is checked before
				// closing.
				if (speakerCursor != null && !speakerCursor.isClosed()) {
					speakerCursor.close();
				}
			}
			return speakerBuilder.toString();
		}

		/**
		 * Retrieve the albums available to the application
		 *
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of albums
		 */
		public Cursor getAlbums(String... columns) {
            SQLiteDatabase database = getWritableDatabase();

			// Albums are ordered by sequence, and titles break ties using the localized collation.
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
			return database.query(
					"Albums",
					columns,
                    null,
                    null,
					null,
                    null,
					orderBy);
        }

	}
}
