/*
 * TextWatcher for the phone field that acts only after each edit: it marks the field's left icon
 * selected while text is present and asks the activity to recompute the acquire and submit
 * buttons.
 */
package com.galnotra.sdk;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

/**
 * Phone field of the phone binding screen: marks the field's icon while a number is typed and
 * re-checks both buttons.
 */
public class PhoneTextWatcher implements TextWatcher {
    final PhoneAssociateActivity activity;

    public PhoneTextWatcher(PhoneAssociateActivity activity) {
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
        // Clearing the field unselects the icon; any character, even a space, selects it.
        PhoneAssociateActivity.getPhoneLeftImage(activity).setSelected(!TextUtils.isEmpty(s));
        PhoneAssociateActivity.refreshAcquireButton(activity);
        PhoneAssociateActivity.refreshSubmitButton(activity);
    }
}
