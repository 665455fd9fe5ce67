/*
 * Application subclass that runs the chat network check right after the base class finishes its
 * onCreate.
 */
package sh.lilith.lilithchat.application;

import com.galnotra.sdk.unity.BaseApplication;

import sh.lilith.lilithchat.open.LilithChat;

public class LilithChatApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        LilithChat.checkNetwork();
    }
}
