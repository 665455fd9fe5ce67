/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer, shipped with a Unity export, not served
 * by any registry). It is not the engine: a plain FrameLayout that keeps the state the host activity drives
 * (started, resumed, focused, destroyed) and the intents and input events handed to it, which is what the
 * game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public final List<InputEvent> injectedEvents = new ArrayList<>();
    public final List<Intent> newIntents = new ArrayList<>();
    public boolean started;
    public boolean resumed;
    public boolean focused;
    public boolean destroyed;
    public Configuration configuration;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // the game's picture is not drawn here: a plain dark area stands where it shows
        setBackgroundColor(0xFF263238);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void destroy() {
        destroyed = true;
        resumed = false;
        started = false;
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }

    /**
     * Empty here; Unity's player passes the warning to the engine, which raises
     * Application.lowMemory.
     */
    public void lowMemory() {
    }

    public void newIntent(Intent intent) {
        newIntents.add(intent);
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public void configurationChanged(Configuration newConfig) {
        configuration = newConfig;
    }

    public boolean injectEvent(InputEvent event) {
        if (destroyed) {
            return false;
        }
        injectedEvents.add(event);
        return true;
    }
}
