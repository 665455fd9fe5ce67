/*
 * Has a single setup call, init, taking the Android context.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

/** The downloader's entry: set up with the app context before tasks are enqueued. */
public interface DownloadManagerApi {
    void init(Context context);
}
