/*
 * Replaces one user's stored unavailable time slots with the list the server returns.
 * doInBackground fetches a JSON object, takes its "meetings" array and passes it to
 * fetchInvitations. That method first deletes all of the user's existing rows, then inserts one
 * row per array element with parsed start and end times. Errors are logged and swallowed, and the
 * task returns null.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.relations.MeetingNotAvailable;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the user's unavailable meeting times from the server
 * @see BaseAsyncTask
 * 
 */
public class GetMeetingsNotAvailableTask extends BaseAsyncTask<Void> {
	private int userId;
	private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

	public GetMeetingsNotAvailableTask(Context context, int userId) {
		// Passes true for the flag that GetMyContentTask names showProgressDialog, where the other
		// meeting tasks pass false.
		super(context, true);
		this.userId = userId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String requestUrl;
		String response;
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type","application/json");
		httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try
		{
			requestUrl = ApiUrls.get(helper, ApiUrls.MEETINGS_TIME).replace("{id}", String.valueOf(userId));

			NetworkRequest request = new NetworkRequest(requestUrl, null,
					NetworkRequest.Method.GET, httpHeaders);
			response = Network.doRequest(request).readResponse();

			// Unlike the invitations endpoint, the response is an object and the array sits under
			// "meetings"; a missing key throws JSONException, which is caught below.
			JSONArray meetingsJSONArray = new JSONObject(response).getJSONArray("meetings");

			fetchInvitations(meetingsJSONArray);

		}  catch (Exception exception) {
			exception.printStackTrace();
		}
		finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return null;
	}

	private void fetchInvitations(JSONArray invitationsJSONArray) throws JSONException, ParseException, SQLException {

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try {
			RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingsNotAvailableDao = helper.getMeetingNotAvailableDao();

			DeleteBuilder<MeetingNotAvailable, Integer> deleteMeetingNotAvailableBuilder = meetingsNotAvailableDao.deleteBuilder();
			// Clearing the user's rows before inserting makes the result a full replacement, not a
			// merge. If parsing fails partway, the old rows are already gone and only the elements
			// before the failure remain.
			deleteMeetingNotAvailableBuilder.where().in("userId", userId);
			deleteMeetingNotAvailableBuilder.delete();

			for (int i = 0; i < invitationsJSONArray.length(); i++) {

				JSONObject meetingNotAvailableJSONObject = invitationsJSONArray.getJSONObject(i);

				MeetingNotAvailable meetingNotAvailable = new MeetingNotAvailable();
				// No id is set on the new row, so each element is written as its own entry tied
				// only to this user.
				meetingNotAvailable.setUserId(userId);
				// The keys here are "start-time" and "end-time", not the "from" and "till" used
				// for meetings; empty values leave the time unset.
				String startTime = meetingNotAvailableJSONObject.optString("start-time");
				if (!TextUtils.isEmpty(startTime))
					meetingNotAvailable.setStartTime(DateUtils.PROGRAMS.parse(startTime));

				String endTime = meetingNotAvailableJSONObject.optString("end-time");
				if (!TextUtils.isEmpty(endTime))
					meetingNotAvailable.setEndTime(DateUtils.PROGRAMS.parse(endTime));

				meetingsNotAvailableDao.createOrUpdate(meetingNotAvailable);
			}

		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
	}

}
