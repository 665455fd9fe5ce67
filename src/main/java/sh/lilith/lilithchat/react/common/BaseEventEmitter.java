/*
 * Holds one static React context shared by every emitter subclass, so replacing it redirects all
 * emitters at once.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.ReactContext;

/**
 * Base of the classes that emit events to JS. The React context is the one of the running React
 * instance, set by LilithReactPackage when the instance creates its modules.
 */
public abstract class BaseEventEmitter {
    protected static ReactContext reactContext;

    public static void setReactContext(ReactContext context) {
        reactContext = context;
    }

    /**
     * True while a JS runtime is there to receive events.
     */
    protected boolean isAvailable() {
        // Both checks are needed: the context may be unset, or set while its JS instance is not
        // yet running or has already gone.
        return reactContext != null && reactContext.hasActiveCatalystInstance();
    }
}
