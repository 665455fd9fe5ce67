package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * <p> LifeCycleObserver is an Observer2 that provides Activity's
 * life cycle callbacks only. </p>
 * <ul>
 *     <li>onCreate(Bundle savedInstanceState)</li>
 *     <li>onStart</li>
 *     <li>onResume</li>
 *     <li>onPause</li>
 *     <li>onStop</li>
 *     <li>onDestroy</li>
 *     <li>onNewIntent</li>
 *     <li>onActivityResult2(int, int, Intent)</li>
 *     <li>onRequestPermissionsResult(int, String[], int[])</li>
 * </ul>
 */
public abstract class LifeCycleObserver extends Observer2 {

    private static final String TAG = "LifeCycleObserver";

    private String observerName;

    public LifeCycleObserver(String name) {
        observerName = name;
    }

    /**
     * Final so subclasses only get the typed callbacks. Payload layout is {observer name, life
     * cycle code, optional Object[] of arguments}; anything else is dropped silently.
     */
    @Override
    public final void onUpdate(int event, Object[] args) {

        // 100 is the activity life cycle event
        if (event != 100) {
            return;
        }

        if (args == null || args.length < 2) {
            return;
        }

        String name = (String) args[0];
        // Each observer reacts only to events tagged with its own name, so several observers can
        // share one event stream.
        if (name == null || !name.equals(observerName)) {
            return;
        }

        // Unboxing throws if args[1] is null or not an Integer; the caller must always supply the
        // code.
        int lifeCycle = (Integer) args[1];
        Object[] arguments = null;
        if (args.length >= 3) {
            arguments = (Object[]) args[2];
        }

        Log.d(TAG, observerName + " in life cycle " + lifeCycle);

        // Codes 0 to 8 follow the order in the class comment; unknown codes are ignored.
        switch (lifeCycle) {
            case 0:
                Bundle savedInstanceState = null;
                // A missing argument array still fires onCreate, with a null Bundle.
                if (arguments != null && arguments.length > 0) {
                    savedInstanceState = (Bundle) arguments[0];
                }
                onCreate(savedInstanceState);
                break;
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
            case 5:
                onDestroy();
                break;
            case 6:

                Intent intent = null;
                if (arguments != null && arguments.length > 0) {
                    intent = (Intent) arguments[0];
                }

                onNewIntent(intent);
                break;
            case 7:
                int requestCode = 0;
                int resultCode = 0;
                Intent intent1 = null;
                // All three arguments must be present or the callback gets 0, 0 and null rather
                // than partial values.
                if (arguments != null && arguments.length > 2) {
                    requestCode = (Integer) arguments[0];
                    resultCode = (Integer) arguments[1];
                    intent1 = (Intent) arguments[2];
                }

                onActivityResult2(requestCode, resultCode, intent1);

                break;
            case 8:

                int requestCode2 = 0;
                String permissions[] = null;
                int grantResult[] = null;

                // As with case 7, fewer than three arguments yields 0 and nulls instead of a
                // partial read.
                if (arguments != null && arguments.length > 2) {
                    requestCode2 = (Integer) arguments[0];
                    permissions = (String[]) arguments[1];
                    grantResult = (int[]) arguments[2];
                }

                onRequestPermissionsResult(requestCode2, permissions, grantResult);
                break;
            default:
                break;
        }
    }

    /**
     * This is invoked when current host activity calls onStart
     */
    protected void onStart() {}

    /**
     * This is invoked when current host activity calls onActivityResult
     * @see Activity#onActivityResult(int, int, Intent)
     */
    protected void onActivityResult2(int requestCode, int resultCode, Intent data) {}

    /**
     * This is invoked when current host activity calls onRequestPermissionsResult
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * This is invoked when current host activity calls onNewIntent
     * @see Activity#onNewIntent(Intent)
     */
    protected void onNewIntent(Intent intent) {}

    /**
     * This is invoked when current host activity calls onCreate
     * @see Activity#onCreate(Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {}

    /**
     * This is invoked when current host activity calls onResume
     * @see Activity#onResume()
     */
    protected void onResume() {}

    /**
     * This is invoked when current host activity calls onPause
     * @see Activity#onPause()
     */
    protected void onPause() {}

    /**
     * This is invoked when current host activity calls onStop
     * @see Activity#onStop()
     */
    protected void onStop() {}

    /**
     * This is invoked when current host activity calls onDestroy
     * @see Activity#onDestroy()
     */
    protected void onDestroy() {}
}
