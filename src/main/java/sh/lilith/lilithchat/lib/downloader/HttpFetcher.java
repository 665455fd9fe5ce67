/*
 * Implements both fetch calls with OkHttp: an open-ended Range request to learn the total size,
 * and bounded Range requests to fill a block buffer. init must run first, since it builds the
 * client every fetch uses. Every response is closed in finally, including on the early returns for
 * HTTP errors.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.util.IoUtils;

/** Fetches with HTTP Range requests. Codes: 0 success, the HTTP status on an HTTP error, -2 IO error. */
public class HttpFetcher implements Fetcher {
    private final int connectTimeout;
    private final int readTimeout;
    private OkHttpClient client;

    public HttpFetcher(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public void init(Context context) {
        // Built from the shared client, so it reuses that client's connection pool while applying
        // this fetcher's own millisecond timeouts.
        client = HttpClientHolder.getClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public FetchResult fetch(URL url, long offset, DownloadTask.Config config) {
        FetchResult result = new FetchResult();
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(url).header("Range", "bytes=" + offset + "-").build()).execute();
            if (!response.isSuccessful()) {
                result.code = response.code();
                result.message = response.message();
                return result;
            }
            // Without a Content-Range header the body length is used, which OkHttp reports as -1
            // when unknown.
            long length = response.body().contentLength();
            String range = response.header("Content-Range");
            // For "bytes 100-999/1000" the text after the last slash gives 1000, the full size
            // rather than the remaining bytes; a "*" total fails parsing and yields -2.
            if (range != null && range.lastIndexOf('/') >= 0) {
                length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            }
            result.data.putLong("length", length);
        } catch (IOException | NumberFormatException e) {
            result.code = -2;
            result.message = e.toString();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return result;
    }

    @Override
    public FetchResult fetch(URL url, long start, long end, byte[] buffer, DownloadTask.Config config, ProgressListener listener) {
        FetchResult result = new FetchResult();
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(url).header("Range", "bytes=" + start + "-" + end).build()).execute();
            if (!response.isSuccessful()) {
                result.code = response.code();
                result.message = response.message();
                return result;
            }
            // The buffer must hold at least end - start + 1 bytes; a range of 0..1023 needs 1024.
            int want = (int) (end - start + 1);
            InputStream in = response.body().byteStream();
            // A server that ignores Range answers 200 with the whole file: skip to the block's start.
            for (long skip = response.code() == 206 ? 0 : start; skip > 0; ) {
                long s = in.skip(skip);
                // When skip makes no progress one byte is read instead; reaching end of stream
                // stops skipping and leaves the short body to be caught below.
                if (s <= 0 && in.read() == -1) {
                    break;
                }
                skip -= s > 0 ? s : 1;
            }
            int done = 0;
            int n;
            while (done < want && (n = in.read(buffer, done, want - done)) != -1) {
                done += n;
                if (listener != null) {
                    // Reports the bytes of this read and the running total within the block.
                    listener.onProgress(n, done);
                }
            }
            // A body shorter than the range counts as an IO failure, so a partly filled buffer is
            // never reported as success.
            if (done < want) {
                result.code = -2;
                result.message = "range ended early: " + done + " of " + want;
            }
        } catch (IOException e) {
            result.code = -2;
            result.message = e.toString();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return result;
    }
}
