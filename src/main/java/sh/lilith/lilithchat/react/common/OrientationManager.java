/*
 * Single shared holder that native code writes and JS reads: the configured orientation is set
 * through two setters, the actual one is mapped from the device configuration, and the safe-area
 * insets are kept as a private copy and handed out as JSON.
 */
package sh.lilith.lilithchat.react.common;

import android.content.res.Configuration;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orientation state handed to JS: the configured orientation ("portrait" or "landscape"), the
 * actual one the device reports, and the safe-area insets of a notched screen.
 */
public class OrientationManager {
    private static final OrientationManager instance = new OrientationManager();

    /**
     * Public, so callers can also read or write it directly; this class only ever writes
     * "portrait" or "landscape".
     */
    public String orientation = "portrait";
    private String actualOrientation = "portrait";
    private Rect safeAreaInsets;

    public static OrientationManager getInstance() {
        return instance;
    }

    public void setPortraitOrientation() {
        orientation = "portrait";
    }

    public void setLandscapeOrientation() {
        orientation = "landscape";
    }

    /**
     * orientation is a Configuration.ORIENTATION_* value.
     */
    public void setActualOrientation(int orientation) {
        // Only ORIENTATION_LANDSCAPE gives "landscape"; every other value, undefined included,
        // gives "portrait".
        actualOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public String getActualOrientation() {
        return actualOrientation;
    }

    public void setSafeAreaInsets(Rect rect) {
        // Copied so later changes to the caller's Rect do not alter the stored insets; null clears
        // them.
        safeAreaInsets = rect == null ? null : new Rect(rect);
    }

    /**
     * {top, left, bottom, right} in pixels, or null before any were reported.
     */
    public JSONObject getSafeAreaInsets() {
        if (safeAreaInsets == null) {
            return null;
        }
        try {
            return new JSONObject().put("top", safeAreaInsets.top).put("left", safeAreaInsets.left)
                    .put("bottom", safeAreaInsets.bottom).put("right", safeAreaInsets.right);
        } catch (JSONException e) {
            return null;
        }
    }
}
