/*
 * Registers each page activity with LilithChatInternal from creation until destruction.
 */
package sh.lilith.lilithchat.activities;

import android.os.Bundle;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Base of the chat's page activities: each is known to LilithChatInternal while it lives, so the
 * toolbar's back and close buttons (finishAllActivities) close it.
 */
public class BaseActivity2 extends PageActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered only after the superclass has finished creating the activity.
        LilithChatInternal.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LilithChatInternal.getInstance().removeActivity(this);
    }
}
