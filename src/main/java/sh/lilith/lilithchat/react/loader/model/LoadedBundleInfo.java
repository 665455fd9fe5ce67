/*
 * A mutable holder for one loaded bundle's JSON metadata.
 */
package sh.lilith.lilithchat.react.loader.model;

import org.json.JSONObject;

/**
 * The bundle that was loaded; meta goes to JS in the initial properties.
 */
public class LoadedBundleInfo {
    public JSONObject meta;
}
