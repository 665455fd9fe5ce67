/*
 * Logs the device in from queued LoginData, one item at a time on the thread that runs it. A
 * failed attempt requeues the same data 20 seconds later, so retries continue until one succeeds.
 * isLoggedIn holds the latest result.
 */
package com.teldevo.support.service.worker;

import android.content.Context;

import com.teldevo.support.bean.LoginData;
import com.teldevo.support.service.task.DeviceLoginTask;

public class DeviceLoginWorker extends Worker<LoginData> {

    public static String IMMEDIATE = "immediate";

    private static final long LOGIN_RETRY_INTERVAL = 20L * 1000;

    private final Context context;

    private boolean isLoggedIn;

    public DeviceLoginWorker(Context context) {
        super(context);
        this.context = context;
        this.isLoggedIn = false;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    @Override
    @SuppressWarnings("InfiniteLoopStatement")
    public void loop() {

        while (true) {
            try {
                final LoginData data = take();
                try {
                    isLoggedIn = new DeviceLoginTask(context, data, false).execute();
                } catch (Exception e) {
                    // An interrupt is rethrown so the outer handler ends the loop instead of
                    // counting it as a failed login.
                    if (e instanceof InterruptedException) {
                        throw e;
                    }
                    e.printStackTrace();
                    isLoggedIn = false;
                }
                if (!isLoggedIn) {
                    // A false result or a thrown exception is retried with the same login data.
                    offer(data, LOGIN_RETRY_INTERVAL);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
