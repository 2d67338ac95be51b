/*
 * Sends an invitation to the server and yields true only for a 2xx reply. The title, description,
 * time range, invited user ids and an optional location are posted as JSON to the author's
 * invitations URL. Non-2xx replies are parsed and shown as errors, and any exception is logged and
 * yields false. The helper fetched for the URL lookup is released in finally.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendInviteTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String title, description, from, till, authorId;
    /**
     * Each id becomes one element of the invitedIds array, in the same order.
     */
    private int[] invitedIds;
    private int locationId;

    public SendInviteTask(Context context, String title, String description, String from, String till, int[] ids, int locationId, String authorId) {
        super(context, true);
        this.title = title;
        this.description = description;
        this.from = from;
        this.till = till;
        this.invitedIds = ids;
        this.locationId = locationId;
        this.authorId = authorId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject jsonBody = new JSONObject();
            // TextUtils.isEmpty treats null and "" alike, so an empty title or description is left
            // out of the body rather than sent blank.
            if (!TextUtils.isEmpty(title)) {
                jsonBody.put("title", title);
            }
            if (!TextUtils.isEmpty(description)) {
                jsonBody.put("description", description);
            }
            // from and till are passed through as the given strings; no date formatting happens
            // here.
            jsonBody.put("from", from);
            jsonBody.put("till", till);

            JSONArray invitedIdsArray = new JSONArray();
            // For ids {3, 7} the body gets "invitedIds":[3,7], and an empty array sends [].
            for (int id : invitedIds) {
                invitedIdsArray.put(id);
            }
            jsonBody.put("invitedIds", invitedIdsArray);

            if (locationId != -1) // -1 means no location
            {
                jsonBody.put("location-id", locationId);
            }

            // authorId, already a string, fills the {id} placeholder of the invitations URL.
            String url = ApiUrls.get(databaseHelper, ApiUrls.INVITATIONS).replace("{id}", authorId);
            NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            networkRequest.setData(jsonBody.toString());
            NetworkResponse response = Network.doRequest(networkRequest);

            int responseCode = response.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            } else {
                JSONObject answer = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), answer);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // This is reached only after an exception, since both response branches return.
        return false;
    }
}
