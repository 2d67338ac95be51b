/*
 * Registers or unregisters this device's push id for the notifications of one event account. Both
 * modes send the same JSON body holding the device id to the notification URL plus "/account": SET
 * sends a POST and DELETE sends a DELETE. The task returns true for any 2xx reply. Any exception,
 * including one while opening the helper, gives false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.util.Log;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterEventNotifications extends BaseAsyncTask<Boolean> {


    public enum Mode {
        SET,
        DELETE;
    }

    private Mode mode;
    /**
     * Sent as the Account-Code header to choose the event account.
     */
    private String eventCode;

    public RegisterEventNotifications(Context context, Mode mode, String code) {
        super(context);
        this.mode = mode;
        this.eventCode = code;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper;
        try {
            // Opened inside the outer try, so a failure here is caught too; the inner finally
            // releases the helper once the request is done.
            dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                httpHeaders.put("Deny-Cache", "true");
                httpHeaders.put("Account-Code", eventCode);
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                // A base URL "x" becomes "x/account".
                String url = String.format("%s/account", ApiUrls.get(dbHelper, ApiUrls.NOTIFICATION_REGISTER));
                String deviceId = Settings.get().getString("fcm regId");
                NetworkRequest networkRequest ;
                // SET posts the device id; the other mode sends a DELETE carrying the same body.
                if (mode == Mode.SET) {
                    networkRequest = new NetworkRequest(url,
                            null,
                            NetworkRequest.Method.POST,
                            httpHeaders
                    );
                    JSONObject postData = new JSONObject();
                    postData.put("deviceId", deviceId);
                    networkRequest.setData(postData.toString());
                }else {
                    networkRequest = new NetworkRequest(url,
                            null,
                            NetworkRequest.Method.DELETE ,
                            httpHeaders
                    );
                    JSONObject postData = new JSONObject();
                    postData.put("deviceId", deviceId);
                    networkRequest.setData(postData.toString());
                }
                NetworkResponse response = Network.doRequest(networkRequest);
                Log.i("PUSH", String.format("responseCode: %d, deviceId: %s, eventCode: %s", response.getResponseCode(), deviceId, eventCode));
                // Integer division keeps the hundreds digit: 200 and 204 give 2 and so true, while
                // 304 gives 3 and so false.
                return  response.getResponseCode() / 100 == 2;
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
