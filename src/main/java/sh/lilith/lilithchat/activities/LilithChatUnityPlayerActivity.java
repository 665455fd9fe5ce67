/*
 * Makes the Unity player activity host the LilithChat SDK. Apart from its own orientation
 * handling, it passes each listed lifecycle, permission, configuration, key and activity-result
 * callback on to the static LilithChat entry points. It also lets LilithChat wrap the base
 * context.
 */
package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galnotra.sdk.unity.LilithUnityPlayerActivity;

import sh.lilith.lilithchat.open.LilithChat;

public class LilithChatUnityPlayerActivity extends LilithUnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any orientation not listed below keeps code 6, for example an unspecified or full-sensor
        // orientation; portrait gives 1 and landscape gives 3.
        int orientation = getRequestedOrientation();
        // map the Android orientation to LilithChat's orientation codes
        int newOrientation = 6;
        switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            newOrientation = 3;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            newOrientation = 1;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            newOrientation = 5;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            newOrientation = 2;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            newOrientation = 4;
            break;
        default:
            break;
        }
        // Order matters: preInit receives the orientation code before init, and only then is
        // LilithChat's onCreate called with the saved state.
        LilithChat.preInit(this, newOrientation);
        LilithChat.init(this);
        LilithChat.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LilithChat.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LilithChat.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LilithChat.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LilithChat.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LilithChat.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LilithChat.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LilithChat.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LilithChat replaces newBase as this activity's base context.
        super.attachBaseContext(LilithChat.attachBaseContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LilithChat.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so what the back key does is left entirely to LilithChat.
        LilithChat.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When LilithChat handles the key, the player's own onKeyUp is skipped.
        if (LilithChat.onKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LilithChat.onActivityResult(requestCode, resultCode, data);
    }
}
