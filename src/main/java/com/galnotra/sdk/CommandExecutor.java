/*
 * Answers every command passed to execute at once: each call takes the next id from a counter
 * shared by all calls on this executor, reports code "-1" with the command and id to the callback,
 * and returns the id.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the commands the game sends through executeCommand, other than "test". Each call gets its
 * own id, which is returned; the outcome goes to the callback. No command besides "test" is known
 * to this SDK, so every command is answered as unsupported.
 */
public class CommandExecutor {
    public static final String CODE_UNSUPPORTED = "-1";

    private final AbstractLilithSDK sdk;
    /**
     * Atomic, so concurrent calls never share an id; the first call gets "1", the next "2".
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    public CommandExecutor(AbstractLilithSDK sdk) {
        this.sdk = sdk;
    }

    public String execute(Activity activity, String command, String args, LilithSDK.CommandExecuteCallback callback) {
        String id = String.valueOf(nextId.getAndIncrement());
        // With a null callback nobody hears the answer, but the id is still used up and returned.
        if (callback != null) {
            callback.onCallback(command, CODE_UNSUPPORTED, "unsupported command " + command + " (id " + id + ")");
        }
        return id;
    }
}
