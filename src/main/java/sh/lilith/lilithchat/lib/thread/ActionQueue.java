/*
 * Extends HandlerThread so that actions posted after start() run on its looper. The Handler is
 * created in onLooperPrepared on the worker thread, and post waits for it under the same monitor.
 * The order of calls is start(), then post.
 */
package sh.lilith.lilithchat.lib.thread;

import android.os.Handler;
import android.os.HandlerThread;

/** A named worker thread that runs the posted actions one after another, in order. */
public class ActionQueue extends HandlerThread {
    private Handler handler;

    public ActionQueue(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        synchronized (this) {
            handler = new Handler(getLooper());
            notifyAll();
        }
    }

    /** Queues r behind the actions posted before it; the queue must have been started. */
    public void post(Runnable r) {
        synchronized (this) {
            // Before start(), isAlive is false, so the loop ends at once and r is dropped without
            // being queued. If the waiting thread is interrupted, the interrupt flag is set again
            // and r is dropped.
            while (handler == null && isAlive()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (handler != null) {
                handler.post(r);
            }
        }
    }
}
