/*
 * An immutable pair of a status code and a message, passed from BillingClient to its listeners.
 * isSuccess looks only at the code, so the message never affects the outcome.
 */
package com.galnotra.sdk;

/**
 * Outcome of a billing call: the Play billing response code (0 = OK, 7 = item already owned) or
 * one of BillingClient's own negative codes, and a message.
 */
public class BillingResult {
    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True only for 0. A user cancel, an already-owned item and all of the local negative codes
     * count as failures.
     */
    public boolean isSuccess() {
        return responseCode == BillingClient.RESULT_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + responseCode + " " + message;
    }
}
