/*
 * Builds a modal dialog with a title, the activation address text, one single-line code field, and
 * cancel and confirm buttons. The code reaches later requests only through the shared session
 * store (manager 0). The listener passed in must therefore be the one that resumes login, such as
 * ActivateCallback.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Asks for an activation code. The confirm button stores the code in the session extra
 * "activate_code", where the login and register requests pick it up, then calls the listener.
 */
public class ActivateDialog extends NoticeDialog {
    final EditText codeText;

    public ActivateDialog(Context context, final DialogButtonListener listener) {
        super(context);
        codeText = new EditText(context);
        codeText.setSingleLine(true);
        codeText.setHint(R.string.lilith_sdk_activate_code_hint);
        addToContentWrapper(codeText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setTitleTextRes(R.string.lilith_sdk_activate_code_title);
        UserSessionManager session = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        // The auto-login screen leaves the address where a code can be had under "activate_url".
        setContentText(session.getExtra("activate_url"));
        // The back key and outside taps can't close it; only the two buttons do.
        setCancelable(false);
        setLeftButtonRes(R.string.lilith_sdk_abroad_common_cancel, new DialogButtonListener() {
            @Override
            public void onButtonClick(NoticeDialog dialog, int action) {
                dialog.dismiss();
            }
        });
        setRightButtonRes(R.string.lilith_sdk_abroad_common_confirm, new DialogButtonListener() {
            @Override
            public void onButtonClick(NoticeDialog dialog, int action) {
                // The text is trimmed first, so a field of only spaces counts as empty. An empty
                // field keeps the dialog open and does not call the listener.
                String code = codeText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                UserSessionManager session = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
                // The code is written before the listener runs, so a login that the listener
                // starts already finds it.
                session.putExtra("activate_code", code);
                if (listener != null) {
                    listener.onButtonClick(dialog, action);
                }
            }
        });
    }
}
