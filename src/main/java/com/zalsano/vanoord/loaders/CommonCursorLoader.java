/*
 * Loads a Cursor on a background thread by handing the constructor's context and arguments to a
 * CursorLoaderWorker, and manages that cursor's lifetime. The last cursor is cached and
 * redelivered on start. It is closed when a different one replaces it, when a load is cancelled,
 * or on reset.
 */
package com.zalsano.vanoord.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

public class CommonCursorLoader extends AsyncTaskLoader<Cursor> {

	private Context context;
	private Cursor mCursor;
	private Bundle mArguments;
	private CursorLoaderWorker mLoadWorker;	
	
	public CommonCursorLoader(Context context, Bundle mArguments, CursorLoaderWorker mLoadWorker) {		
		super(context);
		this.context = context;
		this.mArguments = mArguments;
		this.mLoadWorker = mLoadWorker;
	}	

	public Cursor loadInBackground() {
		return mLoadWorker.loadCursor(context, mArguments);
	}

	/**
	 * The old cursor is closed only when a different one replaces it, so redelivering the cached
	 * cursor keeps it open. Listeners get results only while the loader is started.
	 */
	public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // A result came in after the loader was reset
            releaseResources(mCursor);
            mCursor = null;
            return;
        } 
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (oldCursor !=null && oldCursor != mCursor) {
            releaseResources(oldCursor);
        }

        if (isStarted()) {
            super.deliverResult(mCursor);
        }		
	}

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // The cached cursor is reused unless content changed, and a load is forced when none is
        // cached.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        releaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        releaseResources(mCursor);
        mCursor = null;
    }	
    
    private void releaseResources(Cursor cursor) {
        // The Cursor needs to be closed
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }    
	
	/**
	 * Called from loadInBackground, so it runs off the main thread.
	 */
	public static interface CursorLoaderWorker {
		public Cursor loadCursor(Context context, Bundle mArguments);
	}

}
