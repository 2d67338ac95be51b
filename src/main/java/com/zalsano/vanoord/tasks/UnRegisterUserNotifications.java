/*
 * Unregisters this device's stored push registration id from server notifications, either for one
 * user or in common mode. The constructor fixes the mode. doInBackground then posts the
 * registration id, an optional user id and the commonUnsubscribe flag as JSON. A 400 reply and any
 * 2xx reply both count as success; other codes and exceptions give false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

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

public class UnRegisterUserNotifications extends BaseAsyncTask<Boolean> {

    private int userId;
    private boolean commonUnSubscribe;
    private boolean registerNewDevice;

    /**
     *
     * @param context - context
     * @param userId - user id to unsubscribe
     * @param common - set it to true for a common unsubscribe; always common when userId is -1
     * @param registerNewDevice - whether a new device is going to be registered
     */
    public UnRegisterUserNotifications(Context context, int userId, boolean common, boolean registerNewDevice) {
        super(context);
        this.userId = userId;
        this.commonUnSubscribe = userId == -1 || common;
        this.registerNewDevice = registerNewDevice;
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
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
            headers.put("Accept", "json");
            headers.put("Content-Type", "application/json");

            // The registration id is read from settings under the key "fcm regId". If that value
            // is null, JSONObject.put removes the key instead of storing it.
            String fcmRegId = Settings.get().getString("fcm regId");
            NetworkRequest request =  new NetworkRequest(ApiUrls.get(databaseHelper, ApiUrls.NOTIFICATION_UNREGISTER),null, NetworkRequest.Method.POST, headers);
            JSONObject object = new JSONObject();
            object.put("registration-id", fcmRegId);
            // -1 means no specific user, so the userId key is omitted. The request then relies on
            // commonUnsubscribe, which the constructor has set to true in this case.
            if (userId != -1) object.put("userId", userId);
            object.put("commonUnsubscribe", commonUnSubscribe);
            request.setData(object.toString());
            NetworkResponse response = Network.doRequest(request);
            // A 400 reply is treated as success, the same as 2xx.
            if(response.getResponseCode() == 400){
                return true;
            }
            // Integer division maps every code from 200 to 299 to 2. For example, 204 / 100 == 2
            // passes, while 301 / 100 == 3 fails.
            return response.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        return false;
    }
}
