/*
 * Bridges BaseLoginStrategy's external click hook to BaseLoginActivity.onStrategyClick, passing
 * the clicked view's parent and the strategy; the activity's boolean return tells the strategy
 * whether the click was consumed.
 */
package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.abroad.activity.BaseLoginActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

/**
 * Lets the login screen see a strategy's button click first; true consumes it.
 */
public class LoginClickListener implements BaseLoginStrategy.ExternalClickListener {
    final BaseLoginActivity activity;

    public LoginClickListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLoginButtonClick(View parent, BaseLoginStrategy strategy) {
        return activity.onStrategyClick(parent, strategy);
    }
}
