/*
 * Exposes one process-wide ChatManager through a holder class that the JVM initializes on the
 * first getInstance call. As written, isConnected and isSupported always return false.
 */
package sh.lilith.lilithchat.manager;

import android.content.Context;

public class ChatManager {
    public static ChatManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private ChatManager() {
    }

    /**
     * The class is loaded, and INSTANCE built, only when getInstance first touches it.
     */
    private static class InstanceHolder {
        public static final ChatManager INSTANCE = new ChatManager();
    }

    public void init(Context context) {
        // stub
    }

    public void sendBytes(String type, byte[] data) {
        // stub
    }

    public void setActive(boolean active) {
        // stub
    }

    public void reset() {
        // stub
    }

    public void setSilent(boolean silent) {
        // stub
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public void refresh() {

    }
}
