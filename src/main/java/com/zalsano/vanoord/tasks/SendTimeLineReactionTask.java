/*
 * Posts a reaction to a timeline message and merges the server's returned reaction into local
 * storage. An optional Reaction-Id header names an existing reaction, the parent message id fills
 * the URL, and the body holds the user id and text. On a 2xx reply the body is wrapped as a
 * one-item reactions list and passed to GetTimeLineMessageDetailsTask.fetchTimeLineMessagesDetails
 * with the parent id and event id before returning true. Any other reply is parsed and shown as an
 * error.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendTimeLineReactionTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    /**
     * -1 means there is no existing reaction id, so no Reaction-Id header is sent.
     */
    private int reactionId;
    private String message;
    private int userId;
    private int parentMessageId;
    private int eventId;

    public SendTimeLineReactionTask(Context context, int reactionId, String message, int userId, int parentMessageId, int eventId) {
        super(context, true);
        this.reactionId = reactionId;
        this.message = message;
        this.userId = userId;
        this.eventId = eventId;
        this.parentMessageId = parentMessageId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        if (reactionId != -1) {
            httpHeaders.put("Reaction-Id", String.valueOf(reactionId));
        }

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("message", message);
            String url = ApiUrls.get(databaseHelper, ApiUrls.TIMELINE_REACTION);
            // {id} in this URL is the parent message, not the reaction. The reaction id travels
            // only in the header.
            url = url.replace("{id}", String.valueOf(parentMessageId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            request.setData(jsonObject.toString());
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            if (code >= 200 && code < 300) {
                // Wrapping puts the single reaction object into the list form the details parser
                // reads. For example, {"id":3} becomes {"reactions": [{"id":3}]}. The body is a
                // format argument, so % signs in it are not interpreted.
                String result = String.format("{\"reactions\": [%s]}", response.readResponse());
                GetTimeLineMessageDetailsTask.fetchTimeLineMessagesDetails(new JSONObject(result), databaseHelper, parentMessageId, false, eventId);
                return true;
            }
            // Non-2xx bodies are parsed as JSON errors and shown. A body that is not JSON throws
            // and the task returns false.
            JSONObject object = new JSONObject(response.readResponse());
            Network.handleAndShowError(getContext(), object);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached after a non-2xx reply or a caught exception.
        return false;
    }
}
