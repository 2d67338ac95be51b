/*
 * Sends one cheer toggle for a timeline message to the server and reports whether the server
 * accepted it. The background step builds the headers and opens the shared database helper only to
 * resolve the endpoint URL. It then posts the user id and set flag as JSON. A finally block
 * releases the helper on every path, including exceptions.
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

public class SendTimeLineCheersTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private int messageId;
    private int userId;
    private boolean set;

    public SendTimeLineCheersTask(Context context, int messageId, int userId, boolean set) {
        super(context, true);
        this.messageId = messageId;
        this.userId = userId;
        this.set = set;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // Each getHelper call must be paired with one releaseHelper; the finally block below does
        // that even when the request throws.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("set", set);
            String url = ApiUrls.get(databaseHelper, ApiUrls.TIMELINE_LIKE);
            // Every {id} in the endpoint template is replaced by the message id, so message 42
            // yields a URL containing 42 at that spot.
            url = url.replace("{id}", String.valueOf(messageId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            request.setData(jsonObject.toString());
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            // Any 2xx code counts as success. Other codes fall through and the body is parsed as a
            // JSON error and shown. If that body is not JSON, the JSONException is caught below
            // and the task returns false.
            if (code >= 200 && code < 300) return true;
            JSONObject object = new JSONObject(response.readResponse());
            Network.handleAndShowError(getContext(), object);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached after a non-2xx reply or any caught exception.
        return false;
    }
}
