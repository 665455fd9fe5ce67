/*
 * Subclass of LilithSDK that adds two account operations for games drawing their own screens.
 * switchOrLinkAccount only launches UILessSwitchOrLinkActivity from the given activity.
 * clearAutoLogin keeps the parent's result and also reports it to the registered observers as a
 * logout event.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.observer.UILessSDKObserver;

/**
 * Entry of the UI-less edition: the game draws its own screens and calls these for the account steps.
 */
public class LilithUILess extends LilithSDK {

    /** Opens the screen that switches to, or links the current account with, a third-party account. */
    public void switchOrLinkAccount(Activity activity) {
        // A null activity is ignored, and no observer is called.
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, UILessSwitchOrLinkActivity.class));
    }

    /** Logs out (no auto login next time) and tells the observers whether it worked. */
    @Override
    public boolean clearAutoLogin() {
        boolean success = super.clearAutoLogin();
        notifySDKObservers(new Object[]{UILessSDKObserver.EVENT_LOGOUT, success});
        return success;
    }
}
