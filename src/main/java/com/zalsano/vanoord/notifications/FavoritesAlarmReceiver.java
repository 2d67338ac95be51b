/*
 * Starts FavoritesSendService whenever this receiver gets a broadcast, ignoring the intent's
 * action and extras.
 */
package com.zalsano.vanoord.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FavoritesAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_SEND_FAVORITES_ALARM = "ACTION_SEND_FAVORITES_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, FavoritesSendService.class));
	}

}
