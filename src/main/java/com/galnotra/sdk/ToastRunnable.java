/*
 * A Runnable holding a context and a message that shows a long-duration toast from
 * ToastHelper.makeText when run; ResourceUtil.showToastForCode posts it to the main thread.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Context context;
    final String message;

    ToastRunnable(Context context, String msg) {
        this.context = context;
        this.message = msg;
    }

    @Override
    public void run() {
        ToastHelper.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
