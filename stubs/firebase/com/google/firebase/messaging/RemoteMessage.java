// Stand-in for Firebase Cloud Messaging (firebase-messaging, not served in a version that fits): RemoteMessage.
// Written from the app's callers (CustomFirebaseMessagingService.onMessageReceived).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data payload as string pairs.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    /**
     * @param extras the message's data, as the push service puts it into the service's intent;
     *               values that are not strings are left out
     */
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Every string extra is kept; Firebase's getData leaves out reserved keys such as
                // from and those starting with google.
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
