/*
 * Marks which locally stored content items belong to the current user. It resolves the user id
 * through NetworkingUtils, fetches that user's id list from the "mycontent" endpoint, and sets the
 * "my" flag on each MyContent row from that list. Only rows already in the table are touched.
 * Errors are logged and the task returns null.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for getting the user's own content
 * 
 * @see BaseAsyncTask
 */
public class GetMyContentTask extends BaseAsyncTask<Void> {


	public GetMyContentTask(Context context, boolean showProgressDialog) {
		super(context, showProgressDialog);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Only Accept and the event code are sent; unlike the other tasks, this GET adds no
		// Content-Type header.
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(),
				SQLiteDataHelper.class);

		try {
			int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);
			String requestUrl = ApiUrls.get(helper, "meetandmatch.svc/users/{id}/mycontent").replace("{id}", String.valueOf(selfUserId));

			NetworkRequest request = new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders);

			String response = Network.doRequest(request).readResponse();

			// The response is expected to be an object whose "myContent" array holds plain integer
			// ids.
			JSONArray myContentJSONArray = new JSONObject(response).getJSONArray("myContent");
			RuntimeExceptionDao<MyContent, Integer> myContentDAO = helper.getMyContentDAO();

			Set<Integer> myContentIds = new HashSet<>();

			// getInt throws on a non-numeric element, and because this happens before any write, a
			// bad response leaves every flag unchanged.
			for (int i = 0; i < myContentJSONArray.length(); i++)
				myContentIds.add(myContentJSONArray.getInt(i));

			List<MyContent> allMyContent = myContentDAO.queryForAll();

			// Every stored row is rewritten, matched or not. For example, a response of [3,7] with
			// local rows 3 and 5 sets 3 to true and 5 to false; id 7 has no local row and is
			// ignored.
			for (MyContent myContent : allMyContent) {
				myContent.setMy(myContentIds.contains(myContent.getId()));
				myContentDAO.createOrUpdate(myContent);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
		return null;
	}
}
