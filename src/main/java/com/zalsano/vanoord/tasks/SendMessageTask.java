/*
 * Posts a message-board message for the local user, optionally tagged and optionally as a reply,
 * and reports OK, NEED_AUTH or ERROR through a RequestResult. The author id comes from
 * NetworkingUtils.ensureSelfUserExist, using the same helper that supplies the URL, and the outer
 * finally releases that helper. Only a 201 reply counts as success; other replies are classified
 * and, when they carry an error id, shown.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageTask extends BaseAsyncTask<RequestResult> {
    /**
     * -1 marks a top-level message; any other value is sent as parentMessageId, making the message
     * a reply. The constructor always overwrites this initial value.
     */
    private int parentMessageId = -1;
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String text;
    private int[] tagsIds;

    public SendMessageTask(Context context, String text, int parentMessageId, int[] tagIds) {
        super(context, true);
        this.text = text;
        this.parentMessageId = parentMessageId;
        this.tagsIds = tagIds;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        // Only these three headers are sent; there is no Content-Type entry.
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult result;

        try {
            result = new RequestResult();
            // The status starts as OK and is only ever lowered, so a 201 reply needs no further
            // action.
            result.setStatus(RequestResult.Status.OK);

            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("author-id", String.valueOf(NetworkingUtils.ensureSelfUserExist(databaseHelper)));
                jsonBody.put("text", text);

                // Tags are added only when the array is non-empty: {4, 9} gives "tags":[4,9],
                // while an empty array leaves the key out.
                if (tagsIds.length != 0) {
                    JSONArray tagsIdsArray = new JSONArray();
                    for (int id : tagsIds) {
                        tagsIdsArray.put(id);
                    }
                    jsonBody.put("tags", tagsIdsArray);
                }

                if (parentMessageId != -1) {
                    jsonBody.put("parentMessageId", parentMessageId);
                }

                NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(databaseHelper, ApiUrls.MB_CREATE_MESSAGE), null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(jsonBody.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                // Any status other than 201, including other 2xx codes, goes to the error path:
                // NEED_AUTH for 401, else ERROR.
                if (response.getResponseCode() == 201) {
                } else {
                    if (response.getResponseCode() == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result.setStatus(RequestResult.Status.NEED_AUTH);
                    } else {
                        result.setStatus(RequestResult.Status.ERROR);
                    }

                    JSONObject answer = new JSONObject(response.readResponse());
                    // handleAndShowError runs only when the reply has a non-null error_id. An
                    // error body without one still changes the status but shows nothing.
                    if (!answer.isNull("error_id")) {
                        Network.handleAndShowError(getContext(), answer);
                    }
                }
            } catch (Exception e) {
                // An exception here reports ERROR, except that a parse failure after a 401 still
                // reports NEED_AUTH.
                e.printStackTrace();
                if (result.getStatus() == RequestResult.Status.OK) result.setStatus(RequestResult.Status.ERROR);
            }
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        return result;
    }
}
