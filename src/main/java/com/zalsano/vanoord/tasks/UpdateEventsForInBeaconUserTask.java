/*
 * Sends the codes of all downloaded events to an external customer API for the current user. It
 * first looks up the customer by the user token with a GET and takes the id of the first entry in
 * the reply's data array. It then PUTs an EventCode field to that customer's URL. Both calls reuse
 * one header map carrying a bearer token read from stored configuration. Success is any 2xx reply
 * to the PUT, and any exception along the way gives false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateEventsForInBeaconUserTask extends BaseAsyncTask<Boolean> {
    /**
     * %s receives the user token as the name query value. String.format inserts it as-is, without
     * URL encoding.
     */
    public final static String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?name=%s";
    /**
     * %s receives the customer id taken from the lookup reply.
     */
    public final static String IN_BEACON_UPDATE_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer/%s";

    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();


    public UpdateEventsForInBeaconUserTask(Context context) {
        super(context, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The token is read from stored configuration. Because the same header map is passed
            // to both requests, the lookup and the update carry the same Authorization header.
            String inBeaconAuthToken = ConfigUnits.getString(databaseHelper, "inBeaconAuthorizationToken");
            httpHeaders.put("Authorization", String.format("Bearer %s", inBeaconAuthToken));

            String inBeaconGetCustomerInfoUrl = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
            NetworkRequest request = new NetworkRequest(inBeaconGetCustomerInfoUrl, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            // The body is parsed whatever the GET's status code is. A body that is not JSON throws
            // and the task returns false.
            String customerInfo = response.readResponse();

            JSONObject inBeaconCustomers = new JSONObject(customerInfo);
            // If data is missing or empty, or its first item has no id, org.json throws and the
            // task returns false. When several customers match, only the first is used.
            String customerId = inBeaconCustomers.getJSONArray("data").getJSONObject(0).getString("id");

            String inBeaconUpdateCustomersUrl = String.format(IN_BEACON_UPDATE_CUSTOMERS_URL, customerId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("EventCode", databaseHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext()));
            request = new NetworkRequest(inBeaconUpdateCustomersUrl, null, NetworkRequest.Method.PUT, httpHeaders);
            request.setData(jsonObject.toString());
            response = Network.doRequest(request);

            int code = response.getResponseCode();
            // Any code outside 200 to 299 returns false; a 2xx code returns true.
            if (code < 200 || code >= 300) return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        return false;
    }

}
