/*
 * Syncs the list of users matched with a given user from the server into the local match table,
 * then returns the matched user IDs as read back from the database. When no network is available
 * or the server answers outside the 2xx range, the sync is skipped and the locally stored list is
 * returned instead. Existing rows keep their "new" state, and rows the server no longer lists are
 * deleted. Any exception yields an empty list, and the helper is released in the finally block.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMUserMatchesModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * This async task loads the list of matches for a user and stores it locally
 */
public class FetchMMUserMatchesTask extends AsyncTaskCompat<Integer, Void, List<Integer>> {
    public static final String TAG = "FetchMMUserMatches";

    private Context mContext;
    /**
     * Not read by the task itself; held only so callers can get it back through getObjectToPass.
     */
    private Object objToPass;

    public FetchMMUserMatchesTask(Context context, Object objToPass) {
        mContext = context;
        this.objToPass = objToPass;
    }

    public Object getObjectToPass() {
        return objToPass;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "FetchMMUserMatchesTask#onPreExecute()");
    }

    @Override
    protected final List<Integer> doInBackground(Integer... paramOfUser) {
        // The user ID comes from the first execute argument; with none, -1 makes the next step
        // fall back to the stored self user.
        final int paramUserId = paramOfUser.length > 0 ? paramOfUser[0] : -1;
        final SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            final int userId = paramUserId <= 0 ? NetworkingUtils.ensureSelfUserExist(helper) : paramUserId;
            // A non-positive ID after the fallback means no user could be resolved; the exception
            // is caught below and the task returns an empty list.
            if (userId <= 0) {
                Log.e(TAG, "No ID for current logged in user");
                throw new IllegalStateException();
            }

            if (Network.isNetworkAvailable(mContext)) {
                String url = ApiUrls.get(helper, ApiUrls.SWIPE_USER_MATCHES).replace("{id}", Integer.toString(userId));
                Log.d(TAG, String.format("Getting list of matches for the user %d. URL=%s", userId, url));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "json");
                headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
                NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));
                int responseCode = response.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    String responseText = response.readResponse();
                    Log.i(TAG, String.format("Matches for user %d: %s", userId, responseText));

                    // The body must be a bare JSON array of integer user IDs, unlike the object
                    // wrappers read by the favorites tasks.
                    JSONArray matchesJson = new JSONArray(responseText);
                    Integer[] matches = new Integer[matchesJson.length()];
                    for (int i = 0; i < matches.length; i++) {
                        matches[i] = matchesJson.getInt(i);
                    }
                    for (int match: matches) {
                        List<MMUserMatchesModel> models = helper.getMMUserMatchesDAO().queryBuilder().where()
                                .eq("this_user", userId).and().eq("other_user", match).query();
                        // The third argument is true for a pair not stored yet or one still marked
                        // new, so a match already marked as not new keeps that state. Example:
                        // stored matches {7, 8} with 8 not new, server [8, 9]; row 8 is rewritten
                        // as not new, row 9 is created as new, and row 7 is removed by the delete
                        // below.
                        helper.getMMUserMatchesDAO().createOrUpdate(new MMUserMatchesModel(userId, match,
                                models.isEmpty() || models.get(0).isNew()));
                    }
                    // An empty response deletes all of this user's stored matches. notIn is only
                    // used with a non-empty list.
                    DeleteBuilder<MMUserMatchesModel, String> deleteBuilder = helper.getMMUserMatchesDAO().deleteBuilder();
                    Where<MMUserMatchesModel, String> where = deleteBuilder.where();
                    if (matches.length != 0) {
                        where.eq("this_user", userId).and().notIn("other_user", matches);
                    } else {
                        where.eq("this_user", userId);
                    }
                    deleteBuilder.delete();
                }
            }

            // Now returning the whole list of matches
            List<Integer> retVal = new ArrayList<Integer>(3);
            // The list is read back from the database rather than from the response, so it also
            // covers the offline and non-2xx cases; the first cursor column is taken as the other
            // user's ID.
            Cursor cursor = helper.getPreparedQueries().selectMatchedUsers(userId, "M.other_user");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        retVal.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }

            return retVal;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
