/*
 * Fetches one timeline message by id and stores its likes and reactions, plus the message itself
 * when the payload carries a userId. doInBackground puts the message id into the TIMELINE_MESSAGE
 * URL and sends the current-language header. On a 2xx response with a body it calls
 * fetchTimeLineMessagesDetails with overrideRelations true; other responses go to
 * Network.handleAndShowError and yield false. fetchTimeLineMessagesDetails is public and static
 * and works on the caller's open helper instead of acquiring one. With overrideRelations set, it
 * clears stored likes before writing and prunes stale reactions after writing.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.vanoord.models.relations.TimeLineMessagesLikes;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTimeLineMessageDetailsTask extends BaseAsyncTask<Boolean> {

    /**
     * Used in the URL and on every like and reaction row. eventId is only forwarded to
     * GetTimeLineMessagesTask.
     */
    private int messageId;
    private int eventId;

    public GetTimeLineMessageDetailsTask(Context context, boolean showLoading, int messageId, int eventId) {
        super(context, showLoading);
        this.messageId = messageId;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
        headers.put("Accept", "json");
        headers.put("Content-Type", "application/json");
        headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String urlResource = ApiUrls.get(dataHelper, ApiUrls.TIMELINE_MESSAGE).replace("{id}", String.valueOf(messageId));
            NetworkRequest request = new NetworkRequest(urlResource, null, NetworkRequest.Method.GET, headers);
            NetworkResponse networkResponse = Network.doRequest(request);
            String response = networkResponse.readResponse();
            int responseCode = networkResponse.getResponseCode();
            // Success needs a 2xx code and a non-empty body. Otherwise the body is parsed as an
            // error object, and if that parse throws, the catch returns false without showing the
            // error.
            if (responseCode >= 200 && responseCode < 300 && !TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // The helper opened here is passed down and released by this method's finally
                // block.
                fetchTimeLineMessagesDetails(result, dataHelper, messageId, true, eventId);
            } else {
                JSONObject errorMessage = new JSONObject(response);
                Network.handleAndShowError(getContext(), errorMessage);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    public static void fetchTimeLineMessagesDetails(JSONObject item, SQLiteDataHelper dataHelper, int messageId, boolean overrideRelations, int eventId) throws JSONException, SQLException, ParseException {
        RuntimeExceptionDao<TimeLineMessagesLikes, Integer> likesDao = dataHelper.getTimeLineMessageLikesDAO();
        RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> reactionsDao = dataHelper.getTimeLineMessageReactiesDAO();

        // The payload lists only the current likers, so stored likes for this message are wiped
        // first. Without that, users who removed a like would stay. When the flag is false, likes
        // are only added.
        if (overrideRelations) {
            DeleteBuilder<TimeLineMessagesLikes, Integer> deleteLikesBuilder = likesDao.deleteBuilder();
            deleteLikesBuilder.where().eq("message", messageId);
            deleteLikesBuilder.delete();
        }
        {
            Set<Integer> reactionsIds = new HashSet<>();
            if (item.has("likes")) {
                JSONArray likes = item.getJSONArray("likes");
                for (int i = 0; i < likes.length(); i++) {
                    TimeLineMessagesLikes like = new TimeLineMessagesLikes();
                    like.setMessage(messageId);
                    // Each element must be a numeric user id. getInt throws otherwise.
                    like.setUser(likes.getInt(i));
                    likesDao.createOrUpdate(like);

                }
            }

            if (item.has("reactions")) {
                JSONArray reactions = item.getJSONArray("reactions");
                for (int i = 0; i < reactions.length(); i++) {
                    JSONObject reactionItem = reactions.getJSONObject(i);
                    int id = reactionItem.optInt("id");
                    // Ids are collected for the prune step below.
                    reactionsIds.add(id);

                    TimeLineMessageReactionModel reactionModel = new TimeLineMessageReactionModel();
                    reactionModel.setId(id);
                    reactionModel.setMessage(reactionItem.optString("message"));
                    reactionModel.setUserId(reactionItem.optInt("userId"));
                    reactionModel.setParentMessageId(messageId);
                    // A postedAtUtc that does not parse throws ParseException. That stops the
                    // later reactions, the message store and the prune.
                    reactionModel.setPostedAt(DateUtils.getUTCFormJSON().parse(reactionItem.optString("postedAtUtc")));
                    TimeLineMessageReactionModel model = reactionsDao.queryForId(reactionModel.getId());
                    // The local flagged state of a stored reaction is kept. A new reaction starts
                    // unflagged.
                    reactionModel.setFlagged(model != null && model.isFlagged());

                    reactionsDao.createOrUpdate(reactionModel);
                }
            }

            // when the details carry an author, store the message itself through the timeline parser
            if (item.optInt("userId", -1) != -1) {
                // Inserts the item's JSON text into an envelope with one updated entry and no
                // deleted entries, the shape passed to fetchTimeLineMessages.
                String parseJson = String.format("{\"updated\": [%s], \"deleted\": []}", item);
                JSONObject result = new JSONObject(parseJson);
                GetTimeLineMessagesTask.fetchTimeLineMessages(result, dataHelper, false, eventId);
            }

            // Runs after all reactions are stored. Rows of this parent message whose id did not
            // appear are deleted: stored 5, 6 and 7 with a payload of 5 and 7 removes 6.
            if (overrideRelations) {
                DeleteBuilder<TimeLineMessageReactionModel, Integer> deleteReactionsBuilder = reactionsDao.deleteBuilder();
                deleteReactionsBuilder.where().notIn("_id", reactionsIds).and().eq("parent_message_id", messageId);
                deleteReactionsBuilder.delete();
            }

        }
    }


}
