/*
 * Accepts or declines an invitation on the server, then records the decision in the local
 * database. doInBackground posts the invited id and a state code to the review URL for the
 * invitation. On a 2xx response to an acceptance, the returned body is wrapped as a diff update
 * and passed to DiffUpdateTask.fetchPrograms. In either 2xx case the local invitation row is then
 * set to ACCEPTED or DECLINED. A non-2xx status shows the server's error and returns false before
 * the row changes; any exception also returns false.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ReviewInviteTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private boolean isAccepted;
    private int invitationId;
    private int invitedId;

    public ReviewInviteTask(Context context, int id, int invId, boolean accepted) {
        super(context, true);
        invitationId = id;
        invitedId = invId;
        isAccepted = accepted;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        String eventCode = Global.EO_EVENT_CODE;
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", eventCode);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject object = new JSONObject();
            object.put("invitedId", invitedId);
            // The server state code: 1 accepts, 2 declines.
            object.put("state", isAccepted ? 1 : 2);

            // The invitation id replaces the {id} placeholder in the configured URL.
            String url = ApiUrls.get(database, ApiUrls.INVITATIONS_REVIEW).replace("{id}", String.valueOf(invitationId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            String content = object.toString();
            request.setData(content);
            NetworkResponse networkResponse = Network.doRequest(request);
            int responseCode = networkResponse.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                if (isAccepted) {
                    String s = networkResponse.readResponse();
                    // Wraps the reply as a one-entry diff, so {"x":1} becomes {"updated":
                    // [{"fields": {"x":1}}], "deleted": []}.
                    s = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", s);
                    DiffUpdateTask.fetchPrograms(new JSONObject(s), getContext(), database, true);
                }
            } else {
                // The error body must itself be JSON; otherwise the parse throws and the catch
                // returns false.
                Network.handleAndShowError(getContext(), new JSONObject(networkResponse.readResponse()));

                return false;
            }

            // If the invitation is not stored locally, queryForId returns null, and the exception
            // that follows makes the task return false even though the server call succeeded.
            InvitationModel invModel = database.getInvitationsDao().queryForId(invitationId);
            invModel.setState(isAccepted ? InvitationModel.State.ACCEPTED : InvitationModel.State.DECLINED);
            database.getInvitationsDao().createOrUpdate(invModel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (database != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
