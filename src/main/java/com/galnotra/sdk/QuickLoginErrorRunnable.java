/*
 * Shows a quick-login error code through InputValidator.showNetworkError when run. The host
 * activity is fetched from the strategy at run time rather than at construction, and nothing is
 * shown if it is null by then.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.abroad.strategy.login.AbroadQuickLoginStrategy;

public class QuickLoginErrorRunnable implements Runnable {

    final AbroadQuickLoginStrategy strategy;
    final int errCode;

    public QuickLoginErrorRunnable(AbroadQuickLoginStrategy strategy,
                                   int errCode) {
        this.strategy = strategy;
        this.errCode = errCode;
    }

    @Override
    public void run() {
        Activity hostActivity = strategy.getActivity();
        if (hostActivity != null) {
            InputValidator.showNetworkError(hostActivity,
                    errCode);
        }
    }
}
