/*
 * Base for tasks that take no parameters and run through safeExecute, optionally with a progress
 * dialog. KEY_ID and KEY_VERSION are placeholders that subclasses replace in URL templates.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zalsano.vanoord.widgets.CustomProgressDialog;

/**
 * Base task with an optional progress dialog
 */

public abstract class BaseAsyncTask<T> extends AsyncTaskCompat<Void, Void, T> {
    public final static String KEY_ID = "{id}";
    public final static String KEY_VERSION = "{version}";

    private CustomProgressDialog progress;
    private Context context;
    private boolean isNeedProgress = false;

    public BaseAsyncTask() {

    }

    public BaseAsyncTask(Context context) {
        this.context = context;
    }

    protected BaseAsyncTask(Context context, boolean isNeedProgress) {
        this.context = context;
        this.isNeedProgress = isNeedProgress;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        if (isNeedProgress) {
            progress = new CustomProgressDialog(context);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task and interrupts its background thread,
                    // so AsyncTask then skips onPostExecute.
                    cancel(true);
                    progress = null;
                }
            });
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // Subclasses that override onPostExecute must call this to dismiss the dialog. Here
        // progress is null when no dialog was asked for or when it was cancelled.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * run task with executor if API>=Honeycomb
     *
     * @return task
     */
    public AsyncTask execute() {
        return safeExecute();
    }
}
