/*
 * Runs a one-at-a-time chain of four background tasks that refresh a user's networking data:
 * invitations, public events, user ratings, then user matches. startLoading reads settings from
 * the database, then each task's completion starts the next stage. Cancellation at any stage calls
 * finish, which clears the busy flag and drops the stored context. Broadcasts tell listeners when
 * invitations and matches have been refreshed, and a final broadcast marks the end of the update.
 * The shared singleton holds the busy flag, so a second start while a chain runs is refused.
 */
package com.zalsano.vanoord.core;

import android.content.Context;
import android.content.Intent;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.tasks.FetchMMUserMatchesTask;
import com.zalsano.vanoord.tasks.FetchMMUserRatingsTask;
import com.zalsano.vanoord.tasks.GetInvitationsTask;
import com.zalsano.vanoord.tasks.GetPublicEventsTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Map;

public class ConnectUserRelatedDataLoader
{

    private Context context;
    /**
     * True from a successful startLoading until finish runs on completion or cancellation.
     */
    private boolean busy;
    private static ConnectUserRelatedDataLoader instance;
    private boolean diffUpdateSuccess;
    private boolean netInvitationsAllowed;
    private int currentUserId;

    public static ConnectUserRelatedDataLoader getInstance()
    {
        if (instance == null)
        {
            synchronized (ConnectUserRelatedDataLoader.class)
            {
                if (instance == null)
                    instance = new ConnectUserRelatedDataLoader();
            }
        }
        return instance;
    }

    private ConnectUserRelatedDataLoader()
    {
    }

    public boolean isBusy()
    {
        return busy;
    }

    public boolean startLoading(Context context, boolean diffUpdateSuccess)
    {
        // Stored before the busy check, so a refused call still changes whether the running chain
        // shows its completion message.
        this.diffUpdateSuccess = diffUpdateSuccess;
        if (busy)
        {
            return false;
        }

        busy = true;
        this.context = context;
        SQLiteDataHelper sqLiteDataHelper = null;
        // The helper is released in finally only when it was obtained, so the database helper's
        // reference count stays balanced even if a read throws.
        try
        {
            sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            netInvitationsAllowed = ConfigUnits.getBoolean(sqLiteDataHelper,
                                                           "networkingInvitationsEnabled");
            currentUserId = NetworkingUtils.ensureSelfUserExist(sqLiteDataHelper);
        }
        finally
        {
            if (sqLiteDataHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        goStage1();

        // Reads false only if the chain has already reached finish by the time goStage1 returns.
        return busy;
    }

    private void goStage1()
    {
        // Invitations are skipped when the config disables them or no self user id was obtained
        // (-1).
        if(!netInvitationsAllowed || currentUserId == -1){
            goStage2();
            return;
        }

        GetInvitationsTask getInvitationsTask = new GetInvitationsTask(context, currentUserId)
        {
            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // Listeners are told about invitations before public events start loading.
                ConnectUserRelatedDataLoader.this.context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(ConnectUserRelatedDataLoader.this.context,
                                                                                       "INVITATION_NOTIFICATION")));
                goStage2();
            }

            @Override
            protected void onCancelled(Void aVoid)
            {
                super.onCancelled(aVoid);
                ConnectUserRelatedDataLoader.this.finish();
            }
        };
        getInvitationsTask.execute();
    }

    private void goStage2()
    {
        new GetPublicEventsTask(context)
        {
            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                goStage3();
            }

            @Override
            protected void onCancelled(Boolean aBoolean)
            {
                super.onCancelled(aBoolean);
                ConnectUserRelatedDataLoader.this.finish();
            }
        }.execute();
    }
    private void goStage3(){
        new FetchMMUserRatingsTask(context, 0, false, false){
            @Override
            protected void onPostExecute(Map<String, Object> stringObjectMap)
            {
                super.onPostExecute(stringObjectMap);
                goStage4();
            }

            @Override
            protected void onCancelled(Map<String, Object> stringObjectMap)
            {
                super.onCancelled(stringObjectMap);
                ConnectUserRelatedDataLoader.this.finish();
            }
        }.safeExecute();
    }

    private void goStage4(){
        new FetchMMUserMatchesTask(context, null){
            @Override
            protected void onPostExecute(List<Integer> integers)
            {
                // The final stage broadcasts the matches update, optionally shows the completion
                // snackbar, broadcasts the diff-update action, and then ends the chain.
                ConnectUserRelatedDataLoader.this.context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(ConnectUserRelatedDataLoader.this.context,
                        "MATCHED_USERS_NOTIFICATION")));
                if(diffUpdateSuccess){
                    CancelableSnackBar.show(null, ConnectUserRelatedDataLoader.this.context, R.string.update_complete, 0).show();
                }

                ConnectUserRelatedDataLoader.this.context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(),
                        "action_diff_update")));

                ConnectUserRelatedDataLoader.this.finish();
            }

            @Override
            protected void onCancelled()
            {
                ConnectUserRelatedDataLoader.this.finish();
            }
        }.safeExecute();
    }

    /**
     * Clearing the context lets the next startLoading supply a fresh one, and the old one is no
     * longer held between runs.
     */
    private void finish()
    {
        context = null;
        busy = false;
    }
}
