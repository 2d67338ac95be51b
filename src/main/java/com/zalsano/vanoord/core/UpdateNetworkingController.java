/*
 * Runs a two-stage refresh as a single process-wide job. It first fetches networking messages,
 * then fetches user ratings if requested, and finally opens the given activity and dismisses the
 * optional progress dialog. The stages are chained from the tasks' completion callbacks, and the
 * two task fields act as the busy flag, so another startProcess is rejected until both are
 * cleared. Cancelling, whether through cancel() or the progress dialog, stops the tasks and
 * dismisses the dialog.
 */
package com.zalsano.vanoord.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.tasks.FetchMMUserRatingsTask;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.widgets.CustomProgressDialog;

import java.util.Map;

public class UpdateNetworkingController {
    public static final String ARG_ANALYTICS_TITLE = "analytics_title";
    private static UpdateNetworkingController instance;
    private FetchNetworkingMessagesTask    mFetchMessagesTask;
    private FetchMMUserRatingsTask mFetchRatingsTask;
    private CustomProgressDialog        mDiffUpdProgress;
    /**
     * Kept from startProcess and read by goSecondStage once the messages task has finished.
     */
    private boolean                     needUpdateRatings;
    private Intent                      onCompletionIntent;
    private Context                     mContext;

    public static UpdateNetworkingController getInstance() {
        if (instance == null) {
            synchronized (UpdateNetworkingController.class) {
                if (instance == null) {
                    instance = new UpdateNetworkingController();
                }
            }
        }
        return instance;
    }

    private UpdateNetworkingController() {
    }

    /**
     * Busy while either task field is set; the fields are cleared in the tasks' completion and
     * cancel callbacks or by cancel().
     */
    public boolean isInProgress() {
        return mFetchMessagesTask != null || mFetchRatingsTask != null;
    }

    public void cancel() {
        if (mFetchMessagesTask != null) {
            mFetchMessagesTask.cancel(true);
            mFetchMessagesTask = null;
        }

        if (mFetchRatingsTask != null) {
            mFetchRatingsTask.cancel(true);
            mFetchRatingsTask = null;
        }

        if (mDiffUpdProgress != null) {
            mDiffUpdProgress.dismiss();
            mDiffUpdProgress = null;
        }
    }

    /**
     * Throws IllegalStateException while a run is still active. context must be a BaseActivity
     * when onCompletionIntent is non-null, because startIntent casts it to launch the intent.
     */
    public void startProcess(Context context, boolean needUpdateRatings, Intent onCompletionIntent, boolean showProgress, boolean showErrorsIfCancelled) {
        if (isInProgress()) {
            throw new IllegalStateException("Previous request is still being processed");
        }
        this.onCompletionIntent = onCompletionIntent;
        mContext = context;
        this.needUpdateRatings = needUpdateRatings;


        if (showProgress) {
            startProgress(context);
        }

        mFetchMessagesTask = new FetchNetworkingMessagesTask(context, false, showErrorsIfCancelled) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // goSecondStage runs before this field is cleared, so isInProgress stays true
                // through the hand-off to the ratings task.
                goSecondStage();
                mFetchMessagesTask = null;
            }

            @Override
            protected void onCancelled(Boolean success) {
                super.onCancelled(success);
                mFetchMessagesTask = null;
                // A cancelled first stage ends the run here, with no second stage and no intent
                // started.
                resetProcessDismissProgress();
            }
        };


        mFetchMessagesTask.execute();
    }

    private void goSecondStage() {
        if (needUpdateRatings) {
            // Starts only after the messages task has finished; its completion launches the intent
            // and ends the run.
            mFetchRatingsTask = new FetchMMUserRatingsTask(mContext, 0, false, false) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Map<String, Object> stringObjectMap) {
                    super.onPostExecute(stringObjectMap);
                    mFetchRatingsTask = null;
                    startIntent(onCompletionIntent);
                    resetProcessDismissProgress();

                }

                @Override
                protected void onCancelled(Map<String, Object> stringObjectMap) {
                    super.onCancelled(stringObjectMap);
                    mFetchRatingsTask = null;
                    resetProcessDismissProgress();
                }
            };
            mFetchRatingsTask.safeExecute();
        } else {
            // Without the ratings stage, the run ends right after the messages stage.
            startIntent(onCompletionIntent);
            resetProcessDismissProgress();
        }
    }

    private void startIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // An optional analytics title extra is reported before the activity opens.
        String analyticsTitle = intent.getStringExtra(ARG_ANALYTICS_TITLE);
        if (analyticsTitle != null) {
            ActivityUnits.sendGoogleAnalytics(mContext, analyticsTitle);
        }
        ((BaseActivity)mContext).startActivityForResult(intent, 0);
    }

    private void startProgress(Context context) {
        mDiffUpdProgress = new CustomProgressDialog(context);
        // Cancelling the dialog cancels the whole run through the singleton.
        mDiffUpdProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdateNetworkingController.getInstance().cancel();
            }
        });
    }

    /**
     * Clears the pending intent and dismisses any dialog; the callers clear the task fields
     * themselves.
     */
    private void resetProcessDismissProgress() {
        onCompletionIntent = null;
        if (mDiffUpdProgress != null) {
            mDiffUpdProgress.dismiss();
            mDiffUpdProgress = null;
        }
    }
}
