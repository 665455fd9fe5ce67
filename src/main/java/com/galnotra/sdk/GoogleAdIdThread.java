/*
 * Reads the Google advertising ID for the bridge's activity on this background thread. It then
 * posts GoogleAdIdCallbackTask to the main looper, so the bridge receives the ID on the main
 * thread.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.util.DeviceUtils;

public class GoogleAdIdThread extends Thread {
	final JniBridge bridge;

	public GoogleAdIdThread(JniBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		String googleAdId = DeviceUtils.getGoogleAdId(this.bridge.getActivity());

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new GoogleAdIdCallbackTask(this, googleAdId));
	}
}
