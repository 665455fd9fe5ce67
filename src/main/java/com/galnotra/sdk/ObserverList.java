/*
 * Registry of observers held through weak references, so registering one does not keep it alive.
 * Adding sets the observer's delivery mode first and skips duplicates by identity. notifyObservers
 * copies the still-live observers under the lock, then calls each one outside it, so callbacks run
 * without holding this list's lock.
 */
package com.galnotra.sdk;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ObserverList<T extends Observer2> {
	List<WeakReference<T>> observers;

	public ObserverList() {
		super();
		observers = new ArrayList<WeakReference<T>>();
	}

	public void addObserver(T observer) {
		addObserver(observer, Observer2.TYPE_MAIN_THREAD_ASYNC);
	}

	public void addObserver(T observer, int notifyType) {
		if (observer == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {
			// The delivery type is applied even when the observer is already registered, so adding
			// it again changes how the existing entry is notified.
			observer.setType(notifyType);
			if (!hasObserver(observer)) {
	            observers.add(new WeakReference<T>(observer));
			}
		}
	}

	public void addObserverWithHandler(T observer, Handler handler) {
		if (observer == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {
			observer.setHandler(handler);

			if (!hasObserver(observer)) {
				observers.add(new WeakReference<T>(observer));
			}
		}
	}

	/**
	 * Counts stored references, including ones whose observer has been collected.
	 */
	public int size() {
		return observers.size();
	}

	public synchronized void removeObserver(T observer) {
		if (observer == null) {
			return;
		}

		WeakReference<T> temp = null;
		for(int i = 0; i < observers.size(); i++) {
			temp = observers.get(i);

			if (temp == null) {
				continue;
			} else if (temp.get() == observer) {
				// Stepping the index back after a removal keeps the next element from being
				// skipped.
				observers.remove(i);
				i--;
			}
		}
	}

	public synchronized void clear() {
		observers.clear();
	}

	public void notifyObservers(Object arguments) {
		List<T> list = null;

		synchronized (this) {
			list = new ArrayList<T>();
			collectLiveObservers(list, observers);
		}

		for (T observer : list) {
			observer.update(this, arguments);
		}
	}

	public synchronized boolean hasObserver(T observer) {
		if (observer == null) {
			return false;
		}

		WeakReference<T> temp = null;
		for(int i = 0; i < observers.size(); i++) {
			temp = observers.get(i);

			if (temp == null) {
				continue;
			} else if (temp.get() == observer) {
				return true;
			}
		}

		return false;
	}

	private void collectLiveObservers(List<T> targetList, List<WeakReference<T>> sourceList) {
		if (targetList == null || sourceList == null) {
			return;
		}

		T observer = null;

		for (WeakReference<T> temp : sourceList) {
			if (temp == null) {
				continue;
			}

			observer = temp.get();

			// Cleared references are skipped here but stay in the backing list.
			if (observer != null) {
				targetList.add(observer);
			}
		}
	}
}
