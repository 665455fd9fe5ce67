/*
 * Login screen for the account-and-password login type, with a register button that the
 * show_register extra can hide. It pre-fills the player id from the latest stored user of that
 * type and validates both fields on submit. It then shows a loading dialog and hands the work to
 * RegisterHandler for sign-up or to a login strategy for sign-in. Server responses arrive through
 * two observer objects, added in onResume and removed in onPause. These observers reach this
 * activity's inputs and dialog through the static accessors. On success sendLoginResult broadcasts
 * the user's uid, token and login type inside this app and closes all activities.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.AccountDatabaseHelper;
import com.galnotra.sdk.ButtonClickListener;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.PayloadObserver;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RegisterHandler;
import com.galnotra.sdk.RegisterLoginResponseHandler;
import com.galnotra.sdk.RegisterPasswordWatcher;
import com.galnotra.sdk.RegisterPlayerIdWatcher;
import com.galnotra.sdk.RegisterSignupResponseHandler;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.TextDrawable;
import com.galnotra.sdk.ToastHelper;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.activity.CommonTitleActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import sh.lilith.lilithchat.common.ui.DrawableEditText;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class RegisterActivity extends CommonTitleActivity implements View.OnClickListener, BaseLoginStrategy.PreLoginListener,
        DrawableEditText.DrawableClickListener {
    private static final String TAG = "RegisterActivity";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final String EXTRA_SHOW_REGISTER = "show_register";
    private static final int REQUEST_FLAG = 1;
    private LoadingDialog loadingDialog;
    private EditText playerIdInput;
    private Button mainButton;//登录按钮
    private BaseLoginStrategy loginStrategy;
    private Button registerButton;//注册按钮
    private ImageView showPasswordButton;
    /**
     * Defaults to true; when false the register button is hidden and the sign-up observer is never
     * registered.
     */
    private boolean showRegister = true;
    private DrawableEditText passwordInput;

    /**
     * One listener instance is shared by the register, main and show-password buttons.
     */
    private final ButtonClickListener clickListener = new ButtonClickListener(this);
    /**
     * Kept as final fields so onPause removes the very objects that onResume added.
     */
    private final LoginObserver loginResponseHandler = new RegisterLoginResponseHandler(this, this);
    private final PayloadObserver signupResponseHandler = new RegisterSignupResponseHandler(this, this);

    public static LoadingDialog getLoadingDialog(RegisterActivity activity) {
        return activity.loadingDialog;
    }

    /**
     * Lets the response handlers trigger the private sendLoginResult from outside the class.
     */
    public static void broadcastUserInfo(RegisterActivity activity) {
        activity.sendLoginResult();
    }

    public static EditText getPlayerIdInput(RegisterActivity activity) {
        return activity.playerIdInput;
    }

    public static DrawableEditText getPasswordInput(RegisterActivity activity) {
        return activity.passwordInput;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            showRegister = intent.getBooleanExtra(EXTRA_SHOW_REGISTER, true);
        }
        setContentView(R.layout.lilith_sdk_abroad_activity_register);

        playerIdInput = (EditText) findViewById(R.id.player_id);
        passwordInput = (DrawableEditText) findViewById(R.id.pass_word);
        registerButton = (Button) findViewById(R.id.btn_register);
        mainButton = (Button) findViewById(R.id.btn_main);
        showPasswordButton = (ImageView) findViewById(R.id.btn_show_password);

        // Hints show length limits of 6 to 32 for the player id and 6 to 16 for the password;
        // these are display text only, and the checks on submit are done by InputValidator.
        playerIdInput.setHint(getResources().getString(R.string.lilith_sdk_abroad_register_player_id_hint, "6", "32"));
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.setHint(getResources().getString(R.string.lilith_sdk_abroad_register_password_hint, "6", "16"));
        // The id is pre-filled from the most recent stored user of this login type; with no such
        // user the field starts empty.
        AccountDatabaseHelper accountDatabaseHelper = (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
        User user = accountDatabaseHelper.getLatestUser(LoginType.TYPE_LILITH_LOGIN);
        playerIdInput.setText(user == null ? "" : user.getName());
        Editable content = playerIdInput.getText();
        // Puts the cursor after the pre-filled id so typing continues at its end.
        if (!TextUtils.isEmpty(content)) {
            playerIdInput.setSelection(content.length());
        }
        // The left icon is dimmed when the pre-filled id fails validation and shown normally when
        // it passes; this check passes a null context, while the submit checks pass this.
        if (!InputValidator.validatePlayerId(null, content)) {
            ResourceUtil.setLeftDrawable(
                    playerIdInput,
                    R.drawable.lilith_sdk_abroad_login_player_id_left_icon_dim);
        } else {
            ResourceUtil.setLeftDrawable(
                    playerIdInput,
                    R.drawable.lilith_sdk_abroad_login_player_id_left_icon);
        }
        playerIdInput.addTextChangedListener(new RegisterPlayerIdWatcher(this));
        passwordInput.addTextChangedListener(new RegisterPasswordWatcher(this));


        // The right-hand drawable is the forget-password text drawn as a drawable; taps on it
        // reach onDrawableClick with direction 2.
        ResourceUtil.setRightDrawable(passwordInput, new TextDrawable(
                getString(R.string.lilith_sdk_abroad_register_forget_passwd), getResources().getDimensionPixelSize(R.dimen.lilith_sdk_abroad_font_input),
                getResources().getColor(R.color.lilith_sdk_font_content_blue)));

        if (showRegister) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(clickListener);
        } else {
            registerButton.setVisibility(View.GONE);
        }

        mainButton.setOnClickListener(clickListener);
        showPasswordButton.setOnClickListener(clickListener);
        // Enables drawable taps on direction 2, the right side, matching the check in
        // onDrawableClick.
        passwordInput.setDirectionEnable(2);
        passwordInput.setDrawableClickListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Observers are active only while the screen is in the foreground, mirroring onPause;
        // responses that arrive while paused are not delivered to this screen's handlers.
        if (showRegister) {
            addListenerWithType(signupResponseHandler, 0);
        }
        addListenerWithType(loginResponseHandler, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (showRegister) {
            removeListener(signupResponseHandler);
        }
        removeListener(loginResponseHandler);
    }

    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            // showRegister is checked again so a hidden register button can never start a sign-up.
            if (showRegister) {
                String playerId = playerIdInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Either check failing returns before any dialog or request; the ||
                // short-circuits, so an invalid id skips the password check.
                if (!InputValidator.validatePlayerId(this, playerId) || !InputValidator.validatePassword(this, password)) {
                    return;
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new LoadingDialog(this).setMessageRes(R.string.lilith_sdk_abroad_connecting);
                loadingDialog.show();
                // The sign-up result is not handled here; it arrives at signupResponseHandler
                // while the screen is resumed.
                RegisterHandler registerHandler = (RegisterHandler) SdkRuntime.getInstance().getHandler(1);
                registerHandler.register(playerId, password, LoginType.TYPE_LILITH_LOGIN);
            }
        } else if (v == mainButton) {
            String playerId = playerIdInput.getText().toString();
            String password = passwordInput.getText().toString();
            if (!InputValidator.validatePlayerId(this, playerId) || !InputValidator.validatePassword(this, password)) {
                return;
            }

            Map<String, String> loginInfo = new HashMap<String, String>();
            loginInfo.put("player_id", playerId);
            loginInfo.put("pass", password);
            // A new strategy is built for each attempt with this activity as PreLoginListener;
            // only a pre-login failure is handled locally, and the final result reaches
            // loginResponseHandler.
            loginStrategy = StrategyRegistry.createLoginStrategy(this, LoginType.TYPE_LILITH_LOGIN, this);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(this).setMessageRes(R.string.lilith_sdk_abroad_connecting);
            loadingDialog.show();
            loginStrategy.setLoginInfo(loginInfo).startLogin();

        } else if (v == showPasswordButton) {
            Editable content = passwordInput.getText();
            // Toggling visibility does nothing while the password is empty.
            if (content == null || content.length() <= 0) {
                return;
            }
            // Selection is saved before switching the transformation and restored after it, so the
            // cursor stays where it was.
            int startSelection = passwordInput.getSelectionStart();
            int endSelection = passwordInput.getSelectionEnd();
            // A PasswordTransformationMethod means the text is masked, so this branch reveals it
            // and shows the open icon; the other branch masks it again with the dim icon.
            if (passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                passwordInput.setTransformationMethod(null);
                showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.lilith_sdk_abroad_show_password));
            } else {
                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.lilith_sdk_abroad_show_password_dim));
            }
            passwordInput.setSelection(startSelection, endSelection);
        }
    }

    @Override
    public boolean onDrawableClick(View view, int direction, Drawable drawable) {
        if (view == passwordInput) {
            // 2: 右侧的"忘记密码"图标
            if (direction == 2) {
                ToastHelper.makeTextRes(this, R.string.lilith_sdk_abroad_notice_find_pass, 0).show();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPreLoginSuccess(int what, Map<String, String> loginInfo, BaseLoginStrategy strategy) {

    }

    @Override
    public void onPreLoginFailure(int what, Map<String, String> loginInfo, BaseLoginStrategy strategy) {
        // A pre-login failure only closes the loading dialog; the inputs stay as they are for
        // another try.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Sends nothing when the session manager has no user. Otherwise the broadcast is restricted to
     * this app's package and is followed by closeAllActivities, which ends the whole screen flow.
     */
    private void sendLoginResult() {

        UserSessionManager userSessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = userSessionManager.getUser();
        if (user != null) {
            Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
            intent.setPackage(getPackageName());
            intent.putExtra("type", 3);
            intent.putExtra("uid", user.getAppUid());
            intent.putExtra("token", user.getAppToken());
            intent.putExtra("login_type", user.getLoginType());

            sendBroadcast(intent);
            closeAllActivities();
        }
    }
}
