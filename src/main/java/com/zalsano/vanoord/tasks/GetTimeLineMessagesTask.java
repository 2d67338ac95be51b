/*
 * Pulls timeline message changes from the server and mirrors them into the local database, for the
 * general timeline or for one event. doInBackground builds headers, resumes from a sync timestamp
 * kept in Settings under a key per event, sends a GET, and hands the JSON body to
 * fetchTimeLineMessages. That method applies deletions first, then upserts each updated message
 * with its image and tag relations. Local state, the flagged mark and optionally the cheer mark,
 * is carried over from the existing row.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTimeLineMessagesTask extends BaseAsyncTask<Boolean> {

    /**
     * When true, the task only reports whether the reply was 2xx. The body is not read, nothing is
     * stored and the sync timestamp stays put.
     */
    private boolean checkIsNewOnly;
    /**
     * 0 means the general timeline. Any other value is a local event id, which adds an
     * Account-Code header, a per-event settings key and the event link on each stored message.
     */
    private int eventId;

    public GetTimeLineMessagesTask(Context context, boolean refreshCookie, boolean checkIsNewOnly, int eventId) {
        super(context, refreshCookie);
        this.checkIsNewOnly = checkIsNewOnly;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {

            // A result of -1 leaves the User-Id header out.
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            if (userId != -1) {
                httpHeaders.put("User-Id", String.valueOf(userId));
            }

            if (eventId != 0) {
                // The event row must exist: queryForId gives null for a missing id, and getCode
                // then throws into the catch, so the task returns false.
                EventModel event = dbHelper.getEventsDAO().queryForId(eventId);
                String permalink = event.getCode();
                httpHeaders.put("Account-Code", permalink);
            }

            String url = ApiUrls.get(dbHelper, ApiUrls.TIMELINE_MESSAGES);

            // Each event keeps its own sync point: event code "ab" gives the key
            // "time_line_messages_timestampab", while the general timeline uses the bare name.
            String settingName = "time_line_messages_timestamp";
            if (eventId != 0) {
                EventModel event = dbHelper.getEventsDAO().queryForId(eventId);
                settingName += event.getCode();
            }
            String timestamp = Settings.get().getString(settingName);

            // With no stored timestamp, as on the first sync, the request carries no t parameter;
            // otherwise the saved value is sent as ?t=.
            if (!TextUtils.isEmpty(timestamp)) {
                url = String.format("%s?t=%s", url, timestamp);
            }
            NetworkRequest networkRequest = new NetworkRequest(url,
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders);

            NetworkResponse response = Network.doRequest(networkRequest);

            int responseCode = response.getResponseCode();

            if (checkIsNewOnly) {
                return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
            } else {
                String responseJSON = response.readResponse();
                // Success needs a 2xx code and a non-empty body. Anything else goes to the error
                // branch, where the body is parsed as a JSON error object; an empty or non-JSON
                // body throws there and ends in the catch.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE && !TextUtils.isEmpty(responseJSON)) {
                    String responseTimestamp = response.connection.getHeaderField("EO-Timestamp");
                    if (!TextUtils.isEmpty(responseTimestamp)) {
                        // The header is cut at the first dot, or at the first comma if there is no
                        // dot, so "12345.678" and "12345,678" both become "12345". A missing or
                        // empty header is stored unchanged.
                        int dotPosition = responseTimestamp.indexOf(".");
                        if (dotPosition != -1) {
                            responseTimestamp = responseTimestamp.substring(0, dotPosition);
                        } else {
                            int commaPosition = responseTimestamp.indexOf(",");
                            if (commaPosition != -1) {
                                responseTimestamp = responseTimestamp.substring(0, commaPosition);
                            }
                        }
                    }
                    JSONObject responseJSONObject = new JSONObject(responseJSON);

                    fetchTimeLineMessages(responseJSONObject, dbHelper, true, eventId);
                    // Saved only once the body is stored, so a failure asks again from the old
                    // sync point.
                    Settings.get().putString(settingName, responseTimestamp);

                    return true;
                } else {
                    JSONObject jsonObject = new JSONObject(responseJSON);
                    Network.handleAndShowError(getContext(), jsonObject);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Applies one diff object with "updated" and "deleted" arrays; either key missing throws
     * JSONException before anything is written. Deletions run before updates, so an id listed in
     * both ends up stored. An exception partway leaves the rows already written in place.
     */
    public static void fetchTimeLineMessages(JSONObject jsonObject, SQLiteDataHelper dataBaseHelper, boolean initIsLiked, int eventId) throws JSONException, SQLException, ParseException {
        JSONArray updatedModelsArray = jsonObject.getJSONArray("updated");

        JSONArray deletedModelsArray = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO = dataBaseHelper.getTimeLineMessagesDAO();
        RuntimeExceptionDao<ImageModel, Integer> imagesDAO = dataBaseHelper.getImageDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dataBaseHelper.getTagsRelationsDAO();

        // All deleted ids go in one DELETE with WHERE _id IN (...), then each id's tag relations
        // under action type 66 are removed one by one.
        if (deletedModelsArray.length() > 0) {
            Integer[] ids = new Integer[deletedModelsArray.length()];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = deletedModelsArray.getInt(i);
            }

            DeleteBuilder<TimeLineMessageModel, Integer> builder = timeLineMessagesDAO.deleteBuilder();
            Where<TimeLineMessageModel, Integer> where = builder.where();
            where.in("_id", ids);
            builder.delete();

            for (Integer id : ids) {
                DiffUpdateTask.deleteTagsRelations(66, id, tagsRelationsDAO);
            }
        }

        for (int i = 0; i < updatedModelsArray.length(); i++) {
            JSONObject currentJSONObject = updatedModelsArray.getJSONObject(i);

            TimeLineMessageModel model = new TimeLineMessageModel();

            // Missing fields fall back to defaults: id 0, imageId -1 meaning no image, and
            // actionType 0.
            int id = currentJSONObject.optInt("id");
            int imageId = currentJSONObject.optInt("imageId", -1);
            model.setId(id);
            model.setContentData(currentJSONObject.optString("entityId"));
            model.setContentActionType(currentJSONObject.optInt("actionType", 0));
            model.setUserId(currentJSONObject.optInt("userId"));
            model.setMessage(currentJSONObject.optString("message"));
            model.setImage(imageId);
            model.setEventId(eventId);
            model.setIsInEvent(eventId != 0);
            // "cheers" and "reactions" are read first. Only when a key is absent or holds -1 are
            // likesNumber and reactionsNumber read, with a default of 0. For example,
            // {"likesNumber": 4} gives 4 cheers.
            int cheersCount = currentJSONObject.optInt("cheers", -1);
            if (cheersCount == -1) {
                cheersCount = currentJSONObject.optInt("likesNumber");
            }
            model.setCheersCount(cheersCount);

            int likesCount = currentJSONObject.optInt("reactions", -1);
            if (likesCount == -1) {
                likesCount = currentJSONObject.optInt("reactionsNumber");
            }
            model.setReactions(likesCount);

            if (initIsLiked) {
                model.setCheers(currentJSONObject.optBoolean("youLikedIt", false));
            }
            // A missing postedAtUtc becomes an empty string, which cannot be parsed as a date and
            // throws ParseException, stopping the rest of the batch.
            String postedAt = currentJSONObject.optString("postedAtUtc");
            model.setPostedAt(DateUtils.getUTCFormJSON().parse(postedAt));
            // The image row is upserted from the same JSON. No image row is touched when imageId
            // is absent.
            if (imageId != -1) {
                ImageModel imageModel = new ImageModel();
                imageModel.setId(imageId);
                imageModel.setUrl(currentJSONObject.optString("imageUrl"));
                imagesDAO.createOrUpdate(imageModel);
            }
            // Tags are replaced, not merged: the old relations are deleted and the current "tags"
            // list is re-added, so a message sent without "tags" ends up with none.
            DiffUpdateTask.deleteTagsRelations(66, id, tagsRelationsDAO);
            fetchTagsRelations(66, id, currentJSONObject, tagsRelationsDAO);
            // Read before the new model is saved, so the old row still holds local state. Flagged
            // is always kept, and the cheer mark is kept only when initIsLiked is false; new
            // messages start unflagged.
            TimeLineMessageModel oldModel = timeLineMessagesDAO.queryForId(model.getId());
            model.setFlagged(oldModel != null && oldModel.isFlagged());
            if (!initIsLiked) {
                model.setCheers(oldModel != null && oldModel.isCheers());
            }
            timeLineMessagesDAO.createOrUpdate(model);
        }
    }

    /**
     * Adds one relation per tag id under the given action type and item id, each with order
     * Integer.MAX_VALUE. A missing "tags" key adds nothing, and a non-integer entry throws
     * JSONException.
     */
    public static void fetchTagsRelations(int actionType, int entityId, JSONObject currentJSONObject, RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO) throws JSONException {
        if (currentJSONObject.has("tags")) {
            JSONArray tagsArray = currentJSONObject.getJSONArray("tags");
            for (int j = 0; j < tagsArray.length(); j++) {
                TagsRelations tagsRelationsModel = new TagsRelations();
                tagsRelationsModel.setOrder(Integer.MAX_VALUE);
                tagsRelationsModel.setItemId(entityId);
                tagsRelationsModel.setTagId(tagsArray.getInt(j));
                tagsRelationsModel.setActionType(actionType);
                tagsRelationsDAO.createOrUpdate(tagsRelationsModel);
            }
        }
    }
}
