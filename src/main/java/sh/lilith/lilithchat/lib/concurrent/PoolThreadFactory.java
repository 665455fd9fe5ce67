/*
 * Creates pool threads as daemons, so they never keep the process alive, numbered from 1 by an
 * atomic counter shared across calling threads.
 */
package sh.lilith.lilithchat.lib.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the daemon threads of a pool, named "name-N", at the given Thread priority. */
public class PoolThreadFactory implements ThreadFactory {
    private final int priority;
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public PoolThreadFactory(int priority, String name) {
        // Out-of-range priorities are clamped, e.g. 20 becomes Thread.MAX_PRIORITY, so setPriority
        // never throws for them.
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.setPriority(priority);
        return t;
    }
}
