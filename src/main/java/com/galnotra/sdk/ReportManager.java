/*
 * Forwards the game's reporting calls to the inherited ReportCenter methods that deliver them from
 * the main process: plain and revenue events (with or without a numeric id), activity pause,
 * registration and login. start calls initReporters and so comes before the rest. Only activity
 * creation is handled here directly, by walking the reporters one by one.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.net.Uri;

import com.galnotra.sdk.base.model.User;

/**
 * The game process's reporting: the same reporters as ReportCenter, reached through their
 * main-process hooks.
 */
public class ReportManager extends ReportCenter {

    public void start() {
        initReporters();
    }

    /**
     * The data URI of the intent the game's activity was last resumed or re-launched with.
     */
    public Uri getLaunchUri() {
        return getDeepLinkUri();
    }

    public void report(String name, String data, String... extras) {
        reportEventInMainProcess(name, data, extras);
    }

    /**
     * The id variant goes through dispatchInMainProcess rather than reportEventInMainProcess, and
     * passes name, data and extras on unchanged.
     */
    public void report(int id, String name, String data, String... extras) {
        dispatchInMainProcess(id, name, data, extras);
    }

    public void reportWithRevenue(String eventType, String eventName, String revenueType, double revenueValue, String... extras) {
        reportRevenueInMainProcess(eventType, eventName, revenueType, revenueValue, extras);
    }

    public void reportWithRevenue(int id, String eventType, String eventName, String revenueType, double revenueValue, String... extras) {
        dispatchRevenueInMainProcess(id, eventType, eventName, revenueType, revenueValue, extras);
    }

    public void onActivityCreated(Activity activity) {
        // Slots 1 through 13 inclusive are visited in order. A slot whose get returns null is
        // skipped, so a partly filled set of reporters still works.
        for (int i = 1; i <= 13; ++i) {
            BaseReporter reporter = (BaseReporter) get(i);
            if (reporter != null) {
                reporter.onActivityCreate(activity);
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        onPauseInMainProcess(activity);
    }

    public void onRegister(User user) {
        dispatchRegisterUser(user);
    }

    public void onLogin(User user) {
        dispatchLoginUser(user);
    }
}
