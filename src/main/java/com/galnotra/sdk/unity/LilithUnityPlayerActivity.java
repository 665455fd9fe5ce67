/*
 * Hosts the Unity player as the activity's whole content and forwards each lifecycle step,
 * configuration change, focus change and input event to it. The SDK receives onCreate, new
 * intents, start, resume, pause, stop, key-up events and activity results, each after the
 * framework's super call. The player is created in onCreate and destroyed before super.onDestroy.
 */
package com.galnotra.sdk.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galnotra.sdk.LilithSDK;
import com.unity3d.player.UnityPlayer;

/**
 * The game's Unity player activity: shows the Unity player and hands it the activity's lifecycle and input;
 * the SDK gets the lifecycle too.
 */
public class LilithUnityPlayerActivity extends AppCompatActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView so the player view is the root; requestFocus lets it
        // receive key events.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        LilithSDK.getInstance().reportOnCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so later getIntent calls, by the player or the SDK, see the new
        // intent rather than the launching one.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        LilithSDK.getInstance().reportOnNewIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
        LilithSDK.getInstance().reportStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        LilithSDK.getInstance().reportResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        LilithSDK.getInstance().reportPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
        LilithSDK.getInstance().reportStop(this);
    }

    @Override
    protected void onDestroy() {
        // The player is torn down before super.onDestroy, while the activity is still intact.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The SDK sees the key-up before the player; the player's return value is passed on, so an
        // event it doesn't consume goes on to default handling.
        LilithSDK.getInstance().reportKeyUpEvent(this, keyCode, event);
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities the SDK started come back through here; super runs first so that
        // fragments get theirs.
        LilithSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
