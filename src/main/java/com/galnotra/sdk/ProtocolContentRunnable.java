/*
 * Applies the text and logo prepared by ProtocolContentLoadThread to the ProtocolActivity views on
 * the main thread, reaching the activity through the thread's field.
 */
package com.galnotra.sdk;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.galnotra.sdk.abroad.activity.ProtocolActivity;

class ProtocolContentRunnable implements Runnable {

    final ProtocolContentLoadThread thread;
    final String content;
    final Drawable logo;

    ProtocolContentRunnable(ProtocolContentLoadThread
                                    thread, String content, Drawable logo) {
        this.thread = thread;
        this.content = content;
        this.logo = logo;
    }

    @Override
    public void run() {
        ProtocolActivity.getContentView(thread.activity).setText
                (content);
        ProtocolActivity.getLogoView(thread.activity).setImageDrawable
                (logo);
        // The logo is assigned before this check. INVISIBLE hides it but keeps its layout space,
        // so the text does not move.
        if (SdkRuntime.getInstance().isHideLogo()) {
            ProtocolActivity.getLogoView(thread.activity)
                    .setVisibility(
                            View.INVISIBLE);
        }
    }
}
