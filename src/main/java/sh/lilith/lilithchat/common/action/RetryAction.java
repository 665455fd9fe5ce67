/*
 * Action that resubmits itself through ActionManager after a timeout or server error while retries
 * remain, and calls onGiveUp or onFailure once they run out. A retry count of -1 means no limit.
 * After an error the resubmit waits on the main thread until the timeout window since the last
 * send has passed.
 */
package sh.lilith.lilithchat.common.action;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class RetryAction extends Action {
    private int retriesLeft;
    private int maxRetries;

    public RetryAction(int actionId, JSONObject params, int timeout, int maxTry) {
        super(actionId, params, timeout);

        retriesLeft = maxTry;
        // Holds the timeout, which onError uses as the length of the retry window.
        maxRetries = timeout;
    }

    @Override
    public void onTimeout() {
        super.onTimeout();

        if (retriesLeft > 0 || retriesLeft == -1) {
            if (retriesLeft > 0) {
                retriesLeft--;
            }

            ActionManager.getInstance().submit(this);
        } else {
            onGiveUp();
        }
    }

    @Override
    public void onError(final int code, final String message) {
        super.onError(code, message);

        if (retriesLeft > 0 || retriesLeft == -1) {
            if (retriesLeft > 0) {
                retriesLeft--;
            }

            // With timeout 5000 and an error after 1200 ms, delay is 3800 ms; elapsed time is
            // capped at the timeout, so delay is never negative.
            final long delay = maxRetries - getElapsedTime();
            if (delay <= 0) {
                ActionManager.getInstance().submit(this);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActionManager.getInstance().submit(RetryAction.this);
                    }
                }, delay);
            }
        } else {
            onFailure(code, message);
        }
    }

    public abstract void onFailure(int i, String s);

    public abstract void onGiveUp();
}
