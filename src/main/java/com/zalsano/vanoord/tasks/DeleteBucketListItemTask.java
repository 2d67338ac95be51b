/*
 * Deletes a bucket list goal on the server with a body-less POST that carries the user and goal
 * ids in headers. It returns true on a 2xx status. Otherwise it shows the server's JSON error and
 * returns false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteBucketListItemTask extends BaseAsyncTask<Boolean>{
    private int goalId;
    private int userId;
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public DeleteBucketListItemTask(Context context, int goalId, int userId) {
        super(context, true);
        this.goalId = goalId;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // -1 becomes 0, so the User-Id header and the URL carry 0, and the User-Token header is
        // added.
        if (userId == -1) {
            userId = 0;
        }

        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("User-Id", String.valueOf(userId));
        httpHeaders.put("Goal-Id", String.valueOf(goalId));
        if (userId == 0) {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
        }
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            String url = ApiUrls.get(helper, ApiUrls.BUCKETS_DELETE);
            // Only {id} is substituted. The goal travels solely in the Goal-Id header.
            url = url.replace("{id}", String.valueOf(userId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();
            // Any 2xx counts as success. For example, 204 returns true and 400 falls to the error
            // branch.
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            else {
                String json = response.readResponse();
                // A non-JSON error body makes the JSONObject constructor throw. The catch then
                // returns false without showing anything.
                Network.handleAndShowError(getContext(), new JSONObject(json));
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }
}
