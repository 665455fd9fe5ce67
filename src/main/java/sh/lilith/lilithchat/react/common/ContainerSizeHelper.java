/*
 * Measures the React container and reports it to JS through one shared instance. measure turns the
 * root view's pixel size into dp and adds the insets last given to setEdgeInsets, and updateSize
 * sends that only when the width or height changed. Every send goes through emit, which drops the
 * event when no JS runtime is active. handleBack is the only path that does something without JS,
 * falling back to the default back handling.
 */
package sh.lilith.lilithchat.react.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * The React container's size and edge insets, and the container events sent to JS on
 * "LLCViewEvent": "show" with the initial properties, "size" when the container's size changes,
 * "back" for the back key.
 */
public class ContainerSizeHelper extends BaseEventEmitter {
    private static final ContainerSizeHelper instance = new ContainerSizeHelper();

    /**
     * Zero on all sides until setEdgeInsets is called; measure reads it from the shared instance,
     * even though measure is static.
     */
    private ReactViewManager.EdgeInsets edgeInsets = new ReactViewManager.EdgeInsets(0, 0, 0, 0);
    /**
     * -1 is never a measured size, so the first successful measure is always sent.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    public static ContainerSizeHelper getInstance() {
        return instance;
    }

    /**
     * {width, height} of the React root view (else the activity's content) in dp, with the edge
     * insets; null without an activity.
     */
    public static WritableMap measure(Activity activity) {
        if (activity == null) {
            return null;
        }
        View view = ReactViewManager.getInstance().getReactRootView();
        if (view == null) {
            // Before the React root view exists, the activity's content frame gives the size
            // instead.
            view = activity.findViewById(android.R.id.content);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WritableMap map = ReactMapFactory.createMap();
        // Pixels are divided by density and rounded; for example, 1080 px at density 2.75 gives
        // 392.7, which is sent as 393.
        map.putInt("width", Math.round(view.getWidth() / metrics.density));
        map.putInt("height", Math.round(view.getHeight() / metrics.density));
        ReactViewManager.EdgeInsets insets = instance.edgeInsets;
        WritableMap insetsMap = ReactMapFactory.createMap();
        insetsMap.putInt("top", insets.top);
        insetsMap.putInt("left", insets.left);
        insetsMap.putInt("bottom", insets.bottom);
        insetsMap.putInt("right", insets.right);
        map.putMap("edgeInsets", insetsMap);
        return map;
    }

    public void setEdgeInsets(ReactViewManager.EdgeInsets insets) {
        edgeInsets = insets;
    }

    /**
     * Sends the properties the container is shown with.
     */
    public void setInitialProps(WritableMap props) {
        WritableMap params = ReactMapFactory.createMap();
        params.putString("type", "show");
        params.putMap("props", props);
        emit(params);
    }

    /**
     * Sends the container's size when it differs from the last one sent.
     */
    public void updateSize() {
        WritableMap size = measure(ReactViewManager.getInstance().getActivity());
        // The send is skipped only when both dimensions match; a change in either one sends the
        // full size map.
        if (size == null || (size.getInt("width") == lastWidth && size.getInt("height") == lastHeight)) {
            return;
        }
        // Stored before emit, which sends nothing while JS is inactive, so a size measured during
        // that time is not sent again later unless it changes.
        lastWidth = size.getInt("width");
        lastHeight = size.getInt("height");
        // The size map itself becomes the event, with type added beside width, height and
        // edgeInsets.
        size.putString("type", "size");
        emit(size);
    }

    /**
     * Back goes to JS; without a JS runtime the default back handling runs.
     */
    public void handleBack() {
        // Without JS, the default back handling runs; with JS, only the event is sent and the back
        // press is left for JS to handle.
        if (!isAvailable()) {
            ReactViewManager.getInstance().invokeDefaultBackEvent();
            return;
        }
        WritableMap params = ReactMapFactory.createMap();
        params.putString("type", "back");
        emit(params);
    }

    private void emit(WritableMap params) {
        if (isAvailable()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCViewEvent", params);
        }
    }
}
