/*
 * Fetches one user's meeting data and hands each recognised block to DiffUpdateTask for storage.
 * The response is a JSON array whose elements are dispatched by their "title" value. It returns
 * true when the whole request and dispatch succeed, and false on any exception.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get meetings from the server
 * @see BaseAsyncTask
 * 
 */
public class GetMeetingsTask extends BaseAsyncTask<Boolean> {
	private int userId;
	private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

	public GetMeetingsTask(Context context, int userId) {
		super(context, false);
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String requestUrl;
		String response;
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type","application/json");
		httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try {

			// Every run re-puts the same header keys into the field map, then fills the "{id}"
			// placeholder with the user id.
			requestUrl = ApiUrls.get(helper, ApiUrls.MEETINGS).replace("{id}",String.valueOf(userId));

			NetworkRequest request = new NetworkRequest(requestUrl, null,
					NetworkRequest.Method.GET,
					httpHeaders);
			response = Network.doRequest(request).readResponse();

			JSONArray programsJSONArray = new JSONArray(response);

			for (int i = 0; i < programsJSONArray.length(); i++) {
				JSONObject dataObject = programsJSONArray.getJSONObject(i);

				// A missing title defaults to "", and unknown titles match neither branch, so
				// those elements are skipped silently.
				String type = dataObject.optString("title", "");

				// Both checks run for each element, but since a title equals at most one value,
				// each element goes to at most one handler.
				if ("privateMeetings".equals(type))
					DiffUpdateTask.fetchPrograms(dataObject, getContext(), helper, true);

				if ("logos".equals(type))
					DiffUpdateTask.fetchLogos(dataObject, helper);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// The finally block still releases the helper before this false reaches the caller.
			return false;
		}
		finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return true;
	}

}
