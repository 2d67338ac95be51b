/*
 * Changes a user's password with a PUT to the given URL, with {id} replaced by userID, and no
 * progress dialog. The JSON body holds the old and new passwords. The task yields a RequestResult
 * whose status is OK only for a 2xx answer and ERROR otherwise. A refused change also goes through
 * Network.handleAndShowError, and any exception is caught and reported as ERROR.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Task to change password through API
 */

public class ChangePasswordTask extends BaseAsyncTask<RequestResult> {
    /**
     * Filled on every run of doInBackground with the JSON, event code and language headers.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private String oldPassword;
    private String newPassword;
    private int userID;
    private String url;

    public ChangePasswordTask(Context context, String url, String oldPassword, String newPassword, int userID) {
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.userID = userID;
        this.url = url;
    }

    @Override
    protected RequestResult doInBackground(Void... voids) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        RequestResult result = new RequestResult();
        // A refused change reports ERROR after its error is shown through handleAndShowError.
        result.setStatus(RequestResult.Status.OK);

        try {
            JSONObject body = new JSONObject();
            body.put("oldPassword", oldPassword);
            body.put("newPassword", newPassword);

            NetworkRequest request = new NetworkRequest(url.replace(KEY_ID, String.valueOf(userID)), null, NetworkRequest.Method.PUT, httpHeaders);
            request.setData(body.toString());

            NetworkResponse response = Network.doRequest(request);
            int responseCode = response.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                result.setStatus(RequestResult.Status.OK);
            } else {
                result.setStatus(RequestResult.Status.ERROR);
                // If the error body is not JSON, the parse throws and the error is not shown, but
                // the catch still reports ERROR.
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setStatus(RequestResult.Status.ERROR);
        }
        return result;
    }
}
