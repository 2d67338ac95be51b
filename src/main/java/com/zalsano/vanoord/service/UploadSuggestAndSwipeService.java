/*
 * Uploads locally committed Suggest&Swipe ratings to the server and keeps retrying through an
 * alarm until none are left. onHandleIntent reads the start source from the intent extras. That
 * source decides two things: whether doWork runs now, and how long the next alarm waits. doWork
 * reads the pending rows, posts them as one JSON array and marks the uploaded rows in the
 * database. It returns how many rows are still pending. Only a count of 0 after work stops the
 * alarm; start sources that skip work always re-arm it.
 */
package com.zalsano.vanoord.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.Where;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads committed Suggest&Swipe ratings that are not yet uploaded
 * and reschedules itself via an alarm
 */
public class UploadSuggestAndSwipeService extends IntentService {

    public static final String TAG = "UploadSuggest";

    /**
     * Values of the ARG_START_SOURCE extra; each one selects a work flag and an alarm delay in
     * onHandleIntent.
     */
    public static final String START_SOURCE_INET_CHANGE = "inet_change";
    public static final String START_SOURCE_START_APP = "application_start";
    public static final String START_SOURCE_ALARM = "alarm";
    public static final String START_SOURCE_MANUAL = "manual";

    public static final String ARG_START_SOURCE = "start_source";

    public UploadSuggestAndSwipeService() {
        super("UploadSuggestAndSwipeResultsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults used by the manual and unknown sources: do work now, then retry after 20
        // seconds if anything is left.
        boolean needToWork = true;
        long alarmDelayMsec = 20 * 1000;

        String source;
        if (intent.getExtras() != null) {
            source = intent.getExtras().getString(ARG_START_SOURCE);
        } else {
            source = null;
        }

        // A missing extra or an intent without extras becomes "", so the equals checks below never
        // see null and fall to the manual branch.
        if (source == null) {
            source = "";
        }

        // An alarm start works now and backs off to 120 seconds before the next try.
        if (source.equals(START_SOURCE_ALARM)) {
            Log.i(TAG, "Starting service - alarm");
            needToWork = true;
            alarmDelayMsec = 120 * 1000;
        } else if (source.equals(START_SOURCE_INET_CHANGE)) {
            Log.i(TAG, "Starting service - inet_change");
            needToWork = false;
            alarmDelayMsec = 12 * 1000;
        } else if (source.equals(START_SOURCE_START_APP)) {
            Log.i(TAG, "Starting service - application_start");
            needToWork = false;
            alarmDelayMsec = 30 * 1000;
        } else if (source.equals(START_SOURCE_MANUAL)) {
            Log.i(TAG, "Starting service - manual");
        } else {
            Log.i(TAG, "Starting service from undefined source. Treating as MANUAL");
        }

        // The early return below is the only path that leaves no alarm set. It needs the work to
        // run and report zero remaining rows.
        if (needToWork) {
            Log.e(TAG, "Need to check and upload - do work");
            //Do work if only needed AND if data connection is OK
            int numItems = doWork();
            if (numItems == 0) {
                Log.i(TAG, "Nothing was left after work been done");
                return;
            } else {
                Log.e(TAG, "Something was left after finishing work");
            }
        }
        // Replaces any pending alarm with one at the chosen delay, e.g. 120000 ms for an alarm
        // start.
        rechargeAlarm(alarmDelayMsec);

    }

    /**
     * Schedules an alarm for this service to be started in the future
     * @param millis Number of milliseconds to wait for alarm being triggered
     */
    private void rechargeAlarm(long millis) {
        Log.w(TAG, String.format("Recharge alarm for %d seconds", millis/1000));
        Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(
                this.getApplicationContext(), "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM"
        ));
        // Request code 0 and the same action always yield the same PendingIntent, so cancel below
        // removes the earlier alarm and only one stays pending.
        PendingIntent pendingAlarm = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingAlarm);

