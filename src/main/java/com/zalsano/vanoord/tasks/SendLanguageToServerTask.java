/*
 * Registers the device's push registration id with the server's device localization endpoint and
 * returns true for a 2xx reply. The body carries only the registration id; the language reaches
 * the server through the Accept-Language header built from Global.currentLanguage. Failures are
 * only logged or returned as false: nothing is shown and nothing is retried.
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

public class SendLanguageToServerTask extends BaseAsyncTask<Boolean>
{
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String language;
    private String deviceId;

    public SendLanguageToServerTask(Context context, String language)
    {
        super(context);
        this.language = language;

        // The id is read from the shared preferences named after the package, under the key "fcm
        // regId". When none is stored, the empty default is sent as is.
        this.deviceId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            .getString("fcm regId", "");
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        this.httpHeaders.put("Accept", "json");
        this.httpHeaders.put("Content-Type", "application/json");
        this.httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        this.httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("registrationId", this.deviceId);

            String url = ApiUrls.get(databaseHelper, ApiUrls.DEVICE_LOCALIZATION);
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, this.httpHeaders);
            request.setData(jsonBody.toString());
            NetworkResponse response = Network.doRequest(request);
            int responseCode = response.getResponseCode();

            // Only the status code matters here: the reply body is never read, and a non-2xx code
            // shows no message.
            if (responseCode >= 200 && responseCode < 300)
            {
                return true;
            }
            else
            {
                return false;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
    }
}
