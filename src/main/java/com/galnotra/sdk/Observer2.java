/*
 * Base observer that receives a packed argument array from an ObserverList, unpacks the leading
 * request code and hands the rest to onUpdate. Delivery goes through a Handler set by setType or
 * setHandler. The choices are the main looper by default, a shared worker handler, the caller's
 * looper, or none for direct calls.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

public abstract class Observer2 {

	public static final int TYPE_MAIN_THREAD_ASYNC = 0;
	public static final int TYPE_CURRENT_THREAD_SYNC = 1;
	public static final int TYPE_CURRENT_THREAD_ASYNC = 2;
	public static final int TYPE_SUB_THREAD_ASYNC = 3;

	private Handler mHandler;

	public Observer2() {
		super();

		mHandler = new Handler(Looper.getMainLooper());
	}

	public void setType(int type) {
		switch (type) {
		case TYPE_MAIN_THREAD_ASYNC:
			mHandler = new Handler(Looper.getMainLooper());
			break;

		case TYPE_SUB_THREAD_ASYNC:
			mHandler = SdkRuntime.getInstance().getThreadManager().getHandler();
			break;

		case TYPE_CURRENT_THREAD_ASYNC:
			// The looper comes from the thread that calls setType, not from the thread that later
			// notifies.
			mHandler = new Handler(Looper.myLooper());
			break;

		case TYPE_CURRENT_THREAD_SYNC:
			mHandler = null;
			break;

		// Unknown types leave the current handler in place.
		default:
			break;
		}
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public final void update(ObserverList observable, Object data) {
		// With a null handler the unpacking runs on the notifying thread. Otherwise it is posted
		// and runs later on the handler's thread.
		if (mHandler == null) {
			updateInternal(observable, data);
		} else {
			mHandler.post(new ObserverUpdateTask(this, observable, data));
		}
	}

	// The first argument is the request code; the remaining ones are passed on to onUpdate
	final void updateInternal(ObserverList observable, Object data) {
		if (!(observable instanceof ObserverList) || !(data instanceof Object[])) {
			return;
		}

		Object[] arguments = (Object[]) data;

		if (arguments.length <= 0) {
			return;
		}

		Object first = arguments[0];

		if (!(first instanceof Integer)) {
			return;
		}

		// For example, [3, true, 200, map] becomes code 3 with [true, 200, map].
		Object[] others = new Object[arguments.length - 1];

		for (int i = 1; i < arguments.length; i++) {
			others[i - 1] = arguments[i];
		}

		onUpdate((Integer) first, others);
	}

	public abstract void onUpdate(int requestCode, Object[] results);
}
