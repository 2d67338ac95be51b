/*
 * Replaces the local near-by table with entries derived from the current user's customer tags on a
 * remote service. doInBackground reads a bearer token from stored config and fills the user token
 * into the customer URL. It then sends a GET and hands the "data" array to fetchTags. fetchTags
 * deletes every near-by row first, then looks up each tag id with a prepared query and saves one
 * visible NearByModel per row found. Exceptions in either method are printed and swallowed, and
 * the task always returns null.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.relations.NearByModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the current user's customer tags from inBeacon and stores the
 * matching actions as near by entries.
 */
public class GetInBeaconTagsTask extends BaseAsyncTask<Void> {

    /**
     * The single %s is filled with NetworkingUtils.getUserToken() in doInBackground.
     */
    public static final String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?include=customertags&name=%s";

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * Built in the constructor as "AN" followed by the device's ANDROID_ID setting.
     */
    private String androidId;

    public GetInBeaconTagsTask(Context c, boolean showProgress) {
        super(c, showProgress);
        androidId = "AN" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");

        // Each getHelper call is paired with releaseHelper in a finally block, here and in
        // fetchTags.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            String bearerToken = ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken");
            httpHeaders.put("Authorization", String.format("Bearer %s", bearerToken));

            String url = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());

            final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            final NetworkResponse response = Network.doRequest(request);

            // The body must be a JSON object with a "data" array. Anything else throws, the
            // exception is caught below, and the near-by table is left untouched.
            JSONObject responseJson = new JSONObject(response.readResponse());
            JSONArray jCustomersArray = responseJson.getJSONArray("data");
            fetchTags(jCustomersArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return null;
    }

    /**
     * The table is cleared before any tag is read. An empty array, or customers without
     * "customertags", therefore leaves it empty.
     */
    private void fetchTags(JSONArray jCustomersArray) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            dbHelper.getNearByDAO().deleteBuilder().delete();

            for (int i = 0; i < jCustomersArray.length(); i++) {
                JSONObject customerItem = jCustomersArray.getJSONObject(i);
                if (customerItem.has("customertags")) {
                    JSONArray jTagsArray = customerItem.getJSONArray("customertags");
                    for (int j = 0; j < jTagsArray.length(); j++) {
                        // Both numeric and string tags parse this way, so 42 and "42" each give
                        // 42. A non-numeric tag throws, which stops the loop after the delete.
                        int tagId = Integer.valueOf(String.valueOf(jTagsArray.get(j)));
                        Cursor cursor = null;
                        String[] dbColumns = new String[]{"actionType", "itemId"};
                        try {
                            // Every row the query returns becomes a NearByModel with actionId set
                            // to the tag id and itemId and actionType taken from the row's
                            // columns.
                            cursor = dbHelper.getPreparedQueries().getActionNearBy(tagId, dbColumns);
                            if (cursor.moveToFirst()) {
                                do {
                                    NearByModel nearByModel = new NearByModel();
                                    nearByModel.setActionId(tagId);
                                    nearByModel.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
                                    nearByModel.setActionType(cursor.getInt(cursor.getColumnIndex("actionType")));
                                    nearByModel.setVisible(true);
                                    dbHelper.getNearByDAO().createOrUpdate(nearByModel);
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            // The cursor is closed after each tag, including when saving a row
                            // throws.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            }

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
