/*
 * Runs on the main thread after DeviceInfoThread2 finishes and sends the completed device info to
 * the page as the get_device_info reply. If no receiver was given, it sends nothing.
 */
package com.galnotra.sdk;

class DeviceInfoCallbackTask implements Runnable {
    final DeviceInfoThread2 task;

    DeviceInfoCallbackTask(DeviceInfoThread2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.callback != null) {
            task.callback.onReceive("get_device_info", task.bridge.getWebView(), task.deviceInfo);
        }
    }
}
