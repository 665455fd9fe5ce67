/*
 * Singleton holding two settings that any thread may write or read. Volatile makes each write
 * visible to other threads without locking. Until their setters run, appKey is null and accessType
 * is 0.
 */
package sh.lilith.lilithchat.jni;

/** The app key the game initialised the chat with (its environment id) and the access type. */
public class AccessManager {
    private static final AccessManager INSTANCE = new AccessManager();

    private volatile String appKey;
    private volatile int accessType;

    public static AccessManager getInstance() {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** The environment id is the app key the chat was initialised with. */
    public String getEnvId() {
        return appKey;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public int getAccessType() {
        return accessType;
    }
}
