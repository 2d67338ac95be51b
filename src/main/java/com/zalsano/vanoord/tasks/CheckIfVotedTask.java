/*
 * Asks the server whether a user has voted in a poll and returns the "voted" field of the JSON
 * reply. It returns null when the request or the parsing fails, so callers can tell a failure
 * apart from false.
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

public class CheckIfVotedTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int userId;
    private int pollId;

    /**
     * Creates a new instance of CheckIfVotedTask.
     *
     * @param context    The Context on which this task will run.
     */
    public CheckIfVotedTask(Context context, int userId, int pollId) {
        super(context, true);
        this.pollId = pollId;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // -1 is normalised to 0. A user id of 0 is then sent in the URL and also triggers the
        // User-Token header.
        if (userId == -1) {
            userId = 0;
        }

        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        if (userId == 0) {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
        }

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // The URL template's {id} and {pollId} placeholders are filled in. For example, userId
            // 12 and pollId 5 put 12 and 5 into those slots.
            String url = ApiUrls.get(helper, ApiUrls.POLL_IS_VOTED);
            url = url.replace("{id}", String.valueOf(userId))
                    .replace("{pollId}", String.valueOf(pollId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            String json = response.readResponse();
            JSONObject object = new JSONObject(json);
            // getBoolean throws if "voted" is missing or not boolean, which the catch turns into
            // null.
            return object.getBoolean("voted");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Released on every path, so each getHelper call is balanced.
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }
}
