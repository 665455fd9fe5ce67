/*
 * Shows short text messages in a single reused toast with a custom text view, created lazily from
 * the SDK context. showToast hands itself off through ThreadManager.post when not on the main
 * looper. It then makes sure the toast exists and sets its text before showing it, so all messages
 * share one toast instance.
 */
package sh.lilith.lilithchat.common.notify;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;

public class ToastHelper {

    /**
     * Shared by every call. Both stay null until a context is available.
     */
    private static Toast toast;
    private static TextView toastView;

    public static void showToast(final String txt) {
        // Null or empty text returns before any thread hop.
        if (txt == null || txt.isEmpty()) {
            return;
        }
        // Off the main looper, the same call is handed to ThreadManager.post and handled again on
        // re-entry.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    showToast(txt);
                }
            });
            return;
        }
        ensureToast();
        // ensureToast leaves it null when there is no context, so the message is only logged and
        // dropped.
        if (toast == null) {
            Logger.debug("sToast is null, will not show toast...");
            return;
        }
        // current is main thread.
        toastView.setText(txt);
        toast.show();
    }

    /**
     * Double-checked creation under the class lock. With no context nothing is created, and a
     * later call tries again. The toast sits at the bottom centre, raised by 80 dp.
     */
    public static void ensureToast() {
        if (toast == null) {
            synchronized (ToastHelper.class) {
                if (toast == null) {
                    Context context = LilithChatInternal.getContext();
                    if (context != null) {
                        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                        toastView = (TextView) LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_layout_toast, null);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, CommonUtil.dpToPx(context, 80.0F));
                    }
                }
            }
        }
    }
}
