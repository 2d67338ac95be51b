/*
 * Submits the category ratings saved locally for one item and action type, plus a free-text
 * evaluation, to the schedule ratings endpoint. Each rating value is read from the database
 * through getPreparedQueries. After a 2xx reply, every rating is written back with the same value
 * and a true flag. The user is identified by id in the body or, when ensureSelfUserExist returns
 * -1, by the User-Token header.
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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRatingsTask extends BaseAsyncTask<RequestResult> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * These are the category ids to send, each paired with its saved value. HashSet iteration
     * order is unspecified, so the order of the ratings array is unspecified too.
     */
    private HashSet<Integer> ratingsIds;
    private int itemId;
    private int actionType;
    private String message;

    public SendRatingsTask(Context context, int itemId, int actionType, String message, HashSet<Integer> ratingsIds) {
        super(context, true);
        this.ratingsIds = ratingsIds;
        this.itemId = itemId;
        this.actionType = actionType;
        this.message = message;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult requestResult;

        try {
            // This call sits outside the inner try. If it throws, only the finally runs, and the
            // exception reaches the caller instead of producing an ERROR result.
            int userId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
            requestResult = new RequestResult();
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("id", itemId);

                JSONArray rates = new JSONArray();
                // For ids {2, 5} with saved values 4 and 3, ratings becomes
                // [{"rate":4,"categoryId":2},{"rate":3,"categoryId":5}] in set order; an empty set
                // sends [].
                for (int ratingId : ratingsIds) {
                    JSONObject ratingObj = new JSONObject();
                    ratingObj.put("rate", databaseHelper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType));
                    ratingObj.put("categoryId", ratingId);
                    rates.put(ratingObj);
                }
                jsonBody.put("ratings", rates);

                jsonBody.put("evaluation", message);
                // A userId of -1 is left out of the body, and the User-Token header below
                // identifies the caller instead.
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

                String url = ApiUrls.get(databaseHelper, ApiUrls.SCHEDULE_RATINGS);
                NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(jsonBody.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                int responseCode = response.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    for (int ratingId : ratingsIds) {
                        // Each rating is read again and saved with its existing value, passing
                        // true and the message. A save that throws skips the OK below, and the
                        // result stays ERROR.
                        databaseHelper.getPreparedQueries().saveRating(ratingId, itemId, actionType, databaseHelper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType), true, message);
                    }
                    requestResult.setStatus(RequestResult.Status.OK);
                } else {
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