        //For Android version starting from 4.4 we MUST set exact time for alarms. Otherwise they
        //will adjust 'alarm on' time to the nearest minute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingAlarm);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingAlarm);
        }
    }

    /**
     * Process an http request to upload all new local items to a server
     * @return 0 if everything was done
     */
    private int doWork() {
        // The helper must be released in the finally block below on every return path, including
        // the early ones.
        SQLiteDataHelper database = OpenHelperManager.getHelper(getApplicationContext(), SQLiteDataHelper.class);
        try {

            final String urlTemplate = "mobile.svc/ey/swipe/users/{id}/rate";

            // Matches rows where committed is true AND status_uploaded is false; the and() is
            // completed by the eq call on the next statement.
            Where<MMUserRatingsModel, String> statement = database.getMMUserRatingsDAO()
                    .queryBuilder()
                    .where()
                    .eq("committed", true)
                    .and();

            //Get committed but not yet uploaded results
            List<MMUserRatingsModel> items = statement.eq("status_uploaded", false).query();
            Log.d(TAG,"doWork() - Num of suggestions to upload - " + items.size());
            // An empty queue returns 0, which tells onHandleIntent not to re-arm.
            if (items.size() == 0) {
                return 0;
            }

            // Without a network the rows stay pending and their count is returned, so the alarm
            // retries later.
            if (!Network.isNetworkAvailable(getApplicationContext())) {
                Log.e(TAG, "doWork() - Network is unavailable - abort the work");
                return items.size();
            }

            //Construct JSON data for upload to a server
            JSONArray postData = new JSONArray();
            for (MMUserRatingsModel item : items) {
                JSONObject jsonItem = new JSONObject();

                // Each element carries the rated user's id and the like status in its API form,
                // e.g. {"id":7,"state":...}.
                jsonItem.put("id", item.getOtherUserId().getId());
                jsonItem.put("state", item.getLikeStatus().getApiJsonValue());

                postData.put(jsonItem);
            }

            //Try to get user ID to use it in URL
            int userId;
            // A missing or unparsable self user, or a result of -1, returns 0. Returning 0 stops
            // the retry loop even though rows stay pending.
            try {
                userId = NetworkingUtils.ensureSelfUserExist(database);
            } catch (NumberFormatException numEx) {
                Log.e(TAG, "Oooops!");
                numEx.printStackTrace();
                return 0;
            }
            catch(NullPointerException nexp) {
                Log.e(TAG,"Looks lik there is no logged in user");
                nexp.printStackTrace();

                return 0;   //TODO - How to treat this case
            }
            if (userId == -1) {
                Log.e(TAG,"There is definitely no logged in user");
                return 0;   //TODO - How to treat this case
            }

            // The {id} placeholder in the resolved URL is replaced with the self user id, e.g. 42
            // gives ".../users/42/rate".
            String urlString = ApiUrls.get(database, urlTemplate);
            urlString = urlString.replace("{id}", Integer.toString(userId));

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
            headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

            Log.d(TAG,"doWork() - Data for uploading: " + postData.toString());
            Log.d(TAG, "doWork() - URL for API: " + urlString);

            NetworkRequest request = new NetworkRequest(urlString, null
                    , NetworkRequest.Method.POST, headers);
            request.setData(postData.toString());
            // The whole batch goes out in one POST, so the server accepts or rejects all items
            // together.
            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();
            // Any 2xx status counts as success.
            if (responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "Request OK. Response code - " + responseCode);
                // Collects the rated user ids, in query order, to flag exactly the rows that were
                // sent.
                int[] itemIds = new int[items.size()];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = items.get(i).getOtherUserId().getId();
                }
                int count = database.getPreparedQueries()
                        .setUploadedForSuggestions(userId, itemIds);
                Log.d(TAG, "doWork() - Number actually updated items in the DB = " + count);
                // The result is sent minus updated. For example, 5 sent and 5 updated gives 0, so
                // no re-arm; 5 sent and 3 updated gives 2, so a retry is scheduled.
                return itemIds.length - count;
            } else {
                Log.e(TAG, "Request error. Response code - " + response.getResponseCode());
                // The error body is parsed as JSON. A non-JSON body throws, and control falls to
                // the catch, which returns 1.
                JSONObject errorObj = new JSONObject(response.readResponse());
                Network.handleAndShowError(this, errorObj);
                // On a rejected request every row stays pending and is counted, so the alarm
                // retries.
                return items.size();

            }
        } catch (Exception e) {
            Log.e(TAG, "OOOps! Something goes wrong!");
            e.printStackTrace();
        } finally {
            if (database != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // Reached only through the catch, and returns 1 so that onHandleIntent re-arms the alarm.
        return 1;
    }
}
