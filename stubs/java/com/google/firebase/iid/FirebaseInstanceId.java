/*
 * Stand-in for Firebase Instance ID (see FirebaseApp). getToken gives this install's push token: a random id
 * made once the app is initialized, null before (as the service gives none then).
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    /**
     * Never throws here; Firebase throws IllegalStateException while no default FirebaseApp is
     * initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null && FirebaseApp.isInitialized()) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
