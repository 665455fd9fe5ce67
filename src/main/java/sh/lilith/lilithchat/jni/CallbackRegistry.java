/*
 * Maps integer ids to NativeCallback objects so a callback can be referred to by a plain int.
 * register stores a callback under a fresh id. dispatch takes the callback out of the map and runs
 * it with the given bytes, so each registration runs at most once; an unknown or already
 * dispatched id does nothing.
 */
package sh.lilith.lilithchat.jni;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

public class CallbackRegistry {

    private final SparseArray<NativeCallback> callbacks = new SparseArray<NativeCallback>();
    /**
     * Ids start at 10 and only grow, and getAndIncrement gives concurrent callers distinct ids.
     */
    private AtomicInteger nextId = new AtomicInteger(10);

    private static volatile CallbackRegistry instance;

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }

        return instance;
    }

    private CallbackRegistry() {
    }

    public int register(NativeCallback callback) {
        int id = nextId.getAndIncrement();
        synchronized (callbacks) {
            callbacks.put(id, callback);
        }

        return id;
    }

    public void dispatch(int id, byte[] content) {
        NativeCallback callback;
        synchronized (callbacks) {
            callback = callbacks.get(id);
            if (callback != null) {
                callbacks.remove(id);
            }
        }
        // The callback runs after the lock is released, so slow work in it does not hold up other
        // register or dispatch calls.
        if (callback != null) {
            callback.run(content);
        }
    }

}
