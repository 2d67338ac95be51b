package com.zalsano.vanoord.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.fragments.BucketsFragment;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.tasks.SendVoteTask;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {

        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PdfRelations", "Pdfs", "pdfId", "_id");
        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s", "GeoLocations", "BeaconActions", "actionId", "_id");
        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Polls", "PollLocalization", "_id", "owner");
        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PollAnswers", "PollAnswerLocalization", "_id", "owner");

        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s", "TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id");
        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", "TimeLineMessagesLikes", "MMUsers", "user", "_id");
        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", "TimeLineMessageReactie", "MMUsers", "user_id", "_id");

        public int createOrUpdateRatingInstances(List<MMUserRatingsModel> models) {
            SQLiteDatabase db = getWritableDatabase();
            int numRows = 0;
            // All updates and inserts for the list run in one transaction. If any call throws,
            // endTransaction runs without setTransactionSuccessful and every change in the batch
            // is rolled back.
            db.beginTransaction();
            try {
                for (MMUserRatingsModel model : models) {
                    ContentValues values = new ContentValues();
                    values.put("rating", model.getRating());
                    // Only rows still NOT_CHOSEN get their rating refreshed, so a rating the user
                    // has already liked or disliked keeps its stored value. A result of 0 can
                    // therefore mean either no row exists or the row exists with a chosen status.
                    int result = db.update("MMUserRatings", values, String.format("%1$s = ? AND %2$s = ?", "composite_id", "like_status"), new String[]{String.valueOf(model.getId()), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
                    //or insert new Entity if we have no duplicates.
                    if (result == 0) {
                        // Guards the insert for the case where the update matched nothing because
                        // the pair already has a LIKED or DISLIKED row. Without it, such a pair
                        // would get a second row.
                        if (!checkUserRatingExist(db, model.getThisUserId(), model.getOtherUserId().getId())) {
                            values.put("composite_id", model.getId());
                            values.put("this_user", model.getThisUserId());
                            values.put("other_user", model.getOtherUserId().getId());
                            values.put("like_status", model.getLikeStatus().toString());
                            values.put("committed", model.isCommitted());
                            values.put("status_uploaded", model.wasLikeStatusUploaded() ? 1 : 0);
                            long rows = db.insert("MMUserRatings", null, values);
                            // SQLiteDatabase.insert returns -1 on failure, so only an inserted row
                            // id above zero is counted.
                            if (rows > 0)
                                numRows++;
                        }
                    } else
                        numRows++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Counts models that were updated or inserted. A model skipped because its pair
            // already exists adds nothing, so the result can be smaller than models.size().
            return numRows;
        }

        private boolean checkUserRatingExist(SQLiteDatabase db, int thisUserId, int otherUserId) {
            // Matches on the user pair only, whatever the like_status. The query asks for one
            // column just to count the rows.
            String selection = String.format("%1$s = %3$d AND %2$s = %4$d", "this_user", "other_user", thisUserId, otherUserId);
            boolean result = false;
            Cursor cursor = db.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
            try {
                if (cursor.getCount() > 0)
                    result = true;
            } finally {
                cursor.close();
            }
            return result;

        }

        /**
         * Removes not needed records.
         * This means that we will remove not chosen user ratings that are no longer needed. We check just ratings with status 'not_chosen'.
         *
         * @param thisUserId          - my user id.
         * @param userRatingsModels - ratings to keep.
         * @return num of deleted records.
         */
        public int removeNotNeededUserRatings(int thisUserId, List<MMUserRatingsModel> userRatingsModels) {
            // Builds a filter that keeps every listed other user. For example, thisUserId 5 and
            // others 7 and 9 give "(this_user = 5) AND (other_user NOT IN (7, 9)) AND (like_status
            // = ?)". Only NOT_CHOSEN rows are deleted, so chosen ratings survive even when their
            // user is not listed.
            StringBuilder deleteQuery = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (",
                    "this_user", thisUserId, "other_user"));
            boolean isFirst = true;
            for (MMUserRatingsModel model : userRatingsModels) {
                if (!isFirst)
                    deleteQuery.append(", ");
                else
                    isFirst = false;
                deleteQuery.append(model.getOtherUserId().getId());
            }
            deleteQuery.append("))").append(" AND (").append("like_status").append(" = ?)");
            SQLiteDatabase database = getWritableDatabase();
            return database.delete("MMUserRatings", deleteQuery.toString(), new String[]{MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
        }

        /**
         * @param thisUserId    - my userId
         * @param otherUserId   - userId of suggestion.
         * @param likeDislikeStatus - new LikeDislikeStatus (LIKED, DISLIKED, NOT_CHOSEN).
         * @return true if the record was updated.
         */
        public boolean updateLikeStatusForSuggestion(int thisUserId, int otherUserId, MMUserRatingsModel.LikeDislikeStatus likeDislikeStatus) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("like_status", likeDislikeStatus.toString());
            // The committed = 0 condition means a rating that was already committed never changes
            // status here. The method reports true only when exactly one row matched.
            int result = database.update("MMUserRatings", values, String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user", "other_user", "committed", thisUserId, otherUserId), null);
            return result == 1;
        }

        /**
         * Sets status_uploaded = 1 for the committed records of the given other users.
         */
        public int setUploadedForSuggestions(int thisUserId, int... otherUserIds) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status_uploaded", 1);
            // For example, thisUserId 5 and others 7 and 9 give "((this_user = 5) AND (committed =
            // 1) AND (other_user IN (7, 9)))". Uncommitted rows are never marked uploaded.
            StringBuilder sb = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (", "this_user", "committed", "other_user", thisUserId));
            boolean isFirst = true;
            for (int otherId : otherUserIds) {
                if (!isFirst)
                    sb.append(", ");
                else
                    isFirst = false;
                sb.append(otherId);
            }
            sb.append(")))");
            return database.update("MMUserRatings", values, sb.toString(), null);
        }

        /**
         * Marks this user's uncommitted liked and disliked ratings as committed.
         *
         * @return num of affected rows.
         */
        public int commitAllPreparedSuggestion(int thisUserId) {
            // Uses the same filter as getNReadyForCommitSuggestions, so the count returned there
            // equals the number of rows this update affects when nothing changes in between.
            // NOT_CHOSEN rows stay uncommitted.
            String query = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues values = new ContentValues();
            values.put("committed", 1);
            SQLiteDatabase database = getWritableDatabase();
            return database.update("MMUserRatings", values, query, null);
        }

        /**
         * @return number of records with state committed = 0 and status LIKED or DISLIKED
         */
        public int getNReadyForCommitSuggestions(int thisUserId) {
            // Keep this filter identical to the one in commitAllPreparedSuggestion, or the count
            // and the commit will disagree.
            String query = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            int count;
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query("MMUserRatings", new String[]{"other_user"}, query, null, null, null, null);
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
            return count;
        }

        public Cursor selectMatchedUsers(int thisUserId, String... columns) {
            //this_user -> my current userId.
            String selection = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)", "this_user", thisUserId, "full_name", "last_name");
            // Highest rating comes first, and users with equal ratings are ordered by the current
            // name.
            String order = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase database = getReadableDatabase();
            return database.query(MATCHED_USERS_TABLE, columns, selection, null, null, null, order);
        }

        /**
         * Obtain valid UserIds for Suggestions (Ready for create suggestions).
         *
         * @param thisUserId - my userId.
         * @param limit      - limit of records that we want to obtain. If it equals -1, then return all records.
         * @return ids of the matching users.
         */
        public Set<Integer> getValidSuggestionsUserIds(int thisUserId, long limit) {
            // The hidden check sits in the ON clause, not in WHERE. Hidden users are still
            // returned, but with NULL rating columns, which then pass the "this_user IS NULL" and
            // "committed IS NULL" tests.
            String table = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s AND U.%s = 0", "MMUsers", "MMUserRatings", "_id", "other_user", "hidden");
            // "UR.rating IS NULL" is 0 for rated users, so rated users come first, by rating
            // descending, and unrated users follow. This order decides which rows the limit keeps.
            String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
            // The current user is excluded, and so is any user whose rating row is already
            // committed. Users with neither name column set are skipped.
            String query = "(this_user = " + thisUserId + " OR this_user IS NULL) AND _id != " + thisUserId + " AND (committed = 0 OR committed IS NULL) AND (U.full_name IS NOT NULL OR U.last_name IS NOT NULL)";
            Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, query, null, null, null, orderBy, limit == -1 ? null : String.valueOf(limit));
            Set<Integer> ids;
            try {
                // A HashSet does not keep the query order. Only membership matters to the caller,
                // not the ranking.
                ids = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        ids.add(id);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return ids;
        }

        public Cursor getGeoLocations(int geoLocationId, String... columns) {
            StringBuilder selection = new StringBuilder();
            // Keeps only locations with a positive radius and coordinates strictly inside the
            // bounds, for example latitude -89 to 89 with both ends excluded. "A._id IS NOT NULL"
            // drops locations whose action is missing from the LEFT JOIN.
            selection.append("radius").append(" > 0 AND ").append("latitude").append(" > ").append(-89.0F).append(" AND ").append("latitude").append(" < ").append(89.0F).append(" AND ").append("longitude").append(" > ").append(-180).append(" AND ").append("longitude").append(" < ").append(180).append(" AND A.").append("_id").append(" IS NOT NULL");

            // -1 means no id filter, so all valid locations are returned.
            if (geoLocationId != -1)
                selection.append(" AND GL.").append("_id").append(" in (").append(String.valueOf(geoLocationId)).append(")");

            SQLiteDatabase database = getWritableDatabase();
            return database.query(GEO_LOCATION_WITH_ACTIONS_TABLE, columns, selection.toString(), null, null, null, null);
        }

        public int getGeoLocationsCount() {
            // Uses the same filter as getGeoLocations, so the count matches what that query
            // returns for -1.
            Cursor cursor = getGeoLocations(-1, "GL._id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        public Cursor getPolls(String locale, int pollId, int seriesId, int limit, Boolean voted, boolean showOnlyNotSent, boolean showOnlyActive, boolean upcomingOnly, int eventId, Boolean selectedByActualEvent, String... columns) {
            String now = DateUtils.getNow();
            StringBuilder selection = new StringBuilder();
            // The language column is matched with LIKE against the locale argument, which is
            // always the first selection argument.
            selection.append("title").append(" IS NOT NULL AND ").append("language").append(" LIKE ? AND ").append("not_sent").append(" = ").append(showOnlyNotSent ? 1 : 0);
            if (voted != null)
                selection.append(" AND ").append("voted").append(" = ").append(voted ? 1 : 0);
            if (selectedByActualEvent != null && selectedByActualEvent)
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            if (showOnlyActive)
                selection.append(" AND SUBSTR(").append("startDate").append(",1,16) <= ? AND SUBSTR(").append("endDate").append(",1,16) >= ?");
            if (upcomingOnly)
                selection.append(" AND SUBSTR(").append("startDate").append(",1,16) >= ? ");

            if (pollId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(pollId)).append(")");
            if (seriesId != -1)
                selection.append(" AND ").append("seriesId").append(" in (").append(String.valueOf(seriesId)).append(")");

            StringBuilder orderBy = new StringBuilder();
            orderBy.append("sequence").append(", ");
            if (upcomingOnly) {
                orderBy.append("startDate").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            SQLiteDatabase database = getWritableDatabase();

            // Arguments must follow the placeholder order: locale first, then two copies of now
            // for the active range, or one copy for upcoming.
            String[] selectionArgs = new String[]{locale};
            if (showOnlyActive)
                selectionArgs = new String[]{locale, now, now};
            else if (upcomingOnly)
                selectionArgs = new String[]{locale, now};

            return database.query(POLLS_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
        }

        /**
         * @param locale      - current locale.
         * @param pollAnswerId - answer id to filter by, or -1 for any.
         * @param pollId - poll id to filter by, or -1 for any.
         * @param onlyCheckedAnswer - if only checked answers should be selected.
         * @return table of record match requirements.
         */
        public Cursor getPollAnswers(String locale, int pollAnswerId, int pollId, boolean onlyCheckedAnswer, String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("title").append(" IS NOT NULL AND ").append("language").append(" LIKE ?");
            if (onlyCheckedAnswer)
                selection.append("AND ").append("checked").append(" = 1");
            if (pollAnswerId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(pollAnswerId)).append(")");
            if (pollId != -1)
                selection.append(" AND ").append("poll").append(" in (").append(String.valueOf(pollId)).append(")");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            SQLiteDatabase database = getWritableDatabase();
            return database.query(POLL_ANSWERS_TABLE, columns, selection.toString(), new String[]{locale}, null, null, orderBy);
        }

        public void sendNotSendPollsToServer(final Context context, final int userId) {
            if (getPollDao().queryForAll().size() != 1) {
                // Selects up to 24 polls that are voted and still flagged as not sent, in the
                // current language, without the active or upcoming filters.
                Cursor pollsCursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, null, "_id");
                try {
                    if (pollsCursor.moveToFirst()) {
                        do {
                            final int pollId = pollsCursor.getInt(pollsCursor.getColumnIndex("_id"));
                            Cursor pollAnswersCursor = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                            try {
                                if (pollAnswersCursor.moveToFirst()) {
                                    int pollAnswerId = pollAnswersCursor.getInt(pollAnswersCursor.getColumnIndex("_id"));
                                    // Sends the first checked answer of the poll. The not-sent
                                    // flag is updated from the task result once it finishes.
                                    SendVoteTask task = new SendVoteTask(context, userId, pollId, pollAnswerId) {
                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            PollModel pollModel = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                                            // A null or false result leaves the poll flagged as
                                            // not sent, so a later call tries again.
                                            if (aBoolean == null || !aBoolean)
                                                pollModel.setNotSent(true);
                                            else {
                                                pollModel.setNotSent(false);
                                            }
                                            SQLiteDataHelper.this.getPollDao().createOrUpdate(pollModel);
                                        }
                                    };
                                    task.execute();
                                } else {
                                    // A poll with no checked answer has nothing to send, so its
                                    // flag is cleared and it is not picked up again.
                                    PollModel pollModel = getPollDao().queryForId(pollId);
                                    pollModel.setNotSent(false);
                                    getPollDao().createOrUpdate(pollModel);
                                }
                            } finally {
                                if (pollAnswersCursor != null && !pollAnswersCursor.isClosed())
                                    pollAnswersCursor.close();
                            }
                        } while (pollsCursor.moveToNext());
                    }
                } finally {
                    if (pollsCursor != null && !pollsCursor.isClosed())
                        pollsCursor.close();
                }
            }
        }

        public Cursor getBuckets(int bucketId, int userId, String userToken, boolean excludePrivateForNotConnected, BucketsFragment.Mode mode, String... columns) {
            StringBuilder selection = new StringBuilder();
            // user_id is compared with LIKE against the user id as text. The isCompleted flag
            // follows the mode: COMPLETED selects finished buckets, and every other mode selects
            // open ones.
            selection.append("user_id").append(" LIKE ?").append(" AND ").append("isCompleted").append(" = ").append(mode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            // For userId 0, rows are also narrowed by the user token, and that token becomes the
            // second selection argument.
            if (userId == 0)
                selection.append(" AND ").append("userToken").append(" LIKE ?");
            if (excludePrivateForNotConnected)
                selection.append(" AND ").append("isPrivate").append(" = 0");
            if (bucketId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(bucketId)).append(")");
            // Completed buckets are shown newest first by achievedDate, other buckets by status
            // descending, and both are then ordered by title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", mode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
            SQLiteDatabase database = getWritableDatabase();
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            if (userId == 0)
                selectionArgs = new String[]{String.valueOf(userId), userToken};
            return database.query("Buckets", columns, selection.toString(), selectionArgs, null, null, orderBy);
        }

        public Cursor getTimeLineMessages(int userId, boolean showCheers, boolean showPersonalMessages, Set<Integer> relatedMM, String textToSearch, int eventId, String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            // A specific event filters by that event. With no event and no related ids, only
            // messages with eventId 0 are shown. With related ids and no event, any event is
            // allowed.
            if (eventId != 0)
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            else if (relatedMM == null || relatedMM.isEmpty())
                selection.append(" AND ").append("eventId").append(" = 0");
            if (!TextUtils.isEmpty(textToSearch))
                selection.append(" AND (").append("message").append(" LIKE ?)");
            if (relatedMM != null && !relatedMM.isEmpty())
                selection.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", relatedMM)).append(")");
            if (showCheers)
                selection.append(" AND ").append("cheers").append(" = 1 ");
            if (showPersonalMessages)
                selection.append(" AND ").append("user_id").append(" = ").append(userId);
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);//order_by current name
            SQLiteDatabase db = getWritableDatabase();
            // textToSearch is bound as is, so a partial match needs the caller to include LIKE
            // wildcards. The argument array must match the single placeholder added only when the
            // search text is non-empty.
            String[] selectionArgs = TextUtils.isEmpty(textToSearch) ? new String[]{} : new String[]{textToSearch};
            return db.query(TIME_LINE_MESSAGES_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy);
        }

        public Cursor getTimeLineMessageLikes(int timeLineMessageId, String... columns) {
            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            // Only likes whose user row has a name are listed, because the LEFT JOIN leaves the
            // name columns NULL when the user is missing.
            String selection = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND message = " + timeLineMessageId;
            return getWritableDatabase().query(TIME_LINE_MESSAGE_LIKES_TABLE, columns, selection, null, null, null, orderBy);
        }

        public Cursor getTimeLineMessageReacties(int lineMessageId, String... columns) {
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);
            // Reactions belong to the message given by parent_message_id and are listed newest
            // first.
            String selection = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND parent_message_id = " + lineMessageId;
            return getWritableDatabase().query(TIME_LINE_MESSAGE_REACTIONS_TABLE, columns, selection, null, null, null, orderBy);
        }

        public Cursor getPdfs(int itemId, int relatedItemType, String... columns) {
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            // Entries without a title are left out, which includes relations whose Pdfs row is
            // missing from the LEFT JOIN.
            String selection = "title IS NOT NULL AND itemId = " + itemId + " AND actionType = " + relatedItemType;
            return getWritableDatabase().query(PDFS_RELATIONS_TABLE, columns, selection, null, null, null, orderBy);
        }

        /**
         * @param actionType - action type
         * @return item ids of the visible NearBy records.
         */
        public HashSet<Integer> getNearBy(int actionType) {
            HashSet<Integer> nearBy = new HashSet<>();
            // Only visible rows for the given action type are collected. Duplicate item ids
            // collapse into one entry in the set.
            String selection = String.format("%s = 1 AND %s = %d", "isVisible", "actionType", actionType);
            Cursor cursor = getWritableDatabase().query("NearBy", new String[]{"itemId"}, selection, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        nearBy.add(cursor.getInt(cursor.getColumnIndex("itemId")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
            return nearBy;
        }

        public Cursor getActionNearBy(int action, String... columns) {
            String selection = String.format("%s = %d", "actionId", action);
            return getWritableDatabase().query("ActionNearBy", columns, selection, null, null, null, null);
        }

    }

}
