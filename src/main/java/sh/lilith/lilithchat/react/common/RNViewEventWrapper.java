/*
 * Lets JavaScript, under the LLCViewEvent name, ask for the container size that
 * ContainerSizeHelper measures for the current activity.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNViewEventWrapper extends ReactContextBaseJavaModule {

    public RNViewEventWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getContainerSize(Promise promise) {
        // getCurrentActivity can be null when no activity is attached, and that null is passed to
        // measure as it is.
        promise.resolve(ContainerSizeHelper.measure(getCurrentActivity()));
    }

    @Override
    public String getName() {
        return "LLCViewEvent";
    }
}
