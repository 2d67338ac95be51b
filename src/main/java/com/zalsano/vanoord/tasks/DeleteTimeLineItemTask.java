/*
 * Deletes one timeline item on the server with an HTTP DELETE. The message flag chooses between
 * the message URL and the reaction-delete URL. It returns true on a 2xx status. Otherwise it shows
 * the server's JSON error and returns false.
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

public class DeleteTimeLineItemTask extends BaseAsyncTask<Boolean> {
    private int itemId;
    private int userId;
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private boolean message = false;

    public DeleteTimeLineItemTask(Context context, int itemId, int userId, boolean message) {
        super(context, true);
        this.itemId = itemId;
        this.userId = userId;
        this.message = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        // userId is sent exactly as given, including -1. No user token header is added here.
        httpHeaders.put("User-Id", String.valueOf(userId));
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // message true targets TIMELINE_MESSAGE and false targets TIMELINE_REACTION_DELETE. In
            // both cases itemId fills {id}.
            String url = ApiUrls.get(helper, message ? ApiUrls.TIMELINE_MESSAGE : ApiUrls.TIMELINE_REACTION_DELETE);
            url = url.replace("{id}", String.valueOf(itemId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();
            // Any 2xx status is success. For example, 200 or 204 returns true, while 404 shows the
            // error.
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            else {
                String json = response.readResponse();
                // If the error body is not valid JSON, the constructor throws and the catch
                // returns false with nothing shown.
                Network.handleAndShowError(getContext(), new JSONObject(json));
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Released on every path, including after the early returns in the try.
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }
}
