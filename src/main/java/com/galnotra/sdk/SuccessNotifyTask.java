/*
 * Runs on the executor after RequestDispatcher.onSuccess and passes status, body and extras to
 * notifySuccess, which drops them when there is no response callback.
 */
package com.galnotra.sdk;

import android.os.Bundle;

class SuccessNotifyTask implements Runnable {

    final RequestDispatcher owner;
    final int statusCode;
    final String body;
    final Bundle extras;

    SuccessNotifyTask(RequestDispatcher owner, int statusCode, String body, Bundle extras) {
        this.owner = owner;
        this.statusCode = statusCode;
        this.body = body;
        this.extras = extras;
    }

    @Override
    public void run() {
        this.owner.notifySuccess(this.statusCode, this.body, this.extras);
    }
}
