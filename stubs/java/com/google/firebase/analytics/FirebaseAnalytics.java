/*
 * Stand-in for Firebase Analytics (see com.google.firebase.FirebaseApp). It is not the service: logEvent
 * records each event ("name bundle") in memory, which is what the service would receive.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name is kept here; Firebase drops names not of 1 to 40 letters, digits or underscores.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(name + " " + params);
        }
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String METHOD = "method";
    }
}
