/*
 * Gives JavaScript, under the LLCUserSession name, the current user from SessionManager as a map.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import sh.lilith.lilithchat.session.SessionManager;

public class RNUserSessionWrapper extends ReactContextBaseJavaModule {

    public RNUserSessionWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void userInfo(Promise promise) {
        // The current user is read and converted to a map on every call, not cached in this
        // module.
        promise.resolve(SessionManager.getInstance().getCurrentUser().toMap());
    }

    @Override
    public String getName() {
        return "LLCUserSession";
    }
}
