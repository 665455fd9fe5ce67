/*
 * Runs one poll: it waits one second on the owner's monitor, then calls queryVoucher. On an
 * interrupt or any VoucherQueryException it clears retryCount and polling, so startPolling can
 * launch a fresh thread.
 */
package com.galnotra.sdk;

class VoucherPollThread extends Thread {
    final PullGameVoucher owner;

    VoucherPollThread(PullGameVoucher pullGameVoucher) {
        super();
        owner = pullGameVoucher;
    }

    @Override
    public void run() {
        synchronized (owner) {
            try {
                owner.wait(1000);
            } catch (InterruptedException e) {
                owner.retryCount = 0;
                owner.polling = false;
                return;
            }
        }
        try {
            owner.queryVoucher();
        } catch (PullGameVoucher.VoucherQueryException e) {
            // 查询结束，重置轮询状态
            owner.retryCount = 0;
            owner.polling = false;
        }
    }
}
