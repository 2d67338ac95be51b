// Stand-in for Firebase Instance ID (firebase-iid, not served in a version that fits): FirebaseInstanceIdService.
// Written from the app's callers (CustomFirebaseInstanceIDService extends it).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service told when the registration token changes. It is started with the action
 * {@link #ACTION_TOKEN_REFRESH}, and then calls {@link #onTokenRefresh()}.
 */
public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    /**
     * Called when {@link FirebaseInstanceId#getToken()} has a new token.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            // Only a start with this action calls it; in Firebase the SDK itself starts the call
            // when the token changes.
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
