/*
 * Links the inBeacon device to a user account in two requests, without a progress dialog. It looks
 * up the inBeacon customer named by the user token, using a bearer token read from config, and
 * takes the device UUID of the first result. It then POSTs that UUID as deviceId to the app API
 * for currentUserId. The task yields true only for a 2xx answer to the second request; any
 * exception, including an empty data array or a missing device, yields false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Attach in beacon device id for user
 */

public class AttachInBeaconDeviceToUserTask extends BaseAsyncTask<Boolean>
{
	public static final String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?include=device&name=%s";

	/**
	 * Shared by both steps and refilled at the start of each run.
	 */
	private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
	private int currentUserId;

	public AttachInBeaconDeviceToUserTask(Context context, int currentUserId)
	{
		super(context, false);
		this.currentUserId = currentUserId;
	}

	@Override
	protected Boolean doInBackground(Void... voids)
	{
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("Cache-Control", "no-cache");

		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try
		{
			httpHeaders.put("Authorization",
					String.format("Bearer %s", ConfigUnits.getString(helper, "inBeaconAuthorizationToken")));
			//STEP 1 - get device UUID for given inBeacon user
			String request = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
			NetworkResponse r = Network.doRequest(new NetworkRequest(request, null, NetworkRequest.Method.GET, httpHeaders));
			JSONObject result = new JSONObject(r.readResponse());
			String uuid = result.getJSONArray("data").getJSONObject(0).getJSONObject("device").getString("uuid");

			//STEP 2 - send UUID
			httpHeaders.clear();
			// The map was cleared just above, so the inBeacon bearer token is not sent to the app
			// API.
			httpHeaders.put("Accept", "json");
			httpHeaders.put("Content-Type", "application/json");
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

			// The {id} placeholder (KEY_ID) in the configured URL is replaced by currentUserId.
			String url = ApiUrls.get(helper, ApiUrls.MB_ATTACH_IN_BEACON_DEVICE).replace(KEY_ID, String.valueOf(currentUserId));
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("deviceId", uuid);

			NetworkRequest or = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
			or.setData(jsonParams.toString());

			int responseCode = Network.doRequest(or).getResponseCode();

			return responseCode >= 200 && responseCode < 300;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (helper != null)
			{
				OpenHelperManager.releaseHelper();
			}
		}
	}

}
