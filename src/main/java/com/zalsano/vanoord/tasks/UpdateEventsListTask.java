/*
 * Runs in the background to send the server the code of every locally stored event whose
 * isDownload flag is set, and reports whether that POST got a 2xx answer. It opens the ORMLite
 * helper, makes sure a self user exists so the User-Id header can be filled, builds a JSON body
 * holding an accountCodes array, posts it, and releases the helper in finally.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.Where;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEventsListTask extends BaseAsyncTask<Boolean> {

    public UpdateEventsListTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "json");
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
        boolean success = false;
        SQLiteDataHelper db = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(db);

            // A non-positive id means there is no usable self user, so no request is sent and the
            // task returns false.
            if (userId > 0) {
                headers.put("User-Id", String.valueOf(userId));

                JSONObject jsonObject = new JSONObject();
                JSONArray codeArray = new JSONArray();
                Where<EventModel, Integer> eventsWhere = db.getEventsDAO().queryBuilder().where();
                List<EventModel> events = eventsWhere
                		.in("isDownload", true)
                		.query();

	        	String code;
	            // With no flagged events, accountCodes becomes an empty string rather than an
	            // empty array, so the body sent is {"accountCodes":""}.
	            if(events.size() > 0){
	            	for(int i = 0; i < events.size(); i++){
	            		code = events.get(i).getCode();
	            		codeArray.put(code);
	            	}
	            	jsonObject.put("accountCodes", codeArray);
	            }else{
	            	jsonObject.put("accountCodes", "");
	            }

            	String url = ApiUrls.get(db, ApiUrls.UPDATE_EVENTS_LIST);
            	NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);
                networkRequest.setData(jsonObject.toString());

                NetworkResponse networkResponse = Network.doRequest(networkRequest);
                int status = networkResponse.getResponseCode();
                // Only a 2xx status counts as success; any other status, or any exception thrown
                // above, leaves success false.
                if (status >= 200 && status < 300) {
                	success = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The helper is released only when one was obtained, which keeps each getHelper call
            // paired with one releaseHelper.
            if (db != null){
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }
}
