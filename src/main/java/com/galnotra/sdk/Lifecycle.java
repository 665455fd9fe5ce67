/*
 * Start and teardown hooks; KeyedCache forwards onDestroy to any held value implementing this
 * interface.
 */
package com.galnotra.sdk;

public interface Lifecycle {
    void onCreate();
    void onDestroy();
}
