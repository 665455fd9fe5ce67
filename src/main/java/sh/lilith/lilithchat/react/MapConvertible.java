/*
 * Lets bridge code send any implementing model to JS as a WritableMap.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.bridge.WritableMap;

/**
 * A model that can hand itself to JS as a map.
 */
public interface MapConvertible {
    WritableMap toMap();
}
