/*
 * Wraps a queue item with an absolute due time in wall-clock milliseconds, so DelayQueue releases
 * it only once the delay has passed.
 */
package com.teldevo.support.service.worker;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class DelayedItem<T> implements Delayed {

    private final T item;

    private final long time;

    public DelayedItem(T item, long delay, TimeUnit timeUnit) {
        this.item = item;
        this.time = now() + MILLISECONDS.convert(delay, timeUnit);
    }

    public T getItem() {
        return item;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the item is due; for example, an item made with 1000 ms reports
        // about 400 ms left 600 ms later.
        long diff = time - now();
        return unit.convert(diff, MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        long diff = this.getDelay(MILLISECONDS) - other.getDelay(MILLISECONDS);
        // Reduces the long difference to -1, 0 or 1 rather than casting it to int.
        return diff == 0 ? 0 : ((diff < 0) ? -1 : 1);
    }

    private final long now() {
        return System.currentTimeMillis();
    }

}
