/*
 * Names each thread "daike-" plus a number from one counter shared by all instances of this
 * factory, so threads from different pools never share a name. Each thread gets its own handler
 * instance.
 */
package com.teldevo.support.service;

import com.teldevo.support.exception.ThreadPoolExceptionHandler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the kit's background threads: daemon threads whose uncaught exceptions go to
 * ThreadPoolExceptionHandler.
 */
public class ThreadFactory implements java.util.concurrent.ThreadFactory {

  private static final AtomicInteger count = new AtomicInteger();

  @Override
  public Thread newThread(Runnable r) {
    Thread thread = new Thread(r, "daike-" + count.incrementAndGet());
    thread.setDaemon(true);
    thread.setUncaughtExceptionHandler(new ThreadPoolExceptionHandler());
    return thread;
  }
}
