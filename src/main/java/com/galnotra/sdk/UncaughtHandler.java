/*
 * Crash handler that logs through sdk.log and then chains to the SDK's saved
 * defaultExceptionHandler.
 */
package com.galnotra.sdk;

/**
 * The game process's crash handler: sends the crash to the SDK process's log, then hands it to the
 * handler that was installed before.
 */
class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	final LilithSDK sdk;

	UncaughtHandler(LilithSDK object) {
		sdk = object;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Logging comes first so the crash is recorded even if the previous handler ends the
		// process.
		sdk.log(t, e);
		// After a restart the saved handler can be this one; it is not called again.
		Thread.UncaughtExceptionHandler previous = sdk.defaultExceptionHandler;
		if (previous != null && previous != this) {
			previous.uncaughtException(t, e);
		}
	}
}
