/*
 * Registers the chat's native modules with a React instance. createNativeModules first stores the
 * instance's context as the static context every event emitter sends through, then builds one of
 * each bridge wrapper. Because that context is static, events go to whichever instance created its
 * modules last. No custom views are registered.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sh.lilith.lilithchat.react.common.BaseEventEmitter;
import sh.lilith.lilithchat.react.common.RNNotifierWrapper;
import sh.lilith.lilithchat.react.common.RNUIConfigManagerWrapper;
import sh.lilith.lilithchat.react.common.RNUserSessionWrapper;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.common.RNViewEventWrapper;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataManagerWrapper;

/**
 * The chat's native modules for JS. Creating them hands the instance's context to the event
 * emitters.
 */
public class LilithReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Set before the modules are built, so the emitters use this instance's context rather
        // than an earlier one.
        BaseEventEmitter.setReactContext(reactContext);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNNotifierWrapper(reactContext));
        modules.add(new RNUIConfigManagerWrapper(reactContext));
        modules.add(new RNUserSessionWrapper(reactContext));
        modules.add(new RNViewEventWrapper(reactContext));
        modules.add(new RNUtils(reactContext));
        modules.add(new RNHttpCacheDataClientWrapper(reactContext));
        modules.add(new RNHttpDataClientWrapper(reactContext));
        modules.add(new RNHttpDataManagerWrapper(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
