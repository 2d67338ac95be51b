/*
 * IntentService with a named worker thread whose onHandleIntent is empty, so each delivered intent
 * is consumed without effect.
 */
package com.zalsano.vanoord.service;

import android.app.IntentService;
import android.content.Intent;

public class UploadSuggestAndSwipeResultsService extends IntentService {

    public UploadSuggestAndSwipeResultsService() {
        super("UploadSuggestAndSwipeResultsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
