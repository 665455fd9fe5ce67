/*
 * Maps request code 102 to lifecycle hooks, picking one by the Integer in results[0].
 */
package com.galnotra.sdk;

public abstract class LifecycleObserver extends Observer2 {

	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		if (requestCode != 102) {
			return;
		}

		if (results == null || results.length < 1) {
			return;
		}

		// Values 1 to 4 select onStart, onResume, onPause and onStop. Any other value calls
		// nothing.
		switch ((Integer) results[0]) {
		case 1:
			onStart();
			break;

		case 2:
			onResume();
			break;

		case 3:
			onPause();
			break;

		case 4:
			onStop();
			break;
		}
	}

	protected void onStart() {
		
	}
	
	protected void onStop() {
		
	}
	
	protected void onResume() {
		
	}
	
	protected void onPause() {
		
	}
}
