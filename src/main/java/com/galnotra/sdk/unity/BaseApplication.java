/*
 * Starts the SDK in Application.onCreate, so it is set up before any activity of the process is
 * created.
 */
package com.galnotra.sdk.unity;

import android.app.Application;

import com.galnotra.sdk.LilithSDK;

/**
 * Application of the Unity game: starts the SDK in every process of the app.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LilithSDK.getInstance().init(this);
    }
}
