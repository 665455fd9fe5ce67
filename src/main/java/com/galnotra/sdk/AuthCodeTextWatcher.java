/*
 * Re-evaluates the phone-binding screen's submit button after every edit of the code field,
 * through the activity's static refreshSubmitButton. The before and on callbacks are left empty,
 * so only afterTextChanged acts, once the edit has been applied.
 */
package com.galnotra.sdk;

import android.text.Editable;
import android.text.TextWatcher;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

/**
 * The submit button follows the verification code typed in.
 */
public class AuthCodeTextWatcher implements TextWatcher {
    final PhoneAssociateActivity activity;

    public AuthCodeTextWatcher(PhoneAssociateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        PhoneAssociateActivity.refreshSubmitButton(activity);
    }
}
