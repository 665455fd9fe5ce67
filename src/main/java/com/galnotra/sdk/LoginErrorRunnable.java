/*
 * Delivers a pre-login failure code and extras to the strategy's PreLoginListener when run, so the
 * call can be posted to a chosen thread.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

import java.util.Map;

public class LoginErrorRunnable implements Runnable {
    final BaseLoginStrategy strategy;
    final int resultCode;
    final Map extras;

    public LoginErrorRunnable(final BaseLoginStrategy strategy,
                              final int resultCode,
                              final Map extras){
        this.strategy = strategy;
        this.resultCode = resultCode;
        this.extras = extras;
    }

    @Override
    public void run() {
        // The listener is read when the task runs, not when it is built, so a listener set after
        // posting is the one called.
        BaseLoginStrategy.PreLoginListener listener = strategy.listener;
        listener.onPreLoginFailure(resultCode, this.extras, strategy);
    }
}
