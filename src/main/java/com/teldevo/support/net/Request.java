/*
 * Singleton HTTP client for a JSON web API, where init() creates the single instance and must run
 * before getInstance(). Each call resolves a path against a base URL, opens a connection with
 * signed identity headers and returns the reply as a JSONObject, or null on failure or an error
 * status. The base defaults to WEB_API_BASE, but a response header can swap in another https base,
 * which is held in the static localWebAPIBase and persisted in Cache; an I/O failure deletes it,
 * so later calls use the default. Uploads stream multipart form fields and JPEG images capped at
 * 1024 pixels a side.
 */
package com.teldevo.support.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.teldevo.support.Support;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.utils.CommonUtils;
import com.teldevo.support.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final boolean DEBUG = true;
    private static final String WEB_API_BASE = "https://webapi.example";
    /**
     * Multipart delimiter, also sent in the Content-Type header; it must not appear inside any
     * field value or image bytes, or the body would be split there.
     */
    private static final String BOUNDARY = "--f96e23f256669a584453";
    private static final String CRLF = "\r\n";
    /**
     * Opens every part with the delimiter line and the start of its header, after which the caller
     * writes the field name, the closing quote and any further headers.
     */
    private static final String PREFIX = "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"";
    private static final String SECTION_PREFIX = "Content-Disposition: form-data; name=\"";
    /**
     * Closing delimiter of the multipart body; its leading CRLF ends the last part's content,
     * which is why the last field written omits its own.
     */
    private static final String SUFFIX = CRLF + "--" + BOUNDARY + "--" + CRLF + CRLF;

    /**
     * Single instance, set once by init() and read by getInstance().
     */
    private static Request request;

    private final Context context;
    private final String token;
    private final String userAgent;
    private final String secret;
    private final String deviceId;
    private final String appId;
    /**
     * Static, so a base learned from one response applies to all later requests; it is set at init
     * from Cache, then changed only by updateWebApiBase and clearWebApiBase.
     */
    private static String localWebAPIBase;

    /**
     * Builds the User-Agent once as library version, device brand and model, Android release, then
     * package name and version name, or "unknown" if the package lookup fails.
     */
    private Request(Context context, String token, String secret, String appId) {
        deviceId = CommonUtils.getDeviceId();
        this.context = context;
        this.secret = secret;
        this.token = token;
        this.appId = appId;

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DaikeKit/");
        sb.append(Support.getVersion());
        sb.append(" (").append(Build.BRAND + " " + Build.MODEL);
        sb.append("; android/").append(Build.VERSION.RELEASE).append(") ");
        sb.append(context.getPackageName()).append("/");
        if (packageInfo == null) {
            sb.append("unknown");
        } else {
            sb.append(packageInfo.versionName);
        }
        userAgent = sb.toString();
    }

    /**
     * Throws IllegalStateException until init() has run, since the token, secret and app id come
     * only from init().
     */
    public static Request getInstance() {
        if (request == null) throw new IllegalStateException("getInstance() called before request initialized");
        return request;
    }

    /**
     * Synchronized so concurrent first calls create one instance; once it is set, later calls are
     * ignored even with a different token or secret. The cached base is loaded before construction
     * so the very first request can use it.
     */
    public static synchronized void init(Context context, String token, String secret, String appId) {
        if (request == null) {
            localWebAPIBase = Cache.getInstance().get("local_webapi_base");
            request = new Request(context, token, secret, appId);
        }
    }

    private synchronized String getWebApiEndpoint(String path) {
        return (localWebAPIBase == null || !isHttpsBase(localWebAPIBase) ? WEB_API_BASE : localWebAPIBase) + path;
    }

    private static boolean isHttpsBase(String base) {
        try {
            URL url = new URL(base);
            return "https".equalsIgnoreCase(url.getProtocol()) && url.getHost() != null && !url.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Writes memory and Cache together so a later init, after a restart, picks up the same base.
     */
    private synchronized void updateWebApiBase(String base) {
        localWebAPIBase = base;
        Cache.getInstance().put("local_webapi_base", localWebAPIBase);
    }

    /**
     * Called after a malformed URL or a failed request, so the next endpoint falls back to
     * WEB_API_BASE.
     */
    private synchronized void clearWebApiBase() {
        localWebAPIBase = null;
        Cache.getInstance().delete("local_webapi_base");
    }

    private HttpURLConnection getConnection(String urlString) {
        return getConnection(urlString, "application/json");
    }

    /**
     * Returns null when offline, so callers must check. The connection is only configured here,
     * not connected, so the request method and body can still be set afterwards.
     */
    private HttpURLConnection getConnection(String urlString, String mime) {
        if (!CommonUtils.getConnectivityStatus(context)) return null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // A fresh random seed per request; the signature header is the lowercase hex MD5 of
            // the seed text followed by the secret.
            UUID seedUUID = UUID.randomUUID();
            Cache cache = Cache.getInstance();

            connection.addRequestProperty("Content-Type", mime);
            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("User-Agent", userAgent);
            connection.addRequestProperty("X-Daike-Request-Seed", seedUUID.toString());
            connection.addRequestProperty("X-Daike-Request-Signature", Md5.hash(seedUUID.toString() + secret));
            connection.addRequestProperty("X-Daike-App-Id", appId);
            // When Support.isNewInfo is set, the user id from Cache replaces the device id in the
            // same header.
            if (!Support.isNewInfo) {
                connection.addRequestProperty("X-Daike-UUID", deviceId);
            } else {
                connection.addRequestProperty("X-Daike-UUID", cache.get("user_id"));
            }
            connection.addRequestProperty("Authorization", "Token " + token);
            return connection;
        } catch (MalformedURLException e) {
            clearWebApiBase();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All verb helpers funnel into sendRequest: GET takes query parameters, POST, PUT and PATCH a
     * JSON body, DELETE neither; overloads with a wrapper receive the status and error body on
     * failure.
     */
    public JSONObject get(String path, Map<String, String> params) {
        return sendRequest("GET", path, params, null);
    }

    public JSONObject get(String path, Map<String, String> params, HttpResponseWrapper wrapper) {
        return sendRequest("GET", path, params, null, wrapper);
    }

    public JSONObject post(String path, JSONObject data) {
        return sendRequest("POST", path, null, data);
    }

    public JSONObject post(String path, JSONObject data, HttpResponseWrapper wrapper) {
        return sendRequest("POST", path, null, data, wrapper);
    }

    public JSONObject put(String path, JSONObject data) {
        return sendRequest("PUT", path, null, data);
    }

    public JSONObject put(String path, JSONObject data, HttpResponseWrapper wrapper) {
        return sendRequest("PUT", path, null, data, wrapper);
    }

    public JSONObject patch(String path, JSONObject data) {
        return sendRequest("PATCH", path, null, data);
    }

    public JSONObject patch(String path, JSONObject data, HttpResponseWrapper wrapper) {
        return sendRequest("PATCH", path, null, data, wrapper);
    }

    public JSONObject delete(String path) {
        return sendRequest("DELETE", path, null, null);
    }

    public JSONObject delete(String path, HttpResponseWrapper wrapper) {
        return sendRequest("DELETE", path, null, null, wrapper);
    }

    private JSONObject sendRequest(String method, String path, Map<String, String> params, JSONObject data) {
        return sendRequest(method, path, params, data, null);
    }

    /**
     * The wrapper, when given, is filled only by getResponseBody and only for status 400 or above.
     */
    private JSONObject sendRequest(String method, String path, Map<String, String> params, JSONObject data, HttpResponseWrapper wrapper) {
        String url = getWebApiEndpoint(path);
        HttpURLConnection connection;
        if (params != null) {
            Uri.Builder builder = new Uri.Builder();
            for (String key: params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            // Parameters are encoded by Uri.Builder, whose query already starts with "?"; an empty
            // map appends nothing.
            url += builder.build().toString();
        }
        connection = getConnection(url);

        // Offline or failed connection setup; no request is made.
        if (connection == null) return null;
        try {
            connection.setRequestMethod(method);
            // Logged before the body is written; setDoOutput must precede getOutputStream, and the
            // JSON text is sent in the platform default charset.
            dumpRequest(connection, data != null ? data.toString() : null);
            if (data != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(data.toString().getBytes());
            }
            // The body is fully read inside getResponseBody before the finally block disconnects.
            return getResponseBody(connection, wrapper);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            clearWebApiBase();
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return null;
    }

    /**
     * Checks the base-override header first, even for error replies, then joins body lines without
     * newlines. A status of 400 or above logs, fills the wrapper and returns null, and a body that
     * is not a JSON object also gives null.
     */
    private JSONObject getResponseBody(HttpURLConnection connection, HttpResponseWrapper wrapper) {
        InputStream stream;
        BufferedReader reader;
        String line;
        StringBuilder buffer = new StringBuilder();
        try {
            String newWebAPIBase = connection.getHeaderField("X-Daike-Geo-Webapi-Base");
            if (newWebAPIBase != null && !newWebAPIBase.equals(localWebAPIBase) && isHttpsBase(newWebAPIBase)) {
                updateWebApiBase(newWebAPIBase);
            }
            if (connection.getResponseCode() >= 400) {
                stream = connection.getErrorStream();
                // getErrorStream can be null when there is no error body, so an empty stream keeps
                // the read loop working and yields an empty body.
                if (stream == null) stream = new ByteArrayInputStream(new byte[0]);
            } else {
                stream = connection.getInputStream();
            }
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String body = buffer.toString();
            dumpResponse(connection, body);
            if (connection.getResponseCode() >= 400) {
                LogUtils.e(connection.getRequestMethod() + " " +
                        connection.getURL().toString() + " (" + connection.getResponseCode() + "): " + body);
                if (wrapper != null) {
                    wrapper.statusCode = connection.getResponseCode();
                    wrapper.errorMessage = body;
                }
                return null;
            }
            return new JSONObject(body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches an absolute URL without getConnection, so no auth headers, signature or connectivity
     * check are added. Only HTTP 200 counts as success; the caller keeps the output stream, which
     * is written in 4096-byte chunks and not closed here.
     */
    public boolean download(String url, OutputStream file) {
        HttpURLConnection connection = null;
        try {
            // Going through URI gives an ASCII form with non-ASCII characters percent-encoded,
            // e.g. "é" becomes "%C3%A9".
            connection = (HttpURLConnection) new URL(new URL(url).toURI().toASCIIString()).openConnection();
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }

        if (connection == null)
            return false;

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.e("download " + new URL(url).toString() + ": " + connection.getResponseCode() + ": " + connection.getResponseMessage());
                return false;
            }

            byte[] buffer = new byte[4096];
            InputStream inputStream = connection.getInputStream();
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                file.write(buffer, 0, bytesRead);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return false;
    }

    public JSONObject uploadBitmap(String path, Map<String, Object> params, Map<String, Uri> bitmaps, String paramName) {
        return uploadBitmap(path, params, bitmaps, paramName, null);
    }

    /**
     * Writes a multipart body straight into the connection: String and String[] fields from params
     * in map order, then each image under paramName, then SUFFIX. Values of other types write
     * nothing but still advance count, so the last-field test refers to the last key in iteration
     * order.
     */
    public JSONObject uploadBitmap(String path, Map<String, Object> params, Map<String, Uri> bitmaps, String paramName, HttpResponseWrapper response) {
        String url = getWebApiEndpoint(path);
        HttpURLConnection connection = getConnection(url, "multipart/form-data; boundary=" + BOUNDARY);
        if (connection == null) return null;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream stream = connection.getOutputStream();
            if (params != null && params.size() > 0) {
                int count = 0;
                for (String key : params.keySet()) {
                    Object data = params.get(key);
                    if (data instanceof String) {
                        // The final string field omits its trailing CRLF when no image part
                        // follows, since SUFFIX begins with one; an image part needs its own.
                        if (count == params.size() - 1 && (bitmaps == null || bitmaps.isEmpty())) {
                            stream.write((PREFIX + key + "\"" + CRLF + CRLF + (String) data).getBytes());
                        } else {
                            stream.write((PREFIX + key + "\"" + CRLF + CRLF + (String) data + CRLF).getBytes());
                        }
                    } else if (data instanceof String[]) {
                        String[] arr = (String[]) data;
                        // Array values are sent as repeated "key[]" parts; null elements are
                        // skipped.
                        // The last value of the final field omits its CRLF too.
                        int last = arr.length - 1;
                        while (last >= 0 && arr[last] == null) last--;
                        boolean end = count == params.size() - 1 && (bitmaps == null || bitmaps.isEmpty());
                        // An empty or all-null array writes no part, and last stays -1.
                        if (arr.length > 0) {
                            for (int i = 0; i < arr.length; i++) {
                                if (arr[i] != null)
                                    stream.write((PREFIX + key + "[]\"" + CRLF + CRLF + arr[i] + (end && i == last ? "" : CRLF)).getBytes());
                            }
                        }
                    }
                    count++;
                }
            }
            if (bitmaps != null && !bitmaps.isEmpty()) {
                for (Map.Entry<String, Uri> entry : bitmaps.entrySet()) {
                    Uri uri = entry.getValue();
                    // A Uri the resolver cannot open is skipped and no part is written for it.
                    InputStream is = context.getContentResolver().openInputStream(uri);

                    if (is == null) continue;
                    // The first pass fully decodes only to read the MIME type and size; that
                    // stream is consumed and closed, so the Uri is opened again for the second
                    // decode.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    String mime = options.outMimeType;

                    // The sample size is the larger side divided by 1024, rounded down: 3000x2000
                    // gives 2 and decodes to 1500x1000, while 800x600 gives 0, which the decoder
                    // treats like 1.
                    int maxSize  = Math.max(options.outWidth/1024, options.outHeight/1024);
                    BitmapFactory.Options scaleOption = new BitmapFactory.Options();
                    scaleOption.inSampleSize = maxSize;
                    is = context.getContentResolver().openInputStream(uri);

                    if (is == null){
                        continue;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, scaleOption);
                    if (bitmap == null) {
                        is.close();
                        continue;
                    }

                    Bitmap bitmap2 = null;
                    // Scales so the longer side becomes 1024: 1500x1000 gives scale 0.6827 and a
                    // 1024x682 bitmap; the sampled bitmap is recycled only when a scaled copy
                    // replaces it.
                    if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                        float scale =  Math.min(1024f/bitmap.getWidth(),1024f/bitmap.getHeight());
                        bitmap2 = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth() * scale),(int)(bitmap.getHeight() * scale), true);
                        bitmap.recycle();
                    } else {
                        bitmap2 = bitmap;
                    }

                    String key = entry.getKey();
                    String fileName = key + ".jpg";
                    // Every image goes under the same field name with filename key plus ".jpg";
                    // its Content-Type comes from the first decode, the bytes are JPEG at quality
                    // 80, and a CRLF ends the part before the next delimiter.
                    stream.write((PREFIX + paramName + "\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: " + mime + CRLF + CRLF).getBytes());
                    bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.write(CRLF.getBytes());
                }
            }
            // SUFFIX is written even when there are no params and no images, so the body is then
            // just the closing delimiter.
            stream.write(SUFFIX.getBytes());
            // Reading the response code inside getResponseBody completes sending the body.
            return getResponseBody(connection, response);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same multipart layout for in-memory bitmaps, with no other fields and no error wrapper; null
     * entries are skipped. A bitmap over 1024 pixels on a side is recycled after scaling, so
     * callers must not reuse it, while smaller ones are compressed unchanged.
     */
    public JSONObject uploadBitmap(String path, Map<String, Bitmap> bitmaps, String paramName) {
        String url = getWebApiEndpoint(path);
        HttpURLConnection connection = getConnection(url, "multipart/form-data; boundary=" + BOUNDARY);
        if (connection == null) return null;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream stream = connection.getOutputStream();

            if (bitmaps != null && !bitmaps.isEmpty()) {
                for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
                    Bitmap bitmap = entry.getValue();
                    if (bitmap == null) continue;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // These options are never passed to a decoder, so the sizes read from them keep
                    // their defaults; the part is labelled as the JPEG it is compressed to below.
                    options.inJustDecodeBounds = true;
                    String mime = "image/jpeg";

                    int maxSize  = Math.max(options.outWidth/1024, options.outHeight/1024);
                    BitmapFactory.Options scaleOption = new BitmapFactory.Options();
                    scaleOption.inSampleSize = maxSize;

                    Bitmap bitmap2 = null;
                    if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                        float scale =  Math.min(1024f/bitmap.getWidth(),1024f/bitmap.getHeight());
                        bitmap2 = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth() * scale),(int)(bitmap.getHeight() * scale), true);
                        bitmap.recycle();
                    } else {
                        bitmap2 = bitmap;
                    }

                    String key = entry.getKey();
                    String fileName = key + ".jpg";
                    stream.write((PREFIX + paramName + "\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: " + mime + CRLF + CRLF).getBytes());
                    bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.write(CRLF.getBytes());
                }
            }
            stream.write(SUFFIX.getBytes());
            return getResponseBody(connection, null);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses "attachments[]" as the image field name.
     */
    public JSONObject uploadBitmap(String path, Map<String, Object> params, Map<String, Uri> bitmaps) {
        return uploadBitmap(path, params, bitmaps, "attachments[]");
    }

    /**
     * While DEBUG is true, logs method, URL and the full JSON body; the connection hash code pairs
     * each REQ line with its RES line.
     */
    private void dumpRequest(HttpURLConnection connection, String data) {
        if (!DEBUG) return;
        LogUtils.d("REQ " + connection.hashCode() + ": " + connection.getRequestMethod() + " " + connection.getURL().toString() + ": " + data);
    }

    /**
     * Calls getResponseCode, so it may throw IOException, which getResponseBody catches.
     */
    private void dumpResponse(HttpURLConnection connection, String data) throws IOException {
        if (!DEBUG) return;
        LogUtils.d("RES " + connection.hashCode() + ": " + connection.getRequestMethod() + " " + connection.getURL().toString() + " (" + connection.getResponseCode() + "): " + data);
    }

    /**
     * Filled only for status 400 or above; on success or on an exception its fields keep whatever
     * they held.
     */
    public static class HttpResponseWrapper {
        public int statusCode;
        public String errorMessage;
    }

    private static class Md5 {
        /**
         * Hashes the platform-default-charset bytes of str and returns 32 lowercase hex
         * characters.
         */
        public static String hash(String str) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            return getString(digest);
        }

        /**
         * Writes two hex characters per byte, high nibble first. A negative byte is sign-extended
         * to int, but masking with 0xf after the shift keeps just the nibble, so byte 0xA5 gives
         * 'a' then '5'.
         */
        private static String getString(byte[] bytes) {
            char hexDigits[] = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

            int j = bytes.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte b : bytes) {
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        }
    }

    // Installs an SSL socket factory backed by the platform's default trust managers
    private static void disableSSLCertificateChecking() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();

            // The resulting socket factory becomes the process-wide default for every
            // HttpsURLConnection opened after this runs.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

    }
}
