/*
 * Shows an alert with a failure message and one button that only closes the dialog. newInstance
 * stores the message in the fragment arguments so it survives recreation, and onCreateDialog falls
 * back to a string resource when the message is null or empty.
 */
package com.teldevo.support.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.teldevo.support.R;

public class FailedAlertFragment extends DialogFragment {
    private static final String MESSAGE = "message";

    /**
     * The public no-argument constructor lets the framework recreate the fragment; use newInstance
     * to supply the message.
     */
    public FailedAlertFragment() {
    }

    public static FailedAlertFragment newInstance(String message) {
        FailedAlertFragment fragment = new FailedAlertFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(MESSAGE);

        if (TextUtils.isEmpty(message)) {
            message = getResources().getString(R.string.dk__submit_failed_alert);
        }

        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getContext().getText(R.string.dk__failed_alert_ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
