/*
 * A single callback through which a bundle loader returns its React instance builder, together
 * with the loaded bundle's details and whether the builder is fresh.
 */
package sh.lilith.lilithchat.react.loader.model;

import com.facebook.react.ReactInstanceManagerBuilder;

/**
 * Told when a JS bundle is ready. builder is null when there is no bundle; refreshDownload tells
 * that the builder is new and still needs the application and packages.
 */
public interface JsBundleLoadCallback {
    void onBundleLoaded(ReactInstanceManagerBuilder builder, LoadedBundleInfo bundleInfo, boolean refreshDownload);
}
