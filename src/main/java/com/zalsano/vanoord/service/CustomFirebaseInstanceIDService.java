/*
 * Keeps the server informed of this device's Firebase push token. When Firebase reports a new
 * token, the token is saved in the app's private shared preferences under "fcm regId". It is then
 * sent off the main thread by SendTask as a JSON POST. The request carries the token, platform, OS
 * release and, when known, the local user id. Picking the request language also sets
 * Global.currentLanguage as a side effect. The task's Boolean result is true only when the server
 * answers with a 2xx status.
 */
package com.zalsano.vanoord.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CustomFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * The token is read again from the FirebaseInstanceId singleton here, since the callback
     * itself has no argument.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        // A null or empty token is neither stored nor sent, so a refresh that yields no token
        // leaves the previously saved value in place.
        if (!TextUtils.isEmpty(refreshedToken)) {
            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString("fcm regId", refreshedToken).apply();
            // The network call runs in an AsyncTask because it cannot be made on the main thread;
            // the service itself is passed as the Context.
            new SendTask(this).execute(refreshedToken);
        }
    }

    /**
     * Nothing reads the Boolean result, so a failed registration is only logged and is not
     * retried.
     */
    private class SendTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        private SendTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The ORMLite helper is reference-counted by OpenHelperManager, and every get here is
            // matched by the release in the finally block.
            SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            boolean result = true;
            try {
                HashMap<String, String> headers = new HashMap<>(1);
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                headers.put("EO-Event-Code", Global.EO_EVENT_CODE);

                SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                // Language choice: a non-empty "app_language" preference wins, otherwise the
                // device locale is used. If neither is in Global.availableLanguages, the
                // "defaultLanguage" config value is used instead.
                String sharedPrefLang = sp.getString("app_language", "");
                String currentAppLang;
                if (TextUtils.isEmpty(sharedPrefLang)) {
                    currentAppLang = Locale.getDefault().getLanguage();
                } else {
                    currentAppLang = sharedPrefLang;
                }

                if (!Global.availableLanguages.contains(currentAppLang)) {
                    currentAppLang = ConfigUnits.getString(databaseHelper, "defaultLanguage");
                }
                Global.currentLanguage = currentAppLang;
                headers.put("Accept-Language", Network.getAcceptLanguageHeader(currentAppLang));

                String url = ApiUrls.get(databaseHelper, ApiUrls.NOTIFICATION_REGISTER);
                NetworkRequest devicesRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);

                JSONObject deviceData = new JSONObject();
                deviceData.put("registration-id", strings[0]);
                deviceData.put("platform-id", 1);
                deviceData.put("device-os", Build.VERSION.RELEASE);

                // A return of -1 means no local user id, and then "user-id" is left out of the
                // body.
                int selfId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
                if (selfId != -1) {
                    Log.i("TAG_HZ", String.valueOf(selfId));
                    deviceData.put("user-id", String.valueOf(selfId));
                }

                devicesRequest.setData(deviceData.toString());

                NetworkResponse devicesResponse = Network.doRequest(devicesRequest);
                Log.i("TAG_HZ", "DONE");

                // Integer division groups status codes by hundreds: 201 / 100 = 2 counts as
                // success, while 404 / 100 = 4 or 500 / 100 = 5 counts as failure.
                if (devicesResponse.getResponseCode() / 100 != 2) {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG_HZ", String.valueOf(e.getMessage()));
                result = false;
            } finally {
                if (databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return result;
        }
    }
}
