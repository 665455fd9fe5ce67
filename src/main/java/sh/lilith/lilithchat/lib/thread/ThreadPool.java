/*
 * Groups several ways to run work: a general thread pool, an optional scheduler, a main-thread
 * Handler and an ActionQueue started by the constructor. Each method forwards its Runnable to one
 * of these.
 */
package sh.lilith.lilithchat.lib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.lib.concurrent.PoolThreadFactory;

public class ThreadPool {

    private ExecutorService executor;
    private ScheduledThreadPoolExecutor scheduler;
    private ActionQueue workerThread;
    private Handler mainHandler;

    public ThreadPool(int core, int max, int scheduledSize) {
        // Because the queue is unbounded, new threads are started only up to core; further tasks
        // wait in the queue instead of raising the thread count toward max.
        executor = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PoolThreadFactory(1, "ThreadPool"));
        // schedule and scheduleRepeating need a positive scheduledSize, since otherwise scheduler
        // stays null.
        if (scheduledSize > 0)
            scheduler = new ScheduledThreadPoolExecutor(scheduledSize);

        mainHandler = new Handler(Looper.getMainLooper());

        workerThread = new ActionQueue(ThreadManager.class.getName());
        workerThread.start();
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void schedule(long delay, Runnable r) {
        scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    public void scheduleRepeating(long delay, long interval, Runnable r) {
        // interval counts from the end of one run to the start of the next; delay 1000 and
        // interval 5000 first run after 1 s, then 5 s after each run finishes.
        scheduler.scheduleWithFixedDelay(r, delay, interval, TimeUnit.MILLISECONDS);
    }

    public void postDelayed(long delay, Runnable r) {
        mainHandler.postDelayed(r, delay);
    }

    public void post(Runnable r) {
        mainHandler.post(r);
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void executeOnWorker(Runnable r) {
        workerThread.post(r);
    }

}
