/*
 * Submits one poll answer and succeeds only when the server replies 201. A user id of -1 is turned
 * into 0 before use, and a zero id adds the user token header. The user id then fills {id}, the
 * poll id fills {pollId}, and the answer id goes in a one-field JSON body.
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

public class SendVoteTask extends BaseAsyncTask<Boolean> {

    private int userId;
    private int answerId;
    private int pollId;
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    public SendVoteTask(Context context, int userId, int pollId, int answerId) {
        super(context, true);
        this.userId = userId;
        this.answerId = answerId;
        this.pollId = pollId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both -1 and 0 end up as 0, so each takes the token branch below and puts 0 into the URL.
        if(this.userId == -1){
            userId = 0;
        }

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

            // if user is not logged in we should send the user token
            if (userId == 0) {
                httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
            }

            String url = ApiUrls.get(databaseHelper, ApiUrls.POLL_VOTE);
            // For example, user 0 and poll 12 replace {id} with 0 and {pollId} with 12.
            url = url.replace("{id}",String.valueOf(userId)).replace("{pollId}", String.valueOf(pollId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            // %d formats the int directly, so answer 5 gives {"answerId": 5}. No Content-Type
            // header is set for this body.
            String data = String.format("{\"answerId\": %d}", answerId);
            request.setData(data);
            NetworkResponse response = Network.doRequest(request);
            // All is ok
            return response.getResponseCode() == 201;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached only after a caught exception, since every other path returns above.
        return false;

    }
}
