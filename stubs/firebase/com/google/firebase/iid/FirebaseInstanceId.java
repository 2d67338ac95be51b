// Stand-in for Firebase Instance ID (firebase-iid, not served in a version that fits): FirebaseInstanceId.
// Written from the app's callers (CustomFirebaseInstanceIDService.onTokenRefresh).
package com.google.firebase.iid;

import java.util.UUID;

/**
 * This install's push registration token. The stand-in makes the token here, once per process,
 * instead of fetching it from the push service.
 */
public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The registration token, made on first use.
     */
    public synchronized String getToken() {
        if (token == null) {
            // The token is made locally as random hex; Firebase's getToken fetches it from the
            // service and can return null until it arrives.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
