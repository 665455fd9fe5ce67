/*
 * Base for a single-threaded consumer: items offered with a delay in milliseconds wait in a
 * DelayQueue, and the subclass's loop takes them once due. run just calls loop, so a Worker can be
 * handed to an Executor.
 */
package com.teldevo.support.service.worker;

import android.content.Context;

import java.util.concurrent.DelayQueue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public abstract class Worker<T> implements Runnable {

    private final DelayQueue<DelayedItem<T>> queue = new DelayQueue<>();

    private final Context context;

    public Worker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        loop();
    }

    public void offer(T item, long delay) {
        queue.offer(new DelayedItem<>(item, delay, MILLISECONDS));
    }

    protected T take() throws InterruptedException {
        return queue.take().getItem();
    }

    protected Context getContext() {
        return context;
    }

    protected abstract void loop();

}
