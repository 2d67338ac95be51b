/*
 * Sends this device's push registration id to the server's notification-register endpoint as a
 * JSON POST, on a background thread. The id is read once from the app's private shared preferences
 * in the constructor, so a task created before the id is stored sends an empty value.
 * doInBackground opens the database helper to resolve the endpoint URL and the local networking
 * user id, then builds the headers and the body. It reports true only for a 2xx response and false
 * for any other status or any exception.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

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

public class RegisterUserNotifications extends BaseAsyncTask<Boolean> {

    private SharedPreferences preferences;
    private String regId;
    private Context context;

    public RegisterUserNotifications(Context context) {
        super(context);
        this.context = context;
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to an empty string when the key is absent, and that empty value is then sent as
        // registration-id.
        regId = preferences.getString("fcm regId", "");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The starting value never survives, because every path below overwrites it.
        boolean success = true;
        try {
            // The outer try catches a failure in getHelper itself; the inner finally releases the
            // helper only after it has been obtained.
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {

                // The capacity of 1 is only the initial size; the map grows to hold the four
                // headers.
                HashMap<String, String> httpHeaders = new HashMap<>(1);
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                String eventCode = Global.EO_EVENT_CODE;
                httpHeaders.put("EO-Event-Code", eventCode);
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                String url = ApiUrls.get(database, ApiUrls.NOTIFICATION_REGISTER);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                JSONObject object = new JSONObject();
                object.put("registration-id", regId);
                // The platform id is fixed at 1 for every request from this task.
                object.put("platform-id", 1);
                object.put("device-os", Build.VERSION.RELEASE);
                int selfNetworkingUserId = NetworkingUtils.ensureSelfUserExist(database);
                // -1 means there is no local networking user, and then user-id is left out of the
                // body.
                if (selfNetworkingUserId != -1) {
                    object.put("user-id", String.valueOf(selfNetworkingUserId));
                }
                String content = object.toString();
                request.setData(content);
                NetworkResponse response = Network.doRequest(request);
                // Integer division maps any status from 200 to 299 to 2: 204 / 100 = 2 counts as
                // success, while 301 / 100 = 3 counts as failure.
                if (response.getResponseCode() / 100 == 2) {
                    success = true;
                } else {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

}
