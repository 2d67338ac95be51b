package com.zalsano.vanoord.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsano.vanoord.core.CoreApplication;
import com.zalsano.vanoord.network.Network;

/**
 * Class checks on change property Network in the CoreApplication.
 * A uploading suggests for suggest proceeds in the case changes of state no availability and availability.
 *
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts the upload service only on an unavailable-to-available transition; the previous state
     * is kept in CoreApplication.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetworkAvailable = Network.isNetworkAvailable(context);

        if (!CoreApplication.getPrevNetworkAvailableState() && isNetworkAvailable) {
            Log.d("UploadSuggest", "Network receiver: Become available");

            // запускаем сервис
            context.startService(
                    new Intent(context, UploadSuggestAndSwipeService.class)
                            .putExtra("start_source", "inet_change"));
        } else if (CoreApplication.getPrevNetworkAvailableState() && !isNetworkAvailable) {
            Log.d("UploadSuggest", "Network receiver: Connection lost");
        } else {
            Log.d("UploadSuggest", "Network receiver: No availability state changed");
        }

        // Saved after the comparison so the next broadcast compares against this result.
        CoreApplication.setPrevNetworkAvailableState(isNetworkAvailable);
    }
}
