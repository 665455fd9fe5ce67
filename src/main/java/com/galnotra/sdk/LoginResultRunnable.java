/*
 * Delivers a pre-login success code and extras to the strategy's PreLoginListener through
 * onPreLoginSuccess when run, so the call can be posted to a chosen thread.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

import java.util.Map;

public class LoginResultRunnable implements Runnable {
    final BaseLoginStrategy strategy;
    final int resultCode;
    final Map extras;

    public LoginResultRunnable(final BaseLoginStrategy strategy,
                               final int resultCode,
                               final Map extras){
        this.strategy = strategy;
        this.resultCode = resultCode;
        this.extras = extras;
    }

    @Override
    public void run() {
        // A null listener would throw on the next line.
        BaseLoginStrategy.PreLoginListener listener = strategy.listener;
        // The listener is looked up at run time, so the one current when the task runs receives
        // the call.
        listener.onPreLoginSuccess(this.resultCode, this.extras, strategy);
    }
}
