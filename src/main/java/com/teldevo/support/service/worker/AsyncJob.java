/*
 * Runs Runnables on a background Executor or on the main thread, either at once or after a delay
 * in milliseconds. init must run before any perform. It stores the executor and a main-looper
 * Handler, then starts a Worker on the executor whose loop waits on its delay queue and dispatches
 * each due job by its flag. perform sends jobs with a positive delay to that worker and runs the
 * rest directly.
 */
package com.teldevo.support.service.worker;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

public class AsyncJob {

    public static final int FLAG_BACKGROUND = 0;

    public static final int FLAG_FOREGROUND = 1;

    private static Executor backgroundExecutor;

    private static Handler handler;

    private static Worker<AsyncJob> looper;

    protected final Runnable runnable;

    protected int flag = FLAG_BACKGROUND;

    protected int delay = 0;

    public AsyncJob(Runnable runnable) {
        this.runnable = runnable;
    }

    public static void init(Context context, Executor executor) {

        backgroundExecutor = executor;

        handler = new Handler(context.getMainLooper());

        looper = new Worker<AsyncJob>(context) {

            @Override
            protected void loop() {
                // An interrupt is printed and the loop carries on, so this worker keeps one
                // executor thread busy.
                while (true) {
                    try {
                        AsyncJob job = take();
                        if (job.getFlag() == FLAG_BACKGROUND) {
                            backgroundExecutor.execute(job.getRunnable());
                        } else {
                            handler.post(job.getRunnable());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        executor.execute(looper);
    }

    public static AsyncJob build(Runnable runnable) {
        return new AsyncJob(runnable);
    }

    protected Runnable getRunnable() {
        return runnable;
    }

    protected int getFlag() {
        return flag;
    }

    public AsyncJob setFlag(int flag) {
        this.flag = flag;
        return this;
    }

    public AsyncJob setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public void perform() {
        // A job built with a null Runnable is silently dropped.
        if (runnable == null) {
            return;
        }
        // For example, setDelay(10 * 1000) waits 10 s in the worker's queue, and the flag still
        // decides which thread runs it.
        if (delay > 0) {
            looper.offer(this, delay);
        } else if (flag == FLAG_BACKGROUND) {
            backgroundExecutor.execute(runnable);
        } else {
            handler.post(runnable);
        }
    }
}
