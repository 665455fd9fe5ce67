/*
 * Abstracts the transport a download uses: one call probes the total size, the other fills one
 * block's buffer. Results report success as code 0 and carry extra values in a Bundle.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;
import android.os.Bundle;

import java.net.URL;

/** Fetches a URL: its length (probe) or one byte range into a buffer. */
public interface Fetcher {
    void init(Context context);

    /** Probes the resource from offset; data holds its total "length". */
    FetchResult fetch(URL url, long offset, DownloadTask.Config config);

    /** Reads bytes start..end (inclusive) into buffer, reporting progress. */
    FetchResult fetch(URL url, long start, long end, byte[] buffer, DownloadTask.Config config, ProgressListener listener);

    interface ProgressListener {
        void onProgress(int read, int downloadedLength);
    }

    final class FetchResult {
        public int code;
        public String message;
        /**
         * Starts as an empty Bundle, so callers can read it without a null check.
         */
        public Bundle data = new Bundle();

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
