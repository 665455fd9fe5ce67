package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 在主线程执行的上报任务
 */

final class LoginSuccessTask implements Runnable {
    final SdkRemoteProxy owner;
    final Bundle bundle;

    LoginSuccessTask(SdkRemoteProxy owner, Bundle intentData) {
        super();
        this.owner = owner;
        this.bundle = intentData;
    }

    /**
     * Runs on the main thread: reports the resume, then sends event 102 with argument 2.
     */
    @Override
    public void run() {
        ReportCenter reporterCenter = SdkRuntime.getInstance().getReporterCenter();
        reporterCenter.onResume(bundle);
        SdkRuntime.getInstance().dispatchEvent(102, new Object[]{2});
    }
}
