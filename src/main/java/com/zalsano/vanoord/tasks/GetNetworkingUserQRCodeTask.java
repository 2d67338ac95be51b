/*
 * Refreshes the QR code data of one networking user. It reads the user's record from the server,
 * downloads the QR image into the local image cache if it is not already there, and saves the user
 * only when the QR id or URL changed. The task is stretched to at least 600 ms, and it always
 * returns the same UserModel it was given, whose fields are updated in place when the request
 * succeeds.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class for getting user QR Code
 * 
 *
 */
public class GetNetworkingUserQRCodeTask extends AsyncTaskCompat<UserModel, Void, UserModel> {

	private Context context;

	public GetNetworkingUserQRCodeTask(Context context) {
		this.context = context;
	}

	@Override
	protected UserModel doInBackground(UserModel... params) {
		long startTime = System.currentTimeMillis();

		// This runs before the try, so calling execute without a user throws instead of being
		// logged.
		UserModel user = params[0];

		SQLiteDataHelper helper = OpenHelperManager.getHelper(context,
				SQLiteDataHelper.class);

		try {
			// getUserID already returns a string, which is put into the "{id}" placeholder as-is.
			String requestUrl = ApiUrls.get(helper, ApiUrls.MB_USER_EDIT).replace("{id}", user.getUserID());

			HashMap<String, String> httpHeaders = new HashMap<>();
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

			NetworkRequest request = new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders);

			String response = Network.doRequest(request).readResponse();

			JSONObject userJSON = new JSONObject(response);

			String qrCodeUrl = userJSON.optString("qrCodeUrl", "");
			int qrCodeId = userJSON.optInt("qrCodeId", 0);

			// The image is downloaded only when both a URL and a positive id are present, and only
			// if the cached file for that id does not exist yet, so an existing file is never
			// refreshed.
			if (!TextUtils.isEmpty(qrCodeUrl) && qrCodeId > 0) {
				File imageFile = ImageUtils.getImageFile(qrCodeId);

				if (!imageFile.exists())
					Network.downloadImage(ImageUtils.getImageFile(qrCodeId), new NetworkRequest(qrCodeUrl));
			}

			boolean dbUpdated = false;

			// A response without QR fields yields 0 and "", which overwrites and clears the stored
			// values and triggers a save.
			if (user.getQrCodeId() != qrCodeId) {
				user.setQrCodeId(qrCodeId);
				dbUpdated = true;
			}

			if (!qrCodeUrl.equals(user.getQrCodeUrl())) {
				user.setQrCodeUrl(qrCodeUrl);
				dbUpdated = true;
			}

			if (dbUpdated)
				helper.getUsersDAO().createOrUpdate(user);

			// keep the task running for at least 600 ms
			long duration = System.currentTimeMillis() - startTime;
			// For example, a request that took 250 ms sleeps a further 350 ms, while one that took
			// 700 ms returns at once.
			if (duration < 600) {
				try {
					Thread.sleep(600 - duration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		// On failure the user is returned unchanged, or partly updated if the error came after the
		// setters ran.
		return user;
	}

}
