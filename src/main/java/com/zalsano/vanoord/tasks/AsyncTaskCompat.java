/*
 * Adds one start method to AsyncTask that picks the executor by platform version: the shared
 * thread pool where the platform has executeOnExecutor, plain execute otherwise. Subclasses
 * implement the usual AsyncTask methods and only change how they are started.
 */
package com.zalsano.vanoord.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask whose safeExecute runs it on the thread pool, so tasks started together run in
 * parallel rather than one after another.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * run task with executor if API>=Honeycomb
     *
     * @return task
     */
    @SafeVarargs
    @SuppressLint("NewApi")
    public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
        // From Honeycomb on, the default executor is serial; the thread pool lets tasks run in
        // parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Tasks started this way do not wait for each other, so their results may arrive in
            // any order.
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            // On older versions execute is used as is.
            return execute(params);
        }
    }
}
