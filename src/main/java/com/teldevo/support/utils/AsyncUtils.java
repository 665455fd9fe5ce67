/*
 * Both overloads submit to one shared cached thread pool, which starts a new thread when none is
 * idle and reuses idle ones.
 */
package com.teldevo.support.utils;

import android.os.Handler;
import android.os.Looper;

import com.teldevo.support.service.ThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a step on a background thread, optionally with a step before it on the caller's thread and
 * one after it on a given looper.
 */
public class AsyncUtils {

    private static final Executor executor = Executors.newCachedThreadPool(new ThreadFactory());

    private AsyncUtils() {
    }

    public interface AsyncRunnable<P, R> {
        /**
         * executeAsync calls this with no arguments, so params arrives as an empty array.
         */
        R onExecuting(P... params);
    }

    public interface PostRunnable<R> {
        void onResult(R result);
    }

    public static void executeAsync(final AsyncRunnable<Void, Void> runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runnable.onExecuting();
            }
        });
    }

    public static <R> void executeAsync(Runnable pre, final AsyncRunnable<Void, R> runnable,
                                        final PostRunnable<R> post, Looper looper) {
        // pre runs synchronously on the calling thread before the task is queued, so its effects
        // are visible to onExecuting.
        if (pre != null) {
            pre.run();
        }
        // The handler is built before submitting, so the result is posted to the looper's thread;
        // passing the main looper puts post on the UI thread. If onExecuting throws, nothing is
        // posted and post is never called.
        final Handler handler = new Handler(looper);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final R result = runnable.onExecuting();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        post.onResult(result);
                    }
                });
            }
        });
    }
}
