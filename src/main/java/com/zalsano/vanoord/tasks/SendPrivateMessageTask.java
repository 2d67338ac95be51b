/*
 * Sends a private chat message from the local user to one recipient and returns the outcome as a
 * RequestResult. The sender id, text and recipient id are POSTed to the chats endpoint. The sender
 * id comes from NetworkingUtils.ensureSelfUserExist, using the same helper that supplies the URL,
 * and the outer finally releases that helper. Only a 201 reply counts as success.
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

public class SendPrivateMessageTask extends BaseAsyncTask<RequestResult> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String text;
    private int recipientId;

    public SendPrivateMessageTask(Context context, String text, int recipientId) {
        super(context, true);
        this.text = text;
        this.recipientId = recipientId;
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
            // OK is the starting status and the later steps only lower it, so the 201 branch
            // leaves it untouched.
            result.setStatus(RequestResult.Status.OK);

            try {
                JSONObject jsonBody = new JSONObject();
                // The sender id is sent as a string, while recipientId goes in as a number.
                jsonBody.put("senderId", String.valueOf(NetworkingUtils.ensureSelfUserExist(databaseHelper)));
                jsonBody.put("text", text);
                jsonBody.put("recipientId", recipientId);

                NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(databaseHelper, ApiUrls.MB_CHATS), null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(jsonBody.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                // A non-201 reply reports NEED_AUTH for 401 and ERROR otherwise.
                if (response.getResponseCode() == 201) {
                } else {
                    if (response.getResponseCode() == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result.setStatus(RequestResult.Status.NEED_AUTH);
                    } else {
                        result.setStatus(RequestResult.Status.ERROR);
                    }

                    JSONObject answer = new JSONObject(response.readResponse());
                    // The error is shown only when the body has a non-null error_id; otherwise the
                    // status changes silently.
                    if (!answer.isNull("error_id")) {
                        Network.handleAndShowError(getContext(), answer);
                    }
                }
            } catch (Exception e) {
                // Network or JSON failures report ERROR, unless the reply already asked for
                // authentication.
                e.printStackTrace();
                if (result.getStatus() == RequestResult.Status.OK) result.setStatus(RequestResult.Status.ERROR);
            }
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        return result;
    }
}
