package com.galnotra.sdk;

/**
 * Lets an Activity or other context show messages itself in place of a system Toast. The duration
 * is in milliseconds.
 */
public interface ToastHost {
    /**
     * 显示toast
     *
     * @param msg 消息
     * @param duration 显示时间
     */
    void showMessage(String msg, int duration);
}
