/*
 * Downloads the invitations for one user and mirrors them into the local invitation and meeting
 * tables. doInBackground builds the request URL from the stored API template, fetches a JSON array
 * and hands it to fetchInvitations. fetchInvitations upserts each invitation and its embedded
 * meeting, then deletes local invitations the server no longer returned. Every failure is caught
 * and logged, and the task returns null either way, so callers cannot tell a failed sync from a
 * successful one.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.relations.MeetingModel;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get invitations from the server
 * @see BaseAsyncTask
 * 
 */
public class GetInvitationsTask extends BaseAsyncTask<Void> {
	private int userId;
	/**
	 * Reused across runs; put overwrites the same three keys, so repeated executions do not grow
	 * the map.
	 */
	private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

	public GetInvitationsTask(Context context, int userId) {
		super(context, false);
		this.userId = userId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String requestUrl;
		String response;
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type","application/json");
		httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

		// OpenHelperManager counts references, so every getHelper here and in fetchInvitations is
		// paired with a releaseHelper in a finally block.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try
		{

			// The stored template's "{id}" placeholder becomes the user id, for example userId 42
			// turns ".../{id}/..." into ".../42/...".
			requestUrl = ApiUrls.get(helper, ApiUrls.INVITATIONS).replace("{id}", String.valueOf(userId));

			NetworkRequest request = new NetworkRequest(requestUrl, null,
					NetworkRequest.Method.GET, httpHeaders);
			response = Network.doRequest(request).readResponse();

			JSONArray meetingsJSONArray = new JSONArray(response);

			fetchInvitations(meetingsJSONArray);

		}  catch (Exception exception) {
			// Network, JSON, parse and database errors all end here; any rows written before the
			// failure stay in the database and the stale-row delete does not run.
			exception.printStackTrace();
		}
		finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return null;
	}

	/**
	 * Runs one upsert per array element, keeps the ids it has seen, and uses them in a final
	 * delete so the table matches the response.
	 */
	private void fetchInvitations(JSONArray invitationsJSONArray) throws JSONException, ParseException, SQLException {

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try {
			RuntimeExceptionDao<InvitationModel, Integer> invitationsDAO = helper.getInvitationsDao();
			RuntimeExceptionDao<MeetingModel, Integer> meetingsDAO = helper.getMeetingsDao();

			// Collects every id in the response; the delete at the end keeps only these rows.
			Set<Integer> invitationIds = new HashSet<>();

			for (int i = 0; i < invitationsJSONArray.length(); i++) {
				JSONObject invitationJSONObject = invitationsJSONArray.getJSONObject(i);

				InvitationModel invitationModel = new InvitationModel();
				// A missing "id" gives 0 from optInt, so such elements are all stored under id 0
				// and overwrite each other.
				int invitationId = invitationJSONObject.optInt("id");
				invitationModel.setId(invitationId);
				invitationIds.add(invitationId);
				invitationModel.setAuthorId(invitationJSONObject.optInt("authorId"));
				invitationModel.setMeetingId(invitationJSONObject.optInt("meetingId"));

				// Values outside 0 to 2 match no case and leave the state at the model default,
				// while a missing "state" reads as 0 and becomes UNKNOWN.
				switch (invitationJSONObject.optInt("state")) {
					case 0:
						invitationModel.setState(InvitationModel.State.UNKNOWN);
						break;
					case 1:
						invitationModel.setState(InvitationModel.State.ACCEPTED);
						break;
					case 2:
						invitationModel.setState(InvitationModel.State.DECLINED);
						break;
				}

				try {
					// Keeps the local isNew flag for invitations already stored, so a resync does
					// not mark seen invitations as new again; unseen ids start as new. If the
					// query fails, the flag keeps the model default.
					List<InvitationModel> invitations = invitationsDAO.queryBuilder().where().eq("_id", invitationId).query();
					if (invitations.isEmpty())
						invitationModel.setIsNew(true);
					else
						invitationModel.setIsNew(invitations.get(0).isNew());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(invitationJSONObject.has("meeting")) {
					JSONObject meetingJSONObject = invitationJSONObject.optJSONObject("meeting");

					MeetingModel meetingModel = new MeetingModel();

					// The meeting row is keyed by the embedded object's own "meetingId", not by
					// the invitation's "meetingId" field read above.
					meetingModel.setId(meetingJSONObject.optInt("meetingId"));
					meetingModel.setLocationID(meetingJSONObject.optInt("location-id"));
					meetingModel.setTitle(meetingJSONObject.optString("title"));

					// The invitation's description comes from the nested meeting, so invitations
					// without a "meeting" object get no description.
					invitationModel.setDescription(meetingJSONObject.optString("description"));

					String startTime = meetingJSONObject.optString("from");
					// Empty or missing times are skipped, but a non-empty value that
					// DateUtils.PROGRAMS cannot parse throws ParseException and stops the whole
					// loop.
					if (!TextUtils.isEmpty(startTime))
						meetingModel.setStartTime(DateUtils.PROGRAMS.parse(startTime));

					String endTime = meetingJSONObject.optString("till");
					if (!TextUtils.isEmpty(endTime))
						meetingModel.setEndTime(DateUtils.PROGRAMS.parse(endTime));
					meetingsDAO.createOrUpdate(meetingModel);
				}

				invitationsDAO.createOrUpdate(invitationModel);
			}
			// Removes every local invitation whose _id is not in invitationIds; for example, local
			// ids {1,2,3} with a response of {1,3} deletes 2.
			DeleteBuilder<InvitationModel, Integer> deleteBuilder = invitationsDAO.deleteBuilder();
			deleteBuilder.where().notIn("_id", invitationIds);
			deleteBuilder.delete();
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
	}

}
