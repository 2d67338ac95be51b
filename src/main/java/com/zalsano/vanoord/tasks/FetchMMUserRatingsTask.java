/*
 * Syncs the user's match ratings from the server into the local database and, when asked, builds a
 * sorted list of suggested users to rate. Results go back as a map under the RESULT_ keys: a
 * success flag, the count of suggestions ready to commit, and the suggestion list. The request
 * carries, as a query parameter, a timestamp saved from the previous response's header. An
 * optional progress dialog is shown before the work and dismissed when the task finishes or is
 * cancelled.
 */
package com.zalsano.vanoord.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This async task loads the user's list of ratings and, optionally, the suggestions to show
 */
public class FetchMMUserRatingsTask extends AsyncTaskCompat<Void, Void, Map<String, Object>> {
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_SUGGESTIONS = "suggestions";
    /**
     * Holds an Integer counted from the local tables before the sync runs, so it reflects the
     * state prior to this task's download.
     */
    public static final String RESULT_N_COMMIT_READY = "n_commit_ready";

    private Context mContext;
    private boolean showProgress;
    private boolean returnSuggestions;
    /**
     * Used both as the limit passed to getValidSuggestionsUserIds and as the row limit of each
     * per-user rating query.
     */
    private long maxItemsToShow;
    /**
     * Created in showProgress and cleared by dismissProgress or by the dialog's cancel listener.
     */
    private ProgressDialog mProgress;

    public FetchMMUserRatingsTask(Context context, int maxItemsToShow, boolean showProgress, boolean returnSuggestions) {
        mContext = context;
        this.showProgress = showProgress;
        this.maxItemsToShow = maxItemsToShow;
        this.returnSuggestions = returnSuggestions;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            showProgress();
        }
    }

    @Override
    protected final Map<String, Object> doInBackground(Void... param) {
        Map<String, Object> retVal = new HashMap<>(2);
        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(helper);

            retVal.put(RESULT_N_COMMIT_READY, helper.getPreparedQueries().getNReadyForCommitSuggestions(userId));

            if (Network.isNetworkAvailable(mContext)) {
                String url = ApiUrls.get(helper, ApiUrls.SWIPE_USER_LIST).replace("{id}", Integer.toString(userId));
                HashMap<String, String> headers = new HashMap<>();
                {
                    headers.put("Accept", "json");
                    headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
                }
                // An empty or absent saved value sends the bare URL; otherwise the value is
                // appended, so a stored "12345" gives url?t=12345.
                String loadTimestamp = Settings.get().getString("load_ratings_timestamp");
                if (!TextUtils.isEmpty(loadTimestamp)) {
                    url = String.format("%s?t=%s", url, loadTimestamp);
                }
                NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));
                int responseCode = response.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    // The header is cut at the first '.' or, if there is none, at the first ',';
                    // e.g. "12345.678" is saved as "12345". A missing header saves null, so the
                    // next request goes without the t parameter.
                    String timestamp = response.connection.getHeaderField("EO-Timestamp");
                    if (!TextUtils.isEmpty(timestamp)) {
                        int index = timestamp.indexOf(".");
                        if (index != -1) {
                            timestamp = timestamp.substring(0, index);
                        } else {
                            index = timestamp.indexOf(",");
                            if (index != -1) {
                                timestamp = timestamp.substring(0, index);
                            }
                        }
                    }
                    Settings.get().putString("load_ratings_timestamp", timestamp);

                    String responseText = response.readResponse();
                    JSONArray ratingsJson = new JSONArray(responseText);
                    final List<MMUserRatingsModel> ratings = new ArrayList<>(ratingsJson.length());

                    // Each entry must be an object; one lacking an integer "id" or "mark" is
                    // skipped, but a non-object entry throws to the outer catch and fails the
                    // whole task.
                    for (int i = 0; i < ratingsJson.length(); i++) {
                        JSONObject jsonRating = ratingsJson.getJSONObject(i);
                        try {
                            ratings.add(new MMUserRatingsModel(userId, jsonRating.getInt("id"), jsonRating.getInt("mark")));
                        } catch (JSONException ignored) {
                        }
                    }
                    // Both calls receive the same parsed list, and the upsert runs before the
                    // removal step.
                    helper.getPreparedQueries().createOrUpdateRatingInstances(ratings);
                    helper.getPreparedQueries().removeNotNeededUserRatings(userId, ratings);
                }
            }

            if (returnSuggestions) {
                Set<Integer> validSuggestionsUserIds = helper.getPreparedQueries().getValidSuggestionsUserIds(userId, maxItemsToShow);
                List<MMUserRatingsModel> models = new ArrayList<>();
                for (Integer user: validSuggestionsUserIds) {
                    // Fetches this pair's uncommitted ratings with the highest rating first, so
                    // items.get(0) is the top-rated one.
                    final List<MMUserRatingsModel> items = helper.getMMUserRatingsDAO().queryBuilder().orderBy("rating", false).limit(maxItemsToShow).where()
                            .eq("this_user", userId).and().eq("committed", false).and()
                            .eq("other_user", user).query();
                    // A suggested user with no uncommitted rating gets a new zero-rating row,
                    // linked to the stored user entity and saved, so that user still appears in
                    // the list.
                    if (items == null || items.size() <= 0) {
                        MMUserRatingsModel model = new MMUserRatingsModel(userId, user, 0);
                        model.setOtherUserId(helper.getMMUserDAO().queryForId(user));
                        models.add(model);
                        helper.getMMUserRatingsDAO().createOrUpdate(model);
                    } else {
                        models.add(items.get(0));
                    }
                }
                // The final order comes from the BY_ORDER comparator, not from the rating order of
                // the queries above.
                Collections.sort(models, MMUserRatingsModel.getComparator(MMUserRatingsModel.SortParameter.BY_ORDER));
                retVal.put(RESULT_SUGGESTIONS, models);
            }

            // Without returnSuggestions, a successful result holds only the success flag and the
            // commit-ready count.
            retVal.put(RESULT_SUCCESS, true);
        } catch (Exception e) {
            // All three keys are overwritten on failure, so callers find the suggestions list
            // empty and the count zero.
            retVal.put(RESULT_SUGGESTIONS, new ArrayList<>());
            retVal.put(RESULT_N_COMMIT_READY, 0);
            retVal.put(RESULT_SUCCESS, false);
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return retVal;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        dismissProgress();
    }

    @Override
    protected void onCancelled(Map<String, Object> result) {
        dismissProgress();
    }

    private void showProgress() {
        // Dismissing first keeps at most one dialog open if this is called again.
        dismissProgress();
        mProgress = new ProgressDialog(mContext, R.style.ProgressDialog);
        mProgress.show();
        // Set after show(), once the dialog's own content has been created, so the custom layout
        // is the one displayed.
        mProgress.setContentView(R.layout.load_dialog);

        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the dialog cancels the task with interruption allowed;
                // onCancelled then finds mProgress already null.
                FetchMMUserRatingsTask.this.cancel(true);
                mProgress = null;
            }
        });
    }

    private void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Clears the saved timestamp so the next run sends the request without the t parameter.
     */
    public static void resetUpdateRatingsTimestamp() {
        Settings.get().putString("load_ratings_timestamp", null);
    }
}
