// Stand-in for Firebase Cloud Messaging (firebase-messaging, not served in a version that fits): FirebaseMessagingService.
// Written from the app's callers (CustomFirebaseMessagingService extends it).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service handed the app's push messages. It is started with the action {@link #ACTION_MESSAGE}
 * and the message's data as extras, and hands them to {@link #onMessageReceived(RemoteMessage)}
 * on a worker thread.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    /**
     * Called for every message that arrives.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Every start with this action becomes a message; Firebase's service also reports deleted
        // and sent messages and shows notification payloads itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
