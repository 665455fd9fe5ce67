/*
 * Stand-in for Firebase core (com.google.firebase, served only by Google's repository, not Maven Central).
 * It is not Firebase: initializeApp marks the app initialized, which FirebaseInstanceId needs.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Never null here, unlike Firebase, which gives null without default options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
