/*
 * Keeps the password field's left icon in step with what was typed: after every edit the text is
 * checked by InputValidator.validatePassword, and the field gets the dim drawable while the check
 * fails and the normal one once it passes. The two other TextWatcher callbacks do nothing.
 */
package com.galnotra.sdk;

import android.text.Editable;
import android.text.TextWatcher;

import com.galnotra.sdk.abroad.activity.FindPassByEmailActivity;

public class FindPassPasswordWatcher implements TextWatcher {

    final FindPassByEmailActivity activity;

    public FindPassPasswordWatcher(FindPassByEmailActivity
                                           activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        return;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        return;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The null activity stops the validator from showing a toast, so typing only changes the
        // icon.
        if (!InputValidator.validatePassword(null, s)) {
            ResourceUtil.setLeftDrawable(FindPassByEmailActivity.getPasswordEdit(activity),
                    R.drawable
                            .lilith_sdk_abroad_login_password_left_icon_dim);
        } else {
            ResourceUtil.setLeftDrawable(FindPassByEmailActivity.getPasswordEdit(activity),
                    R.drawable.lilith_sdk_abroad_login_password_left_icon);
        }
    }

}
