/*
 * Gives static access to one shared ThreadPool with 3 core threads, 5 maximum and 2 scheduler
 * threads. execute uses the pool, executeDelayed and executeRepeating use the scheduler (times in
 * milliseconds), post and postDelayed use the main thread, and executeOnWorker uses the
 * ActionQueue.
 */
package sh.lilith.lilithchat.lib.thread;

import android.os.Handler;

public class ThreadManager {
    private static ThreadPool pool;

    private static ThreadPool getPool() {
        // The lock is taken only while pool is unset, and the recheck inside keeps two racing
        // threads from each building a pool.
        if (pool == null) {
            synchronized (ThreadManager.class) {
                if (pool == null) {
                    pool = new ThreadPool(3, 5, 2);
                }
            }
        }
        return pool;
    }

    public static void execute(Runnable r) {
        ThreadPool tp = getPool();
        tp.execute(r);
    }

    public static void executeDelayed(long delay, Runnable r) {
        ThreadPool tp = getPool();
        tp.schedule(delay, r);
    }

    public static void executeRepeating(long delay, long interval, Runnable r) {
        ThreadPool tp = getPool();
        tp.scheduleRepeating(delay, interval, r);
    }

    public static void postDelayed(long delay, Runnable r) {
        getPool().postDelayed(delay, r);
    }

    public static void post(Runnable r) {
        getPool().post(r);
    }

    public static Handler getHandler() {
        return getPool().getHandler();
    }

    public static void executeOnWorker(Runnable r) {
        ThreadPool tp = getPool();
        tp.executeOnWorker(r);
    }
}
