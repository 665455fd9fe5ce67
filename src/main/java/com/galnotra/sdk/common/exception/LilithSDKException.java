/*
 * Unchecked exception with a message and an optional cause; callers need not declare it.
 */
package com.galnotra.sdk.common.exception;

public class LilithSDKException extends RuntimeException {
    public LilithSDKException(String message) {
        super(message);
    }

    public LilithSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
