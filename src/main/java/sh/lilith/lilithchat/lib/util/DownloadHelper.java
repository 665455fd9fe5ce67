/*
 * Offers two downloads through the shared HTTP client. The first copies a body into a stream the
 * caller owns, with a timeout for that call. The second saves to a file, retries, and reports
 * progress, completion or the last error to a listener. Both block the calling thread, and both
 * close the response on every path.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;

/** Downloads a URL with the chat's HTTP client. */
public final class DownloadHelper {
    public interface OnProgressUpdateListener {
        void onProgressUpdate(long downloaded, long total);

        void onError(Exception error);

        void onComplete();
    }

    private DownloadHelper() {
    }

    /**
     * Writes the response body to out; false on an HTTP or IO error. timeout is in minutes (the image
     * loader's default is 1: no picture comes over a phone's network in 1 ms, nor surely in 1 s).
     */
    public static boolean download(String url, OutputStream out, int timeout) {
        Request request = new Request.Builder().url(url).build();
        Response response = null;
        try {
            // newBuilder derives a client with these timeouts for this call only, so the shared
            // client's settings stay as they are.
            response = HttpClientHolder.getClient().newBuilder()
                    .connectTimeout(timeout, TimeUnit.MINUTES)
                    .readTimeout(timeout, TimeUnit.MINUTES)
                    .build().newCall(request).execute();
            // A non-2xx status returns false without writing anything. IoUtils.copy reports a copy
            // error as false rather than throwing.
            return response.isSuccessful() && IoUtils.copy(response.body().byteStream(), out);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(response);
        }
    }

    /** Downloads url to dest, trying up to attempts times, and reports progress to listener. */
    public static boolean download(String url, File dest, int attempts, OnProgressUpdateListener listener) {
        Exception last = null;
        // Any attempts value of 1 or less still makes one try. Every failure is caught and the
        // next attempt starts from the beginning.
        for (int i = 0; i < Math.max(1, attempts); i++) {
            Response response = null;
            OutputStream out = null;
            try {
                response = HttpClientHolder.getClient().newCall(new Request.Builder().url(url).build()).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                InputStream in = body.byteStream();
                // Opening the file again truncates it, so each attempt rewrites dest from byte 0.
                out = new FileOutputStream(dest);
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        // When the length is unknown (0 or less), the total passed is the bytes
                        // read so far. Progress then always reads as complete.
                        listener.onProgressUpdate(done, total > 0 ? total : done);
                    }
                }
                out.flush();
                if (listener != null) {
                    listener.onComplete();
                }
                return true;
            } catch (IOException | IllegalArgumentException e) {
                last = e;
            } finally {
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(response);
            }
        }
        // Reached only after every attempt failed, with that last attempt's exception. On success
        // only onComplete is called, never onError.
        if (listener != null) {
            listener.onError(last);
        }
        return false;
    }
}
