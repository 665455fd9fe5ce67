/*
 * Resets the password for the account named in the "account_name" extra, which is also shown on
 * screen. The user requests a code through VerifyWidget, whose acquire clicks go to a
 * FindPassVerifyClickListener. The user then enters the code and a new password. onClick, for the
 * confirm button, validates all three inputs, shows a dialog and calls PlayerCodeApi.assocCode.
 * Two response observers are registered only while the screen is resumed. Static getters give
 * other classes access to the dialog, the account name and the password field.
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
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.ButtonClickListener;
import com.galnotra.sdk.FindPassPasswordWatcher;
import com.galnotra.sdk.FindPassResetResponseHandler;
import com.galnotra.sdk.FindPassVerifyClickListener;
import com.galnotra.sdk.FindPassVerifyResponseHandler;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.PlayerCodeApi;
import com.galnotra.sdk.RangeObserver;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StatusObserver;
import com.galnotra.sdk.abroad.widget.VerifyWidget;
import com.galnotra.sdk.base.activity.CommonTitleActivity;
import sh.lilith.lilithchat.common.ui.DrawableEditText;

/**
 * Email verification
 */
public class FindPassByEmailActivity extends CommonTitleActivity implements View.OnClickListener, DrawableEditText.DrawableClickListener {

    private static final String TAG = "FindPassByEmailActivity";

    private TextView emailText;
    private VerifyWidget verifyWidget;
    private DrawableEditText passwordEdit;
    private Button confirmButton;
    private String accountName;
    /**
     * Replaced on each confirm. The previous dialog is dismissed first.
     */
    private LoadingDialog loadingDialog;
    private final ButtonClickListener confirmClickListener = new ButtonClickListener(this);
    private final VerifyWidget.OnAcquireClickListener verifyClickListener = new FindPassVerifyClickListener(this);
    /**
     * Both observers are added in onResume and removed in onPause.
     */
    private final RangeObserver lifecycleCallback = new FindPassVerifyResponseHandler(this);
    private final StatusObserver resultCallback = new FindPassResetResponseHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_abroad_activity_find_pass_email);

        emailText = (TextView) findViewById(R.id.email_text);
        verifyWidget = (VerifyWidget) findViewById(R.id.email_verify);
        passwordEdit = (DrawableEditText) findViewById(R.id.pass_word);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        verifyWidget.setOnAcquireButtonClickListener(verifyClickListener);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        // The hint's two placeholders are filled with "6" and "16". These strings affect only the
        // hint text in this method.
        passwordEdit.setHint(getResources().getString(R.string.lilith_sdk_abroad_register_password_hint, "6", "16"));
        // This value must match the orientation checked in onDrawableClick, so that taps on the
        // right-hand drawable reach the visibility toggle.
        passwordEdit.setDirectionEnable(2);
        passwordEdit.setDrawableClickListener(this);
        passwordEdit.addTextChangedListener(new FindPassPasswordWatcher(this));

        Intent intent = getIntent();
        if (intent != null) {
            accountName = intent.getStringExtra("account_name");
        }

        // A null or empty extra leaves the layout's default text. validatePlayerId then checks the
        // same accountName on confirm.
        if (!TextUtils.isEmpty(accountName)) {
            emailText.setText(accountName);
        }

        confirmButton.setOnClickListener(confirmClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        addListenerWithType(lifecycleCallback, 0);
        addListenerWithType(resultCallback, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeListener(lifecycleCallback);
        removeListener(resultCallback);
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            Editable password = passwordEdit.getText();
            Editable verifyCode = verifyWidget.getVerifyCode();

            // The checks short-circuit in the order password, account, code, so only the first
            // failing check runs.
            if (!InputValidator.validatePassword(this, password)
                    || !InputValidator.validatePlayerId(this, accountName)
                    || !InputValidator.validateVerifyCode(this, verifyCode)) {
                return;
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(this).setMessageRes(R.string.lilith_sdk_abroad_connecting);
            loadingDialog.show();

            PlayerCodeApi codeApi = (PlayerCodeApi) SdkRuntime.getInstance().getHandler(6);
            // The trailing 1 is passed through unchanged, and the Editables are converted to
            // strings here.
            codeApi.assocCode(accountName, password.toString(), verifyCode.toString(), 1);
        }
    }

    @Override
    public boolean onDrawableClick(View view, int orientation, Drawable drawable) {
        // 2 is the right-hand drawable, which toggles password visibility
        if (orientation == 2) {
            Editable text = passwordEdit.getText();
            // A tap on an empty field does nothing, so the visibility state changes only while
            // text is present.
            if (text != null && text.length() > 0) {
                // The selection is saved because switching the transformation method can move the
                // cursor, and it is restored afterward.
                int start = passwordEdit.getSelectionStart();
                int end = passwordEdit.getSelectionEnd();
                // Masked text becomes plain with the show_password icon. Plain text is masked
                // again with the dim icon.
                if (passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    passwordEdit.setTransformationMethod(null);
                    ResourceUtil.setRightDrawable(passwordEdit, R.drawable.lilith_sdk_abroad_show_password);
                } else {
                    passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                    ResourceUtil.setRightDrawable(passwordEdit, R.drawable.lilith_sdk_abroad_show_password_dim);
                }
                passwordEdit.setSelection(start, end);
            }
        }
        // Returns false for every tap, whatever the orientation.
        return false;
    }

    // getters
    public static LoadingDialog getLoadingDialog(FindPassByEmailActivity context) {
        return context.loadingDialog;
    }

    public static String getAccountName(FindPassByEmailActivity context) {
        return context.accountName;
    }

    public static DrawableEditText getPasswordEdit(FindPassByEmailActivity context) {
        return context.passwordEdit;
    }
}
