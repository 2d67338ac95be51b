/*
 * Signs the user in with a social network token. It posts the network type, the token and the
 * stored push device id. On a 2xx reply it writes the returned user id and code into the local
 * user row, then passes the returned user to DiffUpdateTask.fetchNetworkingUsers as a one-entry
 * diff. Any failure returns false, and onPostExecute then clears WebView cache, form data and all
 * cookies.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class NetworkingSocialLoginTask extends BaseAsyncTask<Boolean> {

    /**
     * Network type numbers, sent as the "type" field of the request body.
     */
    public static final int SOCIAL_LINKEDIN = 1;
    public static final int SOCIAL_TWITTER = 2;
    public static final int SOCIAL_FACEBOOK = 3;
    public static final int SOCIAL_GOOGLE = 4;

    private int type;
    private String token;

    public NetworkingSocialLoginTask(Context context, int type, String token) {
        super(context, true);
        this.type = type;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("EO-Event-Code", ConfigUnits.getString(dbHelper, "eventCode"));
            httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());

            String url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_SOCIAL_REGISTER);
            NetworkRequest request = new NetworkRequest(url,
                    null,
                    NetworkRequest.Method.POST,
                    httpHeaders
            );
            String deviceId = Settings.get().getString("fcm regId");
            // For type 3, token "t" and device id "d", the body is {"type": 3, "token": "t",
            // "deviceId": "d"}.
            String data = String.format("{\"type\": %d, \"token\": \"%s\", \"deviceId\": \"%s\"}", type, token, deviceId);
            request.setData(data);

            NetworkResponse response = Network.doRequest(request);
            // The body is parsed before the status check, so a non-JSON error body throws into the
            // catch and returns false without the error being shown.
            JSONObject dataJson = new JSONObject(response.readResponse());
            int responseCode = response.getResponseCode();
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Network.handleAndShowError(getContext(), dataJson);
                return false;
            }

            int userId = dataJson.optInt("id", -1);
            // Wraps the reply as {"updated": [{"fields": <reply>}], "deleted": []}, a one-entry
            // diff.
            data = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", dataJson);

            String code = dataJson.optString("code", null);
            // Both an id and a code are needed; a 2xx reply that lacks either returns false.
            if(userId != -1 && code != null) {
                // Row id 0 holds the local user; if that row is missing, the null model throws
                // into the catch.
                UserModel model = dbHelper.getUsersDAO().queryForId(0);
                model.setUserID(String.valueOf(userId));
                model.setUserCode(code);
                dbHelper.getUsersDAO().createOrUpdate(model);
                DiffUpdateTask.fetchNetworkingUsers(getContext(), dbHelper, new JSONObject(data), false);
                return true;
            }

        } catch (Exception e) {
        } finally {

            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread, where a WebView may be created. It clears the web cache and every
        // stored cookie, so a later attempt starts without them.
        if (!result) {
            WebView view = new WebView(getContext());
            view.getSettings().setJavaScriptEnabled(true);
            view.clearHistory();
            view.clearFormData();
            view.clearCache(true);
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
