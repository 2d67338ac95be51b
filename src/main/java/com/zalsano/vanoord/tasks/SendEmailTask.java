/*
 * Posts a contact message (sender name, email, text and recipient) as JSON to the send-email
 * endpoint and wraps the outcome in a RequestResult. The headers are set first, the ORMLite helper
 * supplies the URL, and the helper is released in the finally block.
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
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Queues an email on the server; the result is OK only when the server accepted it.
 */
public class SendEmailTask extends BaseAsyncTask<RequestResult> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String name, email, message, recipient;

    public SendEmailTask(Context context, String name, String email, String message, String recipient) {
        super(context, true);

        this.name = name;
        this.email = email;
        this.message = message;
        this.recipient = recipient;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // The helper is used only to look up the endpoint URL, and the outer finally releases it.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        // The status starts as ERROR and becomes OK only on a 2xx reply.
        RequestResult result;

        try {
            result = new RequestResult();
            result.setStatus(RequestResult.Status.ERROR);

            // The inner catch swallows every failure from building the body, sending or parsing,
            // so the method still returns the result, left at ERROR.
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("name", name);
                jsonBody.put("email", email);
                jsonBody.put("message", message);
                jsonBody.put("recipient", recipient);

                String url = ApiUrls.get(databaseHelper, ApiUrls.SEND_EMAIL);
                NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(jsonBody.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                int responseCode = response.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    result.setStatus(RequestResult.Status.OK);
                } else {
                    // A non-2xx body is expected to be a JSON error object, which
                    // handleAndShowError shows to the user. A body that is not JSON ends in the
                    // inner catch instead.
                    JSONObject answer = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), answer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        return result;
    }
}
