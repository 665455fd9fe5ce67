/*
 * Owns the Handlers and executors the SDK hands work to, each backed by its own thread, with
 * onCreate and onDestroy bracketing their life. Several getters are aliases: getHandler and
 * getWorkerHandler, getRequestHandler and getNetworkHandler, and getExecutor and
 * getBackgroundExecutor each return the same object.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK process's threads: the main looper, a worker thread, a request thread for network calls,
 * a callback thread and a pool for one-off tasks. The threads start in onCreate and quit in
 * onDestroy; before onCreate every getter but getMainHandler returns null.
 */
public class ThreadManager implements Lifecycle {

    /**
     * Built at construction on the main looper, so it is usable before onCreate and still works
     * after onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread workThread;
    private HandlerThread requestThread;
    private HandlerThread callbackThread;
    private Handler workerHandler;
    private Handler requestHandler;
    private Handler callbackHandler;
    private ExecutorService executor;
    private Executor callbackExecutor;

    @Override
    public void onCreate() {
        workThread = start("lilith_sdk_worker");
        requestThread = start("lilith_sdk_request");
        callbackThread = start("lilith_sdk_callback");
        // getLooper blocks until each started thread has created its looper. That is why the
        // threads are started before the handlers are made.
        workerHandler = new Handler(workThread.getLooper());
        requestHandler = new Handler(requestThread.getLooper());
        callbackHandler = new Handler(callbackThread.getLooper());
        // Cached pool: idle threads are reused and new ones are created as needed, with no fixed
        // upper bound.
        executor = Executors.newCachedThreadPool();
        // Callbacks run one after another, in the order they were handed in.
        callbackExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                callbackHandler.post(command);
            }
        };
    }

    /**
     * Returns the thread already started, so its looper can be requested right away.
     */
    private static HandlerThread start(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // shutdown lets already submitted tasks finish but refuses new ones.
            executor.shutdown();
        }
        for (HandlerThread thread : new HandlerThread[]{workThread, requestThread, callbackThread}) {
            if (thread != null) {
                // quitSafely lets messages that are already due run before the looper stops;
                // delayed messages due later are dropped.
                thread.quitSafely();
            }
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** The worker thread's handler, for Observer2's sub-thread delivery. */
    public Handler getHandler() {
        return workerHandler;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public HandlerThread getWorkThread() {
        return workThread;
    }

    public Handler getRequestHandler() {
        return requestHandler;
    }

    public Handler getNetworkHandler() {
        return requestHandler;
    }

    public Handler getCallbackHandler() {
        return callbackHandler;
    }

    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Executor getBackgroundExecutor() {
        return executor;
    }
}
