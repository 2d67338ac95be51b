/*
 * Fetches the ids of the users in one event, chosen by its account code, and returns them as a
 * set, or null when anything fails. The database helper is opened only to look up the request URL
 * and is released in finally.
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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersInEventTask extends BaseAsyncTask<HashSet<Integer>> {


    private String eventCode;

    public GetUsersInEventTask(Context context,String eventCode, boolean refreshCookie) {
        super(context, refreshCookie);
        this.eventCode = eventCode;
    }

    @Override
    protected HashSet<Integer> doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Account-Code", eventCode);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            String url = ApiUrls.get(dbHelper, ApiUrls.USERS_IN_EVENT);

            NetworkRequest networkRequest = new NetworkRequest(url,
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders);

            // Success is judged by the body alone: the status code is not read, and any reply
            // whose body holds a "users" array of integers is accepted.
            NetworkResponse response = Network.doRequest(networkRequest);


            String responseJSON = response.readResponse();
            JSONObject jsonObject = new JSONObject(responseJSON);

            JSONArray jsonArray = jsonObject.getJSONArray("users");
            HashSet<Integer> result = new HashSet<>();

            // Duplicate ids collapse into one entry, and an empty array yields an empty set rather
            // than null.
            for(int i =0; i < jsonArray.length();i++){
                int id = jsonArray.getInt(i);
                result.add( id );
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Reached only after an exception, such as a body without a "users" array.
        return null;
    }
}
