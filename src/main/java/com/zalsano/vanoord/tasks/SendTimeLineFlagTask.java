/*
 * Flags or unflags either a timeline message or a reaction on the server, choosing the endpoint by
 * the message flag. The user id is not passed in but resolved from the database before the
 * request, then sent with the set flag as JSON. Two nested try blocks split the work. The outer
 * one only makes sure the helper is released. The inner one catches failures of building and
 * sending the request.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendTimeLineFlagTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private int messageId;
    /**
     * Filled in doInBackground from the database, not by the constructor.
     */
    private int currentUserId;
    private boolean set;
    private boolean message;

    public SendTimeLineFlagTask(Context context, int messageId, boolean set, boolean message) {
        super(context, true);
        this.messageId = messageId;
        this.set = set;
        this.message = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // This call sits outside the inner try. An exception here skips the inner catch and
            // leaves doInBackground after the finally block has released the helper.
            currentUserId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", currentUserId);
                jsonObject.put("set", set);
                // A true message flag targets the messages endpoint and false targets the reaction
                // endpoint. In both cases the same messageId fills {id}.
                String url = ApiUrls.get(databaseHelper, message ? ApiUrls.TIMELINE_FLAG_MESSAGES : ApiUrls.TIMELINE_FLAG_REACTION)
                        .replace("{id}", String.valueOf(messageId));
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(jsonObject.toString());
                NetworkResponse response = Network.doRequest(request);

                int code = response.getResponseCode();
                // Same rule as elsewhere: 2xx returns true, and any other code is parsed as a JSON
                // error body and shown.
                if (code >= 200 && code < 300) return true;
                JSONObject object = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached after a non-2xx reply or a caught exception inside the inner try.
        return false;
    }
}
