/*
 * Positive-button handler for the login error dialog. It parses the task's url, opens it with an
 * ACTION_VIEW intent, then finishes the task's activity.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenUrlClickListener implements DialogInterface.OnClickListener {
    final ShowLoginErrorTask task;

    OpenUrlClickListener(ShowLoginErrorTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a null url, nothing is opened and the activity is not finished.
        if (dialog != null && this.task.url != null) {
            final Uri uri = Uri.parse(this.task.url);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            this.task.activity.startActivity(intent);
            this.task.activity.finish();
        }
    }
}
