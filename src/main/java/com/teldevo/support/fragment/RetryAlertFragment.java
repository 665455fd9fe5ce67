/*
 * Offers three choices for a message identified by a long id. Retry calls the host's
 * resendTextMessage, delete calls deleteTextMessage, and cancel only closes the dialog. The host
 * activity must be a ChatActivity, because onCreateDialog casts to it.
 */
package com.teldevo.support.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

public class RetryAlertFragment extends DialogFragment {

    private static final String ID = "id";

    public static final int RESULT_OK = 0;
    public static final int RESULT_DELETE = 1;
    public static final int RESULT_CANCEL = 2;

    public RetryAlertFragment() {
    }

    public static RetryAlertFragment newInstance(long id) {
        RetryAlertFragment fragment = new RetryAlertFragment();
        Bundle args = new Bundle();
        args.putLong(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id comes from the arguments set by newInstance; if that argument is missing, getLong
        // yields 0.
        final long id = getArguments().getLong(ID);
        // The activity is captured once as final so the button listeners can reach it; a host of
        // any other type makes this cast throw ClassCastException.
        final ChatActivity activity = (ChatActivity) getActivity();

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dk__retry_prompt)
                .setPositiveButton(R.string.dk__retry_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        activity.resendTextMessage(id);
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.dk__retry_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        activity.deleteTextMessage(id);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.dk__retry_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
