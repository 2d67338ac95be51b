/*
 * Marks or unmarks a content item as the user's own, showing a progress dialog while it runs. A
 * POST attaches and a DELETE detaches. On a 2xx answer the local MyContent row is updated to match
 * and the task yields true. Other answers show the server's error and yield false, as does any
 * exception.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Task to attach or delete my content item through API
 */

public class AttachOrDeleteMyContentTask extends BaseAsyncTask<Boolean>
{
	private int id;
	private boolean attach;

	public AttachOrDeleteMyContentTask(Context context, int myAppTagID, boolean attach)
	{
		super(context, true);
		this.id = myAppTagID;
		this.attach = attach;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "json");
		headers.put("Content-Type", "application/json");
		headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
		headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try
		{
			try
			{
				// The {userId} and {id} placeholders are filled in the template before ApiUrls.get
				// resolves it; the user id comes from NetworkingUtils.ensureSelfUserExist.
				String url = ApiUrls.get(helper, ApiUrls.ATTACH_OR_DELETE_MY_CONTENT
						.replace("{userId}", String.valueOf(NetworkingUtils.ensureSelfUserExist(helper)))
						.replace(KEY_ID, String.valueOf(id)));

				NetworkRequest request = new NetworkRequest(url, null, attach ? NetworkRequest.Method.POST : NetworkRequest.Method.DELETE, headers);
				NetworkResponse response = Network.doRequest(request);
				int responseCode = response.getResponseCode();
				if (responseCode >= 200 && responseCode < 300)
				{
					MyContent contentToUpdate = helper.getMyContentDAO().queryForId(id);
					contentToUpdate.setMy(attach);
					helper.getMyContentDAO().createOrUpdate(contentToUpdate);

					return true;
				}
				else
				{
					// The error body must be JSON. Otherwise the parse throws, nothing is shown
					// and the outer catch leads to false.
					Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
				}
			}
			finally
			{
				// The helper is released here, inside the inner finally and before the outer
				// catch, so it is released on every path.
				if (helper != null)
				{
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
