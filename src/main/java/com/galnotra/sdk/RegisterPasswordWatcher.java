/*
 * Updates the register form's password icon after each edit. The text is checked by
 * validatePassword with a null activity, so no toast appears. The input gets the dim icon while
 * the check fails and the normal icon once it passes. The other two callbacks do nothing.
 */
package com.galnotra.sdk;

import android.text.Editable;
import android.text.TextWatcher;

import com.galnotra.sdk.abroad.activity.RegisterActivity;

public class RegisterPasswordWatcher implements TextWatcher {
    final RegisterActivity activity;

    public RegisterPasswordWatcher(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        return;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!InputValidator.validatePassword(null, s)) {
            ResourceUtil.setLeftDrawable(RegisterActivity.getPasswordInput(activity),
                    R.drawable.lilith_sdk_abroad_login_password_left_icon_dim);
        } else {
            ResourceUtil.setLeftDrawable(RegisterActivity.getPasswordInput(activity),
                    R.drawable.lilith_sdk_abroad_login_password_left_icon);
        }
    }
}
