/*
 * Sends HTTP and HTTPS requests over HttpURLConnection and reports each outcome either through a
 * ResponseCallback or as an HttpResult that is returned to the caller. Every public entry point
 * builds a URL and hands it to one of a few core senders: postWithRetry, postWithHostFallback,
 * postFast, postSync, getWithRetry or getSync. Each sender opens a connection, writes the body as
 * plain text or gzip, reads the response code, and on failure calls itself again with a smaller
 * retry count. onCreate must run before any HTTPS request, because it builds the SSL context and
 * the host resolver that the senders and the host helpers read. A single request counter is shared
 * by all senders and appears only in log lines.
 */
package com.galnotra.sdk;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle component: onCreate sets up TLS and the host resolver, and onDestroy tears the
 * resolver down. The request methods run on the caller's thread; the retry delays in
 * pickAlternateUrl are applied with Thread.sleep.
 */
public class HttpRequestEngine implements Lifecycle {
    private static final String TAG = "HttpsEngine";

    /**
     * Default timeouts, used by every sender except postFast (which uses 2000 ms) and the middle
     * attempts of postWithHostFallback.
     */
    private static final int CONNECT_TIMEOUT_MS = 5 * 1000;
    private static final int READ_TIMEOUT_MS = 10 * 1000;
    /**
     * Longer timeouts, used only by postWithHostFallback for attempts whose retry count lies
     * strictly between 0 and 20.
     */
    private static final int SLOW_CONNECT_TIMEOUT_MS = 8 * 1000;
    private static final int SLOW_READ_TIMEOUT_MS = 50 * 1000;
    /**
     * Doubled to 20, this equals the starting retry count that postHttpsLegacy passes in, so retry
     * == 20 marks the first attempt of that chain.
     */
    private static final int RETRY_THRESHOLD = 10;
    /**
     * pickAlternateUrl compares the remaining retry count against this value to choose the long or
     * the short delay.
     */
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Pause before switching hosts in pickAlternateUrl: 30 s when fewer than MAX_RETRY_COUNT
     * retries remain, otherwise 5 s.
     */
    private static final int RETRY_DELAY_LONG_MS = 30 * 1000;
    private static final int RETRY_DELAY_SHORT_MS = 5 * 1000;

    /**
     * Error codes passed to onError: -2 when no network info is available, -1 for an IOException
     * or a malformed URL, otherwise the HTTP status of the final attempt. The bundle is handed
     * back exactly as the caller passed it.
     */
    public interface ResponseCallback {
        void onSuccess(int httpCode, String message, Bundle bundle);

        void onError(int httpCode, Exception exception, Bundle bundle);
    }

    /**
     * Result of postSync and getSync. When an IOException occurs, the result has code -2, a null
     * body, null extras and the exception set. For an HTTP error, the body is null and the
     * exception is null.
     */
    public static final class HttpResult {
        private int code;

        private String body;

        private Bundle extras;

        private Exception exception;

        public HttpResult(int code, String body, Bundle extras, Exception exception) {
            this.code = code;
            this.body = body;
            this.extras = extras;
            this.exception = exception;
        }

