/*
 * Holds one process-wide profile of the current user, which is replaced as a whole when the uid
 * changes.
 */
package sh.lilith.lilithchat.session;

import sh.lilith.lilithchat.pojo.UserInfo2;

/** The login session: the current user of the chat. */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * It is volatile so that readers of getCurrentUser see a replaced profile without locking;
     * only setUid writes it, and it does so under the lock.
     */
    private volatile UserInfo2 currentUser = new UserInfo2();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public UserInfo2 getCurrentUser() {
        return currentUser;
    }

    /** Starts a session for uid: a new user profile unless uid is already the current user. */
    public synchronized void setUid(long uid) {
        // The same uid keeps the existing profile object, so data already set on it survives a
        // repeated call.
        if (currentUser.uid != uid) {
            UserInfo2 user = new UserInfo2();
            user.uid = uid;
            currentUser = user;
        }
    }
}
