/*
 * Starts UploadSuggestAndSwipeService on each received broadcast, tagging the start with the
 * source "alarm" so the service can tell it apart from network-triggered starts.
 */
package com.zalsano.vanoord.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadSuggestAndSwipeAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_NAME_FOR_INTENT = "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Запускаем сервис
        context.startService(
                new Intent(context, UploadSuggestAndSwipeService.class)
                        .putExtra("start_source", "alarm"));
    }
}
