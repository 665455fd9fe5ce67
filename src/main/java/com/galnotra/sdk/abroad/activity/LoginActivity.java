/*
 * Main login screen. It shows the protocol widget when the runtime flag is set. Through
 * addStrategy, it adds a button for each enabled type among quick, Facebook, Google and Google
 * Plus/Games, in that order. It shows the account login button only when that type is enabled.
 * Strategy clicks and the account button both require the protocol box to be checked while the
 * widget is visible. The account button opens RegisterActivity, and results and back-press
 * handling come from BaseLoginActivity.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnotra.sdk.R;
import com.galnotra.sdk.ButtonClickListener;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.abroad.widget.ProtocolWidget;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Login activity.
 */
@NotifyLifeCycle
public class LoginActivity extends BaseLoginActivity implements View.OnClickListener {

    private ViewGroup loginButtonGroup;
    private ProtocolWidget protocolWidget;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base setContentView applies the background and captures loginView, and it must run
        // before the findViewById calls below.
        setContentView(R.layout.lilith_sdk_abroad_activity_login);
        loginButtonGroup = (ViewGroup) findViewById(R.id.login_btn_group);
        protocolWidget = (ProtocolWidget) findViewById(R.id.widget_protocol);
        loginButton = (Button) findViewById(R.id.lilith_login_btn);

        SdkRuntime rt = SdkRuntime.getInstance();
        // The widget's visibility also decides whether clicks require agreement, so a hidden
        // widget means no protocol check is made.
        if (rt.isShowLilith()) {
            protocolWidget.setVisibility(View.VISIBLE);
        } else {
            protocolWidget.setVisibility(View.GONE);
        }

        // The order of these blocks sets the order of the buttons in loginButtonGroup.
        if (StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_QUICK_LOGIN)){
            BaseLoginStrategy quickLoginStrategy = StrategyRegistry.createLoginStrategy(this,
                    LoginType.TYPE_QUICK_LOGIN,
                    this
            );
            addStrategy(quickLoginStrategy,loginButtonGroup,null);
        }

        if (StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_FACEBOOK_LOGIN)) {
            BaseLoginStrategy facebookLoginStrategy = StrategyRegistry.createLoginStrategy(this,
                    LoginType.TYPE_FACEBOOK_LOGIN,
                    this
            );
            addStrategy(facebookLoginStrategy,loginButtonGroup,null);
        }

        if (StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_GOOGLE_LOGIN)) {
            BaseLoginStrategy googleLoginStrategy = StrategyRegistry.createLoginStrategy(this,
                    LoginType.TYPE_GOOGLE_LOGIN,
                    this
            );
            addStrategy(googleLoginStrategy,loginButtonGroup,null);
        }

        if (StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN)) {
            BaseLoginStrategy googlePlusOrGamesLoginStrategy = StrategyRegistry.createLoginStrategy(this,
                    LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN,
                    this
            );
            addStrategy(googlePlusOrGamesLoginStrategy, loginButtonGroup,null);
        }

        // The account login button appears only when its type is enabled, and otherwise it is
        // removed from the layout with GONE.
        if (StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_LILITH_LOGIN)) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(new ButtonClickListener(this));
        } else {
            loginButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onStrategyClick(View strategyView, BaseLoginStrategy strategy) {
        // Returning true stops the click before super.onStrategyClick can show the connecting
        // dialog.
        if (protocolWidget != null && protocolWidget.getVisibility() == View.VISIBLE) {
            if (!InputValidator.checkProtocolAgreed(this, protocolWidget.getChecked())) {
                return true;
            }
        }
        return super.onStrategyClick(strategyView, strategy);
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            if (protocolWidget != null && protocolWidget.getVisibility() == View.VISIBLE) {
                if (!InputValidator.checkProtocolAgreed(this, protocolWidget.getChecked())) {
                    return;
                }
            }
            // The account button leads to RegisterActivity only after the same protocol check used
            // for strategy clicks.
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("show_register", false);
            startActivity(intent);
        }
    }

}
