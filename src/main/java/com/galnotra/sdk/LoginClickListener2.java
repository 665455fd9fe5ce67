/*
 * Routes a login button click. An external click listener on the strategy may handle it by
 * returning true; otherwise the strategy's own login starts.
 */
package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

public class LoginClickListener2 implements View.OnClickListener{
    final BaseLoginStrategy strategy;

    public LoginClickListener2(final BaseLoginStrategy strategy){
        this.strategy = strategy;
    }

    @Override
    public void onClick(View v) {
        boolean clickEvent = false;
        if(strategy.externalClickListener != null){
            clickEvent = strategy.externalClickListener.onLoginButtonClick(v, this.strategy);
        }
        if (!clickEvent) {
            strategy.startLogin();
        }
    }
}
