/*
 * Wraps a value-producing execute step as a Runnable that reports to an optional listener: the
 * result or any thrown exception, then cleanup in every case.
 */
package com.teldevo.support.service.task;

public abstract class Completable<T> implements Runnable {

  private OnCompleteListener<T> listener;

  public Completable() {
  }

  public Completable(OnCompleteListener<T> listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // An exception thrown by onComplete is also caught and passed to onException.
    try {
      final T t = execute();
      if (listener != null)
        listener.onComplete(t);
    } catch (Exception e) {
      if (listener != null)
        listener.onException(e);
    } finally {
      if (listener != null)
        listener.onCleanup();
    }
  }

  public interface OnCompleteListener<T> {
    void onComplete(T result);
    void onException(Exception e);
    void onCleanup();
  }

  public abstract T execute() throws Exception;

}
