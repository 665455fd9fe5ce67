package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;

/**
 * 在主线程执行的上报任务
 */

final class PayTask implements Runnable {
    final SdkRemoteProxy owner;
    final Bundle bundle;

    PayTask(SdkRemoteProxy owner, Bundle intentData) {
        super();
        this.owner = owner;
        this.bundle = intentData;
    }

    /**
     * Runs on the main thread: hands the game activity's intent (its deep link) to the reporters,
     * then sends event 102 with argument 3, the same as
     * logout.
     */
    @Override
    public void run() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.onNewIntent(null, bundle == null ? null : (Intent) bundle.getParcelable("intent"));
        SdkRuntime.getInstance().dispatchEvent(102, new Object[]{3});
    }
}
