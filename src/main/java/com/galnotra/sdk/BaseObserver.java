package com.galnotra.sdk;

/**
 * Base of the observers the game and the SDK screens register for SDK events (SDKObserver, and
 * LoginObserver, which the auto-login screen's helpers remove); they are delivered like every
 * Observer2, by ObserverList.
 */
public abstract class BaseObserver extends Observer2 {
}
