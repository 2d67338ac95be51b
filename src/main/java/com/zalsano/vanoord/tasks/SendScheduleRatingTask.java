/*
 * Sends a single rating and evaluation for one item to the schedule rate endpoint and returns OK
 * or ERROR in a RequestResult. The local user is resolved first: a known id goes in the body, and
 * otherwise the User-Token header identifies the caller. Server errors are parsed and shown,
 * exceptions are logged, and the ORMLite helper is released in every path.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendScheduleRatingTask extends BaseAsyncTask<RequestResult> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int rating, id;
    private String message;

    public SendScheduleRatingTask(Context context, int rating, int id, String message) {
        super(context, true);

        this.rating = rating;
        this.id = id;
        this.message = message;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult requestResult;

        try {
            // This is called before the inner try, so an exception here skips the result and
            // propagates to the caller once the finally has released the helper.
            int userId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
            requestResult = new RequestResult();
            // ERROR is the default, and it is raised to OK only for a 2xx reply.
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("id", id);
                jsonBody.put("rate", rating);
                jsonBody.put("evaluation", message);

                // For userId 12 the body holds "userId":"12" as a string; -1 omits the key.
                if (userId != -1) {
                    jsonBody.put("userId", String.valueOf(userId));
                }

                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                if (userId == -1) {
                    httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
                }
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                String url = ApiUrls.get(databaseHelper, ApiUrls.SCHEDULE_RATE);
                NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(jsonBody.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                int responseCode = response.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    requestResult.setStatus(RequestResult.Status.OK);
                } else {
                    // A body that is not JSON throws into the catch, leaving the status at ERROR
                    // with no message shown.
                    JSONObject answer = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), answer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return requestResult;
    }
}
