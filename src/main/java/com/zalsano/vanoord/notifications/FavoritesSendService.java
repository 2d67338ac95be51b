/*
 * Uploads the user's favorite message ids and registers the push token with the server in the
 * background, then keeps a repeating alarm scheduled or cancelled. Each start runs onStartCommand,
 * which calls performSend and then launchAlarm. performSend starts a FavoritesSendTask only when a
 * token exists, the "favoritesSent" flag is unset and no earlier task is still running. The task's
 * onPostExecute either stores the "favoritesSent" flag or calls launchAlarm again. The alarm
 * period comes from mRate, shared by onStartCommand and the task.
 */
package com.zalsano.vanoord.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesSendService extends Service {

	/**
	 * Kept between starts so performSend can tell whether an upload is still pending or running
	 * and avoid launching a second one.
	 */
	private FavoritesSendTask mSendTask = null;
	private AlarmManager mAlarmManager;
	/**
	 * Alarm period in minutes passed to launchAlarm; zero or less cancels the alarm instead of
	 * scheduling one.
	 */
	private int mRate = 0;

	@Override
	public void onCreate() {
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The task runs asynchronously, so launchAlarm below runs before the upload has finished.
		performSend();
		launchAlarm(mRate);
		/*
		 * Return value specifies what system should do with service after "pausing" it (e.g process death)
		 * Constant options: 
		 * 	START_STICKY_COMPATIBILITY - Use to be compatible with old systems(before 2.0)
		 * 	START_STICKY - Useful if service stops while it is "working", should be terminated manually
		 * 	START_NOT_STICKY - Do not use if want to update dynamically.
		 * 	START_REDELIVER_INTENT - Use if service should register e.g file downloading and should complete on process death.
		 */
		return START_NOT_STICKY;
	}

	private void launchAlarm(int min) {
		// Request code 0 and the same custom action each time, so every call refers to the same
		// PendingIntent; setRepeating replaces the earlier alarm and cancel matches it.
		PendingIntent intent = PendingIntent.getBroadcast(this, 0,
				new Intent(ActivityUnits.buildCustomIntentAction(this, FavoritesAlarmReceiver.ACTION_SEND_FAVORITES_ALARM)), 0);
		if (min > 0) {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			// Computed in int before widening, so min must stay below 35792: 35791 * 60000 =
			// 2147460000 still fits. For example, min = 15 gives 900000 ms: the first broadcast
			// comes 15 minutes from now, then every 15 minutes.
			long checkTime = min * 60 * 1000; // in milis
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, elapsedRealtime + checkTime, checkTime, intent);
		}
		else {
			// Cancels both the scheduled alarm and the PendingIntent token.
			mAlarmManager.cancel(intent);
			intent.cancel();
		}
	}

	private void performSend() {
		String token = Settings.get().getString("fcm regId");
		// An empty token, an already stored "favoritesSent" flag or a task that is not FINISHED
		// skips the send entirely.
		if (!TextUtils.isEmpty(token) && !Settings.get().getBoolean("favoritesSent") && (mSendTask == null || mSendTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			mSendTask = new FavoritesSendTask(this);
			// From API 11 a plain execute runs tasks one after another on a single thread, so the
			// thread pool is chosen to avoid waiting behind the app's other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
			}
			else {
				mSendTask.execute(token);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Inner, non-static class, so onPostExecute can call the service's launchAlarm and read mRate.
	 */
	private class FavoritesSendTask extends AsyncTask<String, Void, Boolean> {

		private Context context;

		private FavoritesSendTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			// The helper is released in the finally block, so every acquire here is paired with
			// one release, even on early return or exception.
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				HashMap<String, String> headers = new HashMap<String, String>(1);
				headers.put("Accept", "json");
				headers.put("Content-Type", "application/json");
				// The same header map is reused for both requests.
				headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
				headers.put("Accept-Language",
						Network.getAcceptLanguageHeader(Global.currentLanguage));
				String url;
				NetworkRequest nr;
				// -1 means there is no self user. In that case the favorites upload is skipped and
				// the registration is sent without "user-id".
				int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);
				if (selfUserId != -1) {
					// The endpoint template's "{id}" placeholder is replaced with the self user's
					// id.
					url = ApiUrls.get(helper, ApiUrls.MB_USER_FAVORITES).replace("{id}", String.valueOf(selfUserId));
					nr = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);
					JSONObject postObject = new JSONObject();
					JSONArray array = new JSONArray();
					//Favorite message ids
					List<MMBasemodel> favoriteMessages = new ArrayList<MMBasemodel>(helper.getMessageMbDAO().queryBuilder().where().eq("favorite", true).and().eq("parent_msg_id", -1).query());
					for (MMBasemodel b: favoriteMessages) {
						array.put(b.getId());
					}
					//Favorite message ids
					favoriteMessages = new ArrayList<MMBasemodel>(helper.getMessageOtherDAO().queryBuilder().where().eq("favorite", true).and().eq("parent_msg_id", -1).query());
					for (MMBasemodel b: favoriteMessages) {
						array.put(b.getId());
					}
					postObject.put("favoriteMessages", array);
					nr.setData(postObject.toString());
					// Integer division accepts any 2xx code: 204 / 100 = 2 passes, 304 / 100 = 3
					// fails. On failure the method returns false before the registration request,
					// and the finally block still releases the helper.
					result = Network.doRequest(nr).getResponseCode()/100 == 2;
					if (!result) {
						return false;
					}
				}
				url = ApiUrls.get(helper, ApiUrls.NOTIFICATION_REGISTER);
				nr = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);
				JSONObject object = new JSONObject();
				// params[0] is the token that performSend passed to execute.
				object.put("registration-id", params[0]);
				object.put("platform-id", 1);
				object.put("device-os", Build.VERSION.RELEASE);
				if (selfUserId != -1) {
					object.put("user-id", String.valueOf(selfUserId));
				}
				nr.setData(object.toString());
				result = Network.doRequest(nr).getResponseCode()/100 == 2;
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// On success the persisted flag makes later performSend calls skip the upload. On
			// failure the alarm is set again with the current mRate.
			if (aBoolean) {
				Settings.get().putBoolean("favoritesSent", true);
			}
			else {
				launchAlarm(mRate);
			}
		}
	}

}
