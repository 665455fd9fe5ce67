/*
 * Abstract base that fixes the lifecycle: setCaller stores the SDK, and the final init and destroy
 * forward to the subclass's initialize and deinitialize hooks, so subclasses override the hooks,
 * never init or destroy.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

/**
 * Base of the customer-service back ends. LilithSDK loads a subclass by name, hands itself in with
 * setCaller, then calls init and later destroy.
 */
public abstract class CustomerServiceProxy implements CustomerServiceInterface {

    private LilithSDK caller;

    /**
     * The game data last handed to a screen or to saveExtraInfo.
     */
    protected Bundle gameInfoBundle;

    public final void setCaller(LilithSDK sdk) {
        caller = sdk;
    }

    /**
     * Returns whatever setCaller stored, typed as AbstractLilithSDK, so it is null until setCaller
     * runs.
     */
    public final AbstractLilithSDK getSdk() {
        return caller;
    }

    public final void init(Context context) {
        initialize(context);
    }

    public final void destroy() {
        deinitialize();
    }

    public abstract void setLocale(Locale locale);

    protected abstract void initialize(Context context);

    protected abstract void deinitialize();
}