        /**
         * Treats 200 and 206 as success, the same pair of codes the senders check before they read
         * the response body.
         */
        public boolean isSuccess() {
            return code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_PARTIAL;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * Parsed form of a JSON response body, which separates a top-level "error" object from a
     * successful payload.
     */
    public static final class ApiResponse {
        private int code;

        private String message;

        private String rawBody;

        private JSONObject json;

        /**
         * Examples: {"error":{"code":5,"message":"x"}} gives code 5 and message "x". {"ok":1}
         * gives code 0 with a null message. A null body leaves json null and code 0, so isSuccess
         * returns false. Any parse failure leaves code at -1.
         */
        public static final ApiResponse parse(String resp) {
            ApiResponse apiResponse = new ApiResponse(resp);
            if (apiResponse.rawBody != null) {
                try {
                    apiResponse.json = new JSONObject(apiResponse.rawBody);
                    // Sets -1 first so that an "error" object without a "code" key still reports a
                    // failure.
                    if (apiResponse.json.has("error")) {
                        apiResponse.code = -1;
                        apiResponse.message = null;
                        JSONObject error = apiResponse.json.getJSONObject("error");
                        // If "code" exists but "message" is missing, getString throws, and the
                        // catch below resets code to -1 even though it was already read.
                        if (error != null && error.has("code")) {
                            apiResponse.code = error.getInt("code");
                            apiResponse.message = error.getString("message");
                        }
                    } else {
                        apiResponse.code = 0;
                        apiResponse.message = null;
                    }
                } catch (JSONException e) {
                    LogUtils.w(TAG, "warning:", e);
                    apiResponse.code = -1;
                    apiResponse.message = null;
                }
            }
            return apiResponse;
        }

        /**
         * Only parse creates instances, so code stays at its default of 0 until parse sets it.
         */
        private ApiResponse(String resp) {
            rawBody = resp;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getRawBody() {
            return rawBody;
        }

        public JSONObject getJson() {
            return json;
        }

        /**
         * All three conditions must hold, so a body that could not be parsed (json null) is never
         * a success, even though code is 0.
         */
        public boolean isSuccess() {
            return (json != null) && (message == null) && (code == 0);
        }
    }

    /**
     * Reset to 0 in onCreate and incremented after each response in every sender. It is used only
     * to tag log lines.
     */
    private volatile long requestSeq = 0;

    /**
     * Built in onCreate; every HTTPS connection takes its socket factory from it, so it must exist
     * before any HTTPS call.
     */
    private SSLContext sslContext = null;

    private HostnameVerifier hostnameVerifier = null;

    /**
     * Created and started in onCreate and stopped in onDestroy. It stays null until onCreate runs,
     * which makes getResolvedHost return null.
     */
    private ProxyIpChecker hostResolver = null;

    /**
     * Writes the body text with the platform default charset. An empty or null body writes
     * nothing, so the request is sent with no body.
     */
    private void writeBody(String body, OutputStream out) {
        if (TextUtils.isEmpty(body) || (out == null)) {
            return;
        }
        BufferedWriter requestWriter = new BufferedWriter(new OutputStreamWriter(out));
        try {
            requestWriter.write(body);
            requestWriter.flush();
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            // Closing the writer also closes the connection's output stream, which ends the
            // request body before the response is read.
            try {
                requestWriter.close();
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
    }

    /**
     * Same contract as writeBody, but the text passes through a GZIPOutputStream. The writer is
     * created inside the try block because the gzip stream writes its header on construction and
     * can throw.
     */
    private void writeGzipBody(String body, OutputStream out) {
        if (TextUtils.isEmpty(body) || (out == null)) {
            return;
        }
        BufferedWriter requestWriter = null;
        try {
            requestWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out)));
            requestWriter.write(body);
            requestWriter.flush();
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            if (requestWriter != null) {
                try {
                    // close finishes the gzip stream and writes its trailer. flush alone would
                    // leave the compressed body incomplete.
                    requestWriter.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
        }
    }

    /**
     * Returns the whole response as one string, or null if the stream is null or a read fails part
     * way through.
     */
    private String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        try {
            String line;
            // readLine removes line terminators, so a multi-line body such as "a\nb" comes back as
            // "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        return response.toString();
    }

    /**
     * Sends a POST and retries only when the server answers with a status other than 200 or 206;
     * an IOException is reported at once without a retry. A retry count of n allows up to n + 1
     * attempts. Returns true whenever a response code was received, even if the final outcome went
     * to onError.
     */
    public boolean postWithRetry(URL url, String body, Bundle bundle, ResponseCallback callback, int retry, boolean gzip) {
        if (url == null || retry < 0) {
            return false;
        }
        // With no network info, the request is not attempted and the callback receives -2.
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        if (networkInfo == null) {
            if (callback != null) {
                callback.onError(-2, null, bundle);
            }
            return false;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Plain http URLs skip this block. For HTTPS, the socket factory and verifier set up
            // in onCreate are applied to the connection.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("POST");
            // An explicit Accept-Encoding header keeps Android's HttpURLConnection from adding
            // gzip transparently, so the body is read exactly as the server sends it.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            // Taking the output stream opens the connection, so the body is written and closed
            // before the response code is requested.
            OutputStream out = connection.getOutputStream();
            if (gzip) {
                writeGzipBody(body, out);
            } else {
                writeBody(body, out);
            }
            connection.connect();
            // This call blocks until the status line arrives or the read timeout expires, which
            // then surfaces as an IOException.
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                if (callback != null) {
                    callback.onSuccess(responseCode, readStream(connection.getInputStream()), bundle);
                }
            } else {
                // Each recursive call opens a fresh connection. The finally block of this call
                // disconnects the current one only after the recursion returns.
                if (retry > 0) {
                    return postWithRetry(url, body, bundle, callback, retry - 1, gzip);
                }
                logFailure(url, responseCode);
                if (callback != null) {
                    callback.onError(responseCode, null, bundle);
                }
            }
            return true;
        } catch (IOException e) {
            // Reached for connect or read failures and timeouts. The callback receives -1 along
            // with the exception.
            LogUtils.re(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including after a recursive retry has returned.
                connection.disconnect();
            }
        }
    }

    /**
     * POST with two recovery paths. An HTTP error status gets one more attempt on the same URL
     * with retry 0. An IOException waits, switches host through pickAlternateUrl and tries again
     * with retry - 1, down to 0. postHttpsLegacy starts the chain at 20, so at most 21 attempts
     * are made over IOExceptions.
     */
    public boolean postWithHostFallback(URL url, String body, Bundle bundle, ResponseCallback callback, int retry, boolean gzip) throws MalformedURLException {
        if (url == null || retry < 0) {
            return false;
        }
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        if (networkInfo == null) {
            if (callback != null) {
                callback.onError(-2, null, bundle);
            }
            return false;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            // The first attempt and the last one use the normal timeouts, retries in between wait longer
            if (retry <= 0 || retry == RETRY_THRESHOLD * 2) {
                // Trace for a chain started at 20: the call at 20 and any call at 0 use 5 s and 10
                // s, while calls at 19 down to 1 use 8 s and 50 s.
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
            } else {
                connection.setConnectTimeout(SLOW_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(SLOW_READ_TIMEOUT_MS);
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (gzip) {
                writeGzipBody(body, out);
            } else {
                writeBody(body, out);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                if (callback != null) {
                    callback.onSuccess(responseCode, readStream(connection.getInputStream()), bundle);
                }
            } else {
                // The counter is incremented again here, so a failed response consumes two
                // sequence numbers in the log.
                LogUtils.re(TAG, "HttpsRequest received fail, seq=" + requestSeq++ + ",responseCode=" + responseCode);
                // Passing 0 means the repeat request runs with normal timeouts and, if it fails
                // with another status, reports that status to onError.
                if (retry > 0) {
                    logFailureWithBody(url, responseCode, body);
                    return postWithHostFallback(url, body, bundle, callback, 0, gzip);
                }
                logFailure(url, responseCode);
                if (callback != null) {
                    callback.onError(responseCode, null, bundle);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            // Code 0 in this log marks a failure without any HTTP response. The request body is
            // included in the logged text.
            logFailureWithBody(url, 0, body);
            // While retries remain, the failure is not reported yet; the next attempt goes to the
            // other host after the delay applied inside pickAlternateUrl.
            if (retry > 0) {
                boolean isLast = retry <= 0;
                if (isLast && callback != null) {
                    callback.onError(-1, e, bundle);
                }
                // pickAlternateUrl may block for up to 30 s before this recursive call, and the
                // wait stacks up on the calling thread for each failed attempt.
                return postWithHostFallback(pickAlternateUrl(retry, url), body, bundle, callback, retry - 1, gzip);
            }
            // When retries are exhausted, the last IOException is reported with -1 and the method
            // returns false.
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sleeps, then returns the same URL with its host swapped. The protocol, port and file (path
     * plus query) are kept.
     */
    public URL pickAlternateUrl(int retry, URL url) throws MalformedURLException {
        try {
            // For a chain that starts at 20: retries 20 through 10 sleep 5 s, and retries 9
            // through 1 sleep 30 s.
            boolean isLast = retry < MAX_RETRY_COUNT;
            if (isLast) {
                Thread.sleep(RETRY_DELAY_LONG_MS);
            } else {
                Thread.sleep(RETRY_DELAY_SHORT_MS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Switch between the default server host and the resolved host
        String host;
        String newHost;
        // The host toggles: from the configured server host to the resolver's host, or from any
        // other host back to the server host. When the resolver has no address,
        // getResolvedHostOrDefault returns the server host, so the URL stays on the same host.
        if (url.getHost().equals(ActionRegistry.ApiConstants.getServerHost())) {
            host = getResolvedHostOrDefault();
            newHost = host;
        } else {
            newHost = ActionRegistry.ApiConstants.getServerHost();
        }
        // A port of -1 in the original URL is carried over and still means the protocol default.
        return new URL(url.getProtocol(), newHost, url.getPort(), url.getFile());
    }

    /**
     * Same flow as postWithRetry but with 2 s timeouts on the first attempt. On an HTTP error
     * status, the retries go through postWithRetry and therefore use the normal 5 s and 10 s
     * timeouts.
     */
    public boolean postFast(URL url, String body, Bundle bundle, ResponseCallback callback, int retry, boolean gzip, boolean fast) {
        if (url == null || retry < 0) {
            return false;
        }
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        if (networkInfo == null) {
            if (callback != null) {
                callback.onError(-2, null, bundle);
            }
            return false;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (gzip) {
                writeGzipBody(body, out);
            } else {
                writeBody(body, out);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                if (callback != null) {
                    callback.onSuccess(responseCode, readStream(connection.getInputStream()), bundle);
                }
            } else {
                if (retry > 0) {
                    return postWithRetry(url, body, bundle, callback, retry - 1, gzip);
                }
                logFailure(url, responseCode);
                if (callback != null) {
                    callback.onError(responseCode, null, bundle);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Blocking POST that returns an HttpResult instead of using a callback. It returns null when
     * the URL is null, the retry count is negative, or no network info is available. An HTTP error
     * status is retried; an IOException is not.
     */
    public HttpResult postSync(URL url, String body, Bundle bundle, int retry, boolean gzip) {
        if (url == null || retry < 0) {
            return null;
        }
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        // Unlike the callback senders, no-network gives null here rather than a -2 code.
        if (networkInfo == null) {
            return null;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (gzip) {
                writeGzipBody(body, out);
            } else {
                writeBody(body, out);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                // On success, the caller's bundle travels with the result as extras.
                return new HttpResult(responseCode, readStream(connection.getInputStream()), bundle, null);
            }
            // Every failed status is logged, including the ones that are retried, so a chain with
            // retry 2 can log three failures.
            logFailure(url, responseCode);
            if (retry > 0) {
                return postSync(url, body, bundle, retry - 1, gzip);
            }
            // After the last attempt, the result carries the HTTP status, a null body and the
            // caller's bundle.
            return new HttpResult(responseCode, null, bundle, null);
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            // The bundle is not attached here, so callers must not assume that extras are
            // non-null.
            return new HttpResult(-2, null, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GET version of postWithRetry with no request body; any query string must already be part of
     * the URL. HTTP error statuses are retried, while IOExceptions are reported at once with -1.
     */
    public boolean getWithRetry(URL url, Bundle bundle, ResponseCallback callback, int retry) {
        if (url == null || retry < 0) {
            return false;
        }
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        if (networkInfo == null) {
            if (callback != null) {
                callback.onError(-2, null, bundle);
            }
            return false;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // No output stream is taken for a GET, so connect() is what opens the connection here.
            connection.connect();
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                if (callback != null) {
                    callback.onSuccess(responseCode, readStream(connection.getInputStream()), bundle);
                }
            } else {
                logFailure(url, responseCode);
                // A status that fails on the last attempt is logged twice: once above and once
                // again after this branch.
                if (retry > 0) {
                    return getWithRetry(url, bundle, callback, retry - 1);
                }
                logFailure(url, responseCode);
                if (callback != null) {
                    callback.onError(responseCode, null, bundle);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Blocking GET that mirrors postSync, with the same null, -2 and retry rules.
     */
    public HttpResult getSync(URL url, Bundle bundle, int retry) {
        if (url == null || retry < 0) {
            return null;
        }
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext());
        if (networkInfo == null) {
            return null;
        }
        HttpURLConnection connection = null;
        long requestStartTick = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.connect();
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, seq=" + requestSeq++ + ",responseCode=" + responseCode + ",interval="
                    + (System.currentTimeMillis() - requestStartTick));
            if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_PARTIAL)) {
                return new HttpResult(responseCode, readStream(connection.getInputStream()), bundle, null);
            }
            logFailure(url, responseCode);
            if (retry > 0) {
                return getSync(url, bundle, retry - 1);
            }
            return new HttpResult(responseCode, null, bundle, null);
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            return new HttpResult(-2, null, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds an https URL from the parts and sends the encoded form data through postWithRetry
     * with the caller's retry count. An empty host or path returns false without calling the
     * callback.
     */
    public boolean postHttpsOnce(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback, int retry) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            // The form map is turned into the body text by buildQuery; postWithRetry then treats
            // an empty result as no body.
            return postWithRetry(new URL("https", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, callback, retry, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Single-attempt HTTPS form POST (retry 0). A malformed URL is reported to the callback as -1.
     */
    public boolean postHttps(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return postWithRetry(new URL("https", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, callback, 0, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * HTTPS form POST through postWithHostFallback with no bundle, so onError and onSuccess always
     * receive null for it.
     */
    public boolean postHttpsLegacy(String host, int port, String path, Map<String, String> formData, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            // Starting at 20 is what makes the first attempt use normal timeouts and lets later
            // attempts alternate hosts.
            return postWithHostFallback(new URL("https", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), null, callback, 20, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, null);
            }
            return false;
        }
    }

    /**
     * Sends jsonData as the body unchanged, in a single HTTPS attempt without gzip.
     */
    public boolean postHttpsRaw(String host, int port, String path, String jsonData, Bundle bundle, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return postWithRetry(new URL("https", host, port, path), jsonData, bundle, callback, 0, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Plain http form POST with a single attempt; the connection gets no SSL settings because it
     * is not an HttpsURLConnection.
     */
    public boolean postHttp(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return postWithRetry(new URL("http", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, callback, 0, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Plain http form POST sent through postFast, so the first attempt uses 2 s timeouts.
     */
    public boolean postHttpWithFlag(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback, boolean fast) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return postFast(new URL("http", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, callback, 0, false, fast);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Plain http POST of jsonData as given, in a single attempt.
     */
    public boolean postHttpRaw(String host, int port, String path, String jsonData, Bundle bundle, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return postWithRetry(new URL("http", host, port, path), jsonData, bundle, callback, 0, false);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Blocking HTTPS form POST with no bundle and no retries; it returns null for an empty host or
     * path.
     */
    public HttpResult requestHttpsNoBundle(String host, int port, String path, Map<String, String> formData) {
        return requestHttps(host, port, path, formData, null, 0);
    }

    /**
     * Blocking plain http POST of jsonData, with the caller choosing the retry count and gzip. A
     * malformed URL gives null, not an HttpResult.
     */
    public HttpResult requestHttpRaw(String host, int port, String path, String jsonData, Bundle bundle, int retry, boolean gzip) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return postSync(new URL("http", host, port, path), jsonData, bundle, retry, gzip);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Blocking HTTPS form POST through postSync. The result is null for an empty host or path, a
     * malformed URL, or no network.
     */
    public HttpResult requestHttps(String host, int port, String path, Map<String, String> formData, Bundle bundle, int retry) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return postSync(new URL("https", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, retry, false);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Like requestHttps, but the protocol, host, port and path all come from the full URL string.
     */
    public HttpResult requestUrl(String url, Map<String, String> formData, Bundle bundle, int retry) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return postSync(new URL(url), ActionRegistry.ApiConstants.buildQuery(formData), bundle, retry, false);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Blocking POST of jsonData to a full URL string, optionally gzip-compressed.
     */
    public HttpResult requestRaw(String url, String jsonData, Bundle bundle, int retry, boolean gzip) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return postSync(new URL(url), jsonData, bundle, retry, gzip);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Blocking plain http form POST through postSync with the caller's retry count.
     */
    public HttpResult requestHttp(String host, int port, String path, Map<String, String> formData, Bundle bundle, int retry) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return postSync(new URL("http", host, port, path), ActionRegistry.ApiConstants.buildQuery(formData), bundle, retry, false);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Single-attempt HTTPS GET with the form data as its query string.
     */
    public boolean getHttpsOnce(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback) {
        return getHttpsWithQuery(host, port, path, formData, bundle, callback, 0);
    }

    /**
     * Unlike the other wrappers, it also rejects a negative retry count before building the URL.
     */
    public boolean getHttpsWithQuery(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback, int retry) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path) || (retry < 0)) {
            return false;
        }
        String query = ActionRegistry.ApiConstants.buildQuery(formData);
        String getPath = path;
        if (!TextUtils.isEmpty(query)) {
            // The query is appended only when it is non-empty: path "/a" with query "x=1" becomes
            // "/a?x=1", and an empty map leaves "/a" unchanged.
            getPath += ("?" + query);
        }
        try {
            return getWithRetry(new URL("https", host, port, getPath), bundle, callback, retry);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * Blocking single-attempt GET of a full URL string; it returns null for an empty or malformed
     * URL.
     */
    public HttpResult getUrl(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return getSync(new URL(url), bundle, 0);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            return null;
        }
    }

    /**
     * Plain http GET with the form data appended as a query, in a single attempt.
     */
    public boolean getHttp(String host, int port, String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        String query = ActionRegistry.ApiConstants.buildQuery(formData);
        String getPath = path;
        if (!TextUtils.isEmpty(query)) {
            getPath += ("?" + query);
        }
        try {
            return getWithRetry(new URL("http", host, port, getPath), bundle, callback, 0);
        } catch (MalformedURLException e) {
            LogUtils.re(TAG, "warning:", e);
            if (callback != null) {
                callback.onError(-1, e, bundle);
            }
            return false;
        }
    }

    /**
     * postHttps with a null bundle.
     */
    public boolean postHttpsNoBundle(String host, int port, String path, Map<String, String> formData, ResponseCallback callback) {
        return postHttps(host, port, path, formData, null, callback);
    }

    /**
     * Sends to the resolver's host when one is available, otherwise to the configured server host,
     * on the configured port, with the host fallback chain of postHttpsLegacy.
     */
    public boolean postToDefaultHostLegacy(String path, Map<String, String> formData, ResponseCallback callback) {
        return postHttpsLegacy(getResolvedHostOrDefault(), ActionRegistry.ApiConstants.getServerPort(), path, formData, callback);
    }

    /**
     * Blocking HTTPS form POST to the resolved or default host, with no bundle and no retries.
     */
    public HttpResult requestDefaultHostSimple(String path, Map<String, String> formData) {
        return requestHttpsNoBundle(getResolvedHostOrDefault(), ActionRegistry.ApiConstants.getServerPort(), path, formData);
    }

    /**
     * Callback HTTPS form POST to the resolved or default host, with no bundle.
     */
    public boolean postToDefaultHostSimple(String path, Map<String, String> formData, ResponseCallback callback) {
        return postHttpsNoBundle(getResolvedHostOrDefault(), ActionRegistry.ApiConstants.getServerPort(), path, formData, callback);
    }

    /**
     * Callback HTTPS form POST to the resolved or default host, carrying the caller's bundle.
     */
    public boolean postToDefaultHost(String path, Map<String, String> formData, Bundle bundle, ResponseCallback callback) {
        return postHttps(getResolvedHostOrDefault(), ActionRegistry.ApiConstants.getServerPort(), path, formData, bundle, callback);
    }

    /**
     * Blocking HTTPS form POST to the resolved or default host with a single attempt.
     */
    public HttpResult requestDefaultHost(String path, Map<String, String> formData, Bundle bundle) {
        return requestHttps(getResolvedHostOrDefault(), ActionRegistry.ApiConstants.getServerPort(), path, formData, bundle, 0);
    }

    /**
     * Remote-logs a failed status together with the host, the path and the address resolved for
     * the URL. A null address is logged as an empty string.
     */
    private void logFailure(URL url, int responseCode) {
        if (url == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // If put fails, the log is still written, just without the "ip" field.
            String ip = ActionRegistry.ApiConstants.resolveHostAddress(url);
            data.put("ip", ip == null ? "" : ip);
        } catch (JSONException e) {
            LogUtils.w(TAG, "warning:", e);
        }
        LogUtils.re(TAG, url.getProtocol() + " request to " + url.getHost() + " path " + url.getFile()
                + " failed, responseCode = " + responseCode, data);
    }

    /**
     * Same as logFailure, but the request body text is appended to the message.
     * postWithHostFallback uses it, with code 0 for failures that had no response.
     */
    private void logFailureWithBody(URL url, int responseCode, String body) {
        if (url == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            String ip = ActionRegistry.ApiConstants.resolveHostAddress(url);
            data.put("ip", ip == null ? "" : ip);
        } catch (JSONException e) {
            LogUtils.w(TAG, "warning:", e);
        }
        LogUtils.re(TAG, url.getProtocol() + " request to " + url.getHost() + " path " + url.getFile()
                + " failed, responseCode = " + responseCode + "body-->" + body, data);
    }

    /**
     * Must run before any request is sent. Failing to obtain or initialise TLS throws
     * LilithSDKException, and in that case the host resolver is never created.
     */
    @Override
    public void onCreate() {
        // Restarts the log sequence for each lifecycle.
        requestSeq = 0;
        try {
            hostnameVerifier = new TrustAllHostnameVerifier(this);
            CertTrustManager trustManager = new CertTrustManager(this);
            // The context uses only the custom trust manager built above. No key managers are
            // given, so no client certificate is presented.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            throw new LilithSDKException("HttpsEngine create failed!", e);
        } catch (KeyManagementException e) {
            throw new LilithSDKException("HttpsEngine create failed!", e);
        }
        // The resolver is created after TLS setup, so getResolvedHost keeps returning null until
        // this point.
        hostResolver = new ProxyIpChecker();
        hostResolver.onCreate();
    }

    /**
     * Stops only the resolver; the SSL context stays set and is reused if requests continue to be
     * made.
     */
    @Override
    public void onDestroy() {
        if (hostResolver != null) {
            hostResolver.onDestroy();
        }
    }

    /**
     * Returns the resolver's address pair, or null before onCreate. Which call blocks is decided
     * by awaitProxyAddress.
     */
    public Pair<String, Integer> getResolvedHost() {
        if (hostResolver != null) {
            return hostResolver.awaitProxyAddress();
        }
        return null;
    }

    /**
     * Only the host part of the pair is returned; the Integer part is not used anywhere here.
     */
    public String getResolvedIp() {
        Pair<String, Integer> result = getResolvedHost();
        return result != null ? result.first : null;
    }

    /**
     * Falls back to the configured server host when no resolver result exists. All of the
     * default-host helpers and pickAlternateUrl get their host from here.
     */
    public String getResolvedHostOrDefault() {
        Pair<String, Integer> result = getResolvedHost();
        if (result == null) {
            String serverHost = ActionRegistry.ApiConstants.getServerHost();
            return serverHost;
        }
        return result.first;
    }
}
