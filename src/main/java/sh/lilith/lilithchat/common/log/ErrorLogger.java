/*
 * Sends logs to the host app as broadcast intents whose action is the package name plus
 * ".lilith.error.log", carrying log_type and a log_info text that starts with the current user's
 * id. logRateLimited throttles using a counter and window start shared by all its callers in the
 * process, while broadcastLog sends on every call.
 */
package sh.lilith.lilithchat.common.log;

import android.content.Context;
import android.content.Intent;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.SessionManager;

public class ErrorLogger {
    /**
     * Calls counted in the current window; set back to 0 by the first call that arrives after the
     * window has lapsed.
     */
    private static int errorCount = 0;
    private static long windowStart = System.currentTimeMillis();

    // Broadcasts at most 5 error logs per one-minute window
    public static void logRateLimited(String info, String logType) {
        boolean needLog = false;

        long now = System.currentTimeMillis();
        long diff = now - windowStart;

        // Trace: the first window starts at class load, so its calls count 1 to 4 and broadcast,
        // and the fifth reaches 5 and is dropped; a call 60 s or more after windowStart resets the
        // count to 0 and broadcasts, then four more follow, five per later window.
        if (diff < 60000L) {
            errorCount = errorCount + 1;
        } else {
            windowStart = System.currentTimeMillis();
            errorCount = 0;
        }

        // The count rises even for calls that later return early, such as one with null info, so
        // those calls still use up the window's quota.
        needLog = errorCount < 5;

        if (needLog) {
            Intent intent = new Intent();
            Context context = LilithChatInternal.getContext();
            String packageName = null;

            if (context != null) {
                if (info == null) {
                    return;
                }

                packageName = context.getPackageName();

                if (packageName == null) {
                    return;
                }

                UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                String userId = "";

                // No current user or a uid of 0 or less leaves userId empty, giving "userId=,
                // errorInfo=...".
                if (userInfo != null && userInfo.uid > 0) {
                    userId = String.valueOf(userInfo.uid);
                }

                intent.setAction(packageName + ".lilith.error.log");
                intent.putExtra("log_type", logType);
                intent.putExtra("log_info", String.format("userId=%s, errorInfo=%s", userId, info));

                context.sendBroadcast(intent);
            }
        }
    }

    public static void broadcastLog(String logType, String info) {
        Intent intent = new Intent();
        Context context = LilithChatInternal.getContext();
        String packageName = null;

        if (context != null) {
            packageName = context.getPackageName();

            if (packageName == null) {
                return;
            }

            UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
            String userId = "";

            if (userInfo != null && userInfo.uid > 0) {
                userId = String.valueOf(userInfo.uid);
            }

            intent.setAction(packageName + ".lilith.error.log");
            intent.putExtra("log_type", logType);

            // Unlike logRateLimited, a null info still broadcasts, with log_info holding only the
            // user id.
            if (info != null) {
                intent.putExtra("log_info", String.format("userId=%s, info=%s", userId, info));
            } else {
                intent.putExtra("log_info", String.format("userId=%s", userId));
            }

            context.sendBroadcast(intent);
        }
    }

    public static void logInfo(String info) {
        broadcastLog(info, null);
    }

}
