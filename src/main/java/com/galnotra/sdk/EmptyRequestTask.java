/*
 * Runnable that the proxy's request method queues on the SDK executor; running it only constructs
 * an EmptyRequestCallback bound to this task.
 */
package com.galnotra.sdk;

/**
 * 空请求任务
 */

final class EmptyRequestTask implements Runnable {

    final SdkRemoteProxy owner;

    EmptyRequestTask(SdkRemoteProxy owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EmptyRequestCallback callback = new EmptyRequestCallback(this);
    }
}
