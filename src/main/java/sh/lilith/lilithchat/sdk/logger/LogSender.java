/*
 * Posts a text body over HTTP with OkHttp, plain or gzip-compressed, and returns the response, or
 * null when nothing was sent or the call failed. The body is only written when OkHttp calls
 * writeTo, which passes it to writePlain or writeGzip; write errors there are swallowed. send runs
 * the call synchronously, blocking the calling thread, which is LogReporter's timer thread.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import okio.BufferedSink;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class LogSender {

    /**
     * Empty text or a null stream writes nothing. OutputStreamWriter uses the platform default
     * charset, and closing the writer also closes the sink's stream.
     */
    private static void writePlain(String text, OutputStream os) {
        if (TextUtils.isEmpty(text) || null == os) {
            return;
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
        try {
            writer.write(text);
            writer.flush();
        } catch (IOException e) {

        } finally {
            try {
                writer.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * The writer must be closed, not only flushed, because GZIPOutputStream writes the end of the
     * compressed data when it is closed.
     */
    private static void writeGzip(String text, OutputStream os) {
        if (TextUtils.isEmpty(text) || null == os) {
            return;
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os)));
            writer.write(text);
            writer.flush();
        } catch (IOException e) {

        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public static Response send(final URL url, final String body, Bundle params, final boolean gzip, int retryCount) {
        // nothing is sent when the device check yields no result
        if (null == url || retryCount < 0 || DeviceInfo.getNetworkInfo(LilithChatInternal.getContext()) == null) {
            return null;
        }

        Response ret = null;

        // A new OkHttpClient is made for every send.
        final OkHttpClient okHttpClient = new okhttp3.OkHttpClient();

        final RequestBody reqBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                // The content type is application/octet-stream whether or not the body is gzipped,
                // and no content-encoding header is added.
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) {
                OutputStream os = sink.outputStream();
                if (gzip) {
                    writeGzip(body, os);
                } else {
                    writePlain(body, os);
                }
            }
        };

        final Request request = new Request.Builder()
                .url(url)
                .post(reqBody)
                .build();
        try {
            // An IOException gives null, but a non-2xx reply is still returned, so callers must
            // check isSuccessful themselves.
            ret = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

}
