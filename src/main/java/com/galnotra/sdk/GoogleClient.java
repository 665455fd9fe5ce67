/*
 * Single-method callback carrying a success flag, an error code and a result Bundle.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * Plain result callback: success flag, error code and the result bundle.
 */
public interface GoogleClient {
    void onCallback(boolean isSuccess, int errorCode, Bundle data);
}
