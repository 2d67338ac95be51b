/*
 * Downloads one user's goal list and syncs it into the local buckets table. The constructor turns
 * id -1 into 0 and captures the current user token; with id 0 the request is authenticated by that
 * token. doInBackground builds the headers, fills "{id}" in the configured URL and parses the
 * response as a JSON array. It then calls fetchBucketList with removeMissing set, so rows missing
 * from the response are pruned as well as new ones upserted.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBucketListTask extends BaseAsyncTask<Boolean> {

/**
 * Read once in the constructor, so a token change after construction is not seen by this task.
 */
private String userToken;
private int userId;

    public GetBucketListTask(Context context, int id) {
        super(context, true);
        // Both -1 and 0 lead to the token-based request.
        this.userId = id == -1 ? 0 : id;
        userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Map<String, String> headers = new HashMap<>();
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
        headers.put("Accept", "json");
        headers.put("Content-Type", "application/json");
        // Only the 0 case sends User-Token; a request for any other id carries no token.
        if (userId == 0) headers.put("User-Token", userToken);
        // This helper is used only to look up the URL, because fetchBucketList acquires and
        // releases its own.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String url = ApiUrls.get(helper, ApiUrls.BUCKETS_LIST);
            url = url.replace("{id}", String.valueOf(userId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, headers);
            String mainResponse = Network.doRequest(request).readResponse();
            JSONArray buckets = new JSONArray(mainResponse);
            // The token is passed only for user 0, so goals fetched for any other id are stored
            // with a null userToken.
            fetchBucketList(buckets, getContext(), true, (userId == 0) ? userToken : null, userId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }
        // Reached after any exception, which has already been logged.
        return false;
    }

    /**
     * Upserts every goal in the array. When removeMissing is true, any stored goal of the listed
     * user (userId, or for 0 the token's user) whose id is not in the array is then deleted, so an
     * empty array clears that user's goals. The method takes its own helper reference and releases
     * it, independently of any helper the caller holds.
     */
    public static void fetchBucketList(JSONArray buckets, Context context, boolean removeMissing, String token, int userId) throws JSONException, ParseException, SQLException {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                RuntimeExceptionDao<BucketModel, Integer> dao = helper.getBucketsDAO();
                Set<Integer> ids = new HashSet<>();
                for (int i = 0, l = buckets.length(); i < l; i++){
                    JSONObject bucketObject = buckets.getJSONObject(i);
                    // A fresh model is built instead of loading the stored row, so createOrUpdate
                    // replaces every column: fields not set here take the model's defaults.
                    BucketModel bucket = new BucketModel();
                    int id = bucketObject.optInt("id");
                    ids.add(id);
                    bucket.setId(id);
                    bucket.setTitle(bucketObject.optString("title"));
                    bucket.setStatus(bucketObject.optInt("status"));
                    bucket.setIsCompleted(bucketObject.optBoolean("isCompleted"));
                    bucket.setIsPrivate(bucketObject.optBoolean("isPrivate"));
                    bucket.setDescription(bucketObject.optString("description"));
                    bucket.setPriority(bucketObject.optInt("priority"));
                    bucket.setUserId(bucketObject.optInt("userId"));
                    bucket.setUserToken(token);
                    int imageId = bucketObject.optInt("imageId", 0);
                    bucket.setImageId(imageId);

                    // imageUrl is read only for a non-zero imageId; otherwise it stays unset.
                    if (imageId != 0){
                        bucket.setImageUrl(bucketObject.optString("imageUrl"));
                    }

                    String dueDate = bucketObject.optString("dueDateUtc");
                    // optString gives "null" for a JSON null, so isNull is checked as well as
                    // emptiness; an absent, null or empty date leaves the field unset.
                    if (!bucketObject.isNull("dueDateUtc") && !TextUtils.isEmpty(dueDate)){
                        bucket.setDueDate(DateUtils.getUTCFormJSON().parse(dueDate));
                    }

                    String achievedDueDate = bucketObject.optString("achievedDateUtc");
                    // A parse failure here or above throws ParseException out of the method, so
                    // the loop stops and later goals are not written.
                    if (!bucketObject.isNull("achievedDateUtc") && !TextUtils.isEmpty(achievedDueDate)){
                        bucket.setAchievedDate(DateUtils.getUTCFormJSON().parse(achievedDueDate));
                    } else {
                        bucket.setAchievedDate(null);
                    }
                    dao.createOrUpdate(bucket);
                }

                if (removeMissing) {
                    DeleteBuilder<BucketModel, Integer> deleteBuilder = dao.deleteBuilder();
                    // Example: ids {3, 5} and userId 7 delete rows with user_id 7 whose _id is
                    // neither 3 nor 5. For userId 0 the filter matches userToken instead.
                    Where<BucketModel, Integer> where = deleteBuilder.where().notIn("_id", ids).and();
                    if (userId == 0) where.eq("userToken", token); else where.eq("user_id", userId);
                    deleteBuilder.delete();
                }
            } finally {
                if(helper != null){
                    OpenHelperManager.releaseHelper();
                }
            }
    }
}
