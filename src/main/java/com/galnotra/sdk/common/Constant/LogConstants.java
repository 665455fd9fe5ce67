/*
 * Thin static front for LogManager: it forwards parameter building and the retry host, and returns
 * 80 as the backup port on every call.
 */
package com.galnotra.sdk.common.Constant;

import com.galnotra.sdk.logger.LogManager;

import java.util.Map;

/**
 * Result codes of the log requests and the log backup host.
 */
public class LogConstants {
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_UNKNOWN = -1;

    public static String buildRequestParams(Map<String, String> params) {
        return LogManager.buildRequestParams(params);
    }

    public static String getBackupHost() {
        // Read from the LogManager singleton on each call and not cached here.
        return LogManager.getInstance().getLogRetryHost();
    }

    public static int getBackupPort() {
        return 80;
    }
}
